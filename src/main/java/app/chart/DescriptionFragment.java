/*
 * Fragment that shows HTML text with clickable links and, optionally, adds an options menu while
 * its view is resumed. The text comes from its arguments: a literal string, a named text file or a
 * raw resource, in that order of precedence. Menu inflation happens only when a menu resource id
 * was supplied.
 */
package app.chart;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.selrovio.barometer.R;
import app.prefs.FileUtils;

public class DescriptionFragment extends Fragment {

    /**
     * Menu resource to inflate, where -1 means no menu.
     */
    int menuResId = -1;

    public DescriptionFragment() {
        // Required empty public constructor
    }


    private void setHtmlText(View view, String content) {
        TextView tv = view.findViewById(R.id.descriptionTextView);
        // From API 24, paragraphs are separated by a single line break instead of the older
        // default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // Build.VERSION_CODES.NOUGAT
            tv.setText(Html.fromHtml(content, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
        } else {
            //noinspection deprecation
            tv.setText(Html.fromHtml(content));
        }
        // Needed so that links in the rendered HTML respond to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static DescriptionFragment newInstanceFromRaw(int resId) {
        DescriptionFragment fragment = new DescriptionFragment();

        Bundle args = new Bundle();
        args.putInt("rawResourceId", resId);
        fragment.setArguments(args);
        return fragment;
    }

    public static DescriptionFragment newInstanceWithMenu(int resId, int menuId) {
        DescriptionFragment fragment = new DescriptionFragment();

        Bundle args = new Bundle();
        args.putInt("rawResourceId", resId);
        args.putInt("menuId", menuId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must not be null here, so the fragment has to be created with an argument
        // Bundle, as both factories do.
        int rawResourceId = getArguments().getInt("rawResourceId", -1);
        String fileResourceName = getArguments().getString("descriptionFile");
        String rawResourceString = getArguments().getString("descriptionText");
        menuResId = getArguments().getInt("menuId", -1);

        View view = inflater.inflate(R.layout.fragment_description, container, false);

        // When no source is given, the text view keeps its layout default.
        String sourceString = null;
        if (rawResourceString != null) {
            sourceString = rawResourceString;
        }else if (fileResourceName != null) {
            sourceString = FileUtils.readTextFile(getActivity(), fileResourceName);
        } else if (rawResourceId != -1) {
            sourceString = FileUtils.readRawResource(getActivity(), rawResourceId);
        }

        if (sourceString != null)
            setHtmlText(view, sourceString);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tied to the view lifecycle, the provider is added on RESUMED and removed when the view
        // is destroyed. Returning false from item selection lets other handlers process clicks.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return false;
            }

            @Override
            public void onPrepareMenu(Menu menu) {
                MenuProvider.super.onPrepareMenu(menu);
            }

            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                if (menuResId != -1)
                    menuInflater.inflate(menuResId, menu);
            }

            @Override
            public void onMenuClosed(Menu menu) {
                MenuProvider.super.onMenuClosed(menu);
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }
}
