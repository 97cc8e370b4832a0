/*
 * Fragment that inflates a single layout resource, taken from its arguments or falling back to a
 * default layout. It adds no behaviour of its own, and its visibility and detach hooks are
 * intentionally empty.
 */
package app.chart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrovio.barometer.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LayoutFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LayoutFragment extends BaseFragment {

    private int layoutId = R.layout.fragment_layout_default;
    /**
     * The key is shared by newInstanceWithLayout and onCreateView, so both must use the same
     * value.
     */
    private static String layoutIdKey = "layout_id";

    public LayoutFragment() {
        // Required empty public constructor
    }

    public static LayoutFragment newInstance() {
        LayoutFragment fragment = new LayoutFragment();
        return fragment;
    }

    public static LayoutFragment newInstanceWithLayout(int layoutId) {
        LayoutFragment fragment = new LayoutFragment();
        Bundle args = new Bundle();
        args.putInt(layoutIdKey, layoutId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onBecomeVisible() {

    }

    @Override
    public void onBecomeHidden() {

    }

    @Override
    public void onDetachHook() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments, as after newInstance(), the default layout is used. A Bundle that
        // lacks the key also gets the default.
        if (getArguments() != null) {
            layoutId = getArguments().getInt(layoutIdKey, R.layout.fragment_layout_default);
        }
        // Inflate the layout for this fragment
        return inflater.inflate(layoutId, container, false);
    }
}
