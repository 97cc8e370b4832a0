/*
 * Base fragment that forwards refresh and navigation requests to its host, which must be a
 * MainActivity for the casts to succeed, and offers empty visibility and detach hooks for
 * subclasses.
 */
package app.chart;

import androidx.fragment.app.Fragment;

import com.selrovio.barometer.MainActivity;

/**
 * A simple {@link Fragment} subclass.
 */
public class BaseFragment extends Fragment {

    public void refreshActivity() {
        ((MainActivity) getActivity()).refreshContent();
    }

    public void showInActivity(MainActivity.ScreenRoute route) {
        ((MainActivity) getActivity()).navigate(route);
    }

    public void onBecomeVisible() {
        //overrideThis
    }

    public void onBecomeHidden() {
        //overrideThis
    }

    public void onDetachHook() {

    }

}
