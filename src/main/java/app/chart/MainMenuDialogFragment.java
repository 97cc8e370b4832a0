/*
 * Shows the main menu as a dialog with a transparent window, inflating a layout that holds three
 * NavigationViews, and routes every item selection to this fragment. A selection is forwarded to
 * the NavigationListener taken from the host in onAttach, opens a store page, or starts the
 * purchase flow. While resumed, the fragment is registered with EventNotifier and refreshes the
 * buy-pro item's visibility and price title on user-level and price events. setupViews must run
 * before either update method, because both read the primaryNav field it assigns.
 */
package app.chart;

import app.prefs.ViewUtil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.selrovio.barometer.R;
import com.selrovio.barometer.BarometerApp;
import com.selrovio.barometer.BarometerAppCommon;
import com.selrovio.barometer.EventNotifier;
import com.selrovio.barometer.Settings;
import com.selrovio.utils.ARLabsApp;
import com.google.android.material.navigation.NavigationView;

public class MainMenuDialogFragment extends DialogFragment implements NavigationView.OnNavigationItemSelectedListener, EventNotifier.Listener {
    /**
     * Set in onAttach only when the host context implements NavigationListener. Every forwarding
     * call checks it for null.
     */
    private NavigationListener listener = null;
    private long timestamp = 0L;
    private int counter = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use default AlertDialog builder, change styles on the generated dialog

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.main_menu, null);
        setupViews(view);
        // Kept so that onCreateView returns this same inflated and wired view instead of building
        // a second one.
        dialogView = view;

        Dialog dialog = builder.setView(view).create();
        // With a transparent window background, only the inflated layout's own drawing is visible
        // around the menu.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // As a dialog, the fragment's view is the one the dialog shows, so the refreshes reach it.
        if (dialogView != null)
            return dialogView;
        // Fallback when no dialog view exists yet: a fresh copy is inflated and wired, which
        // reassigns the three navigation fields.
        View view = inflater.inflate(R.layout.main_menu, null);
        setupViews(view);
        return view;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Drop the listener when it is the hosting activity
        if (listener instanceof Activity) {
            listener = null;
        }
    }
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.nav_buy_pro:{
                // Start the in-app purchase flow
                EventNotifier.getInstance().removeListener(this); // avoid multiple listeners
                EventNotifier.getInstance().addListener(this);
                final boolean debugMode = BarometerAppCommon.DEBUG_MODE;

                BarometerApp app = BarometerApp.getInstance2();
                // The purchase flow runs against the hosting activity. The listener registered
                // just above receives the later price and user-level events.
                app.startPurchaseFlow(getActivity());

                return true;
            }
            case R.id.nav_settings: {
                // With no listener the item is still reported as handled, so the tap is consumed
                // silently.
                if (listener != null)
                    listener.onSettingsRequested();
                return true;
            }
            case R.id.nav_help: {
                if (listener != null)
                    listener.onHelpRequested();
                return true;
            }
            case R.id.nav_feedback: {
                if (listener != null)
                    listener.onFeedbackRequested();
                return true;
            }
            case R.id.nav_review:{
                ARLabsApp.rateApp(getActivity());
                return true;
            }
            case R.id.nav_rate:{
                if (listener != null)
                    listener.onRateRequested();
                return true;
            }
            case R.id.nav_store_page:{
                ARLabsApp.openStorePage(getActivity());
                return true;
            }
            case R.id.nav_other_app_altimeter: {
                    ARLabsApp.openStoreUrl(getActivity(),
                            getResources().getString(R.string.store_package_altimeter),
                            ARLabsApp.Store.GooglePlay);
                return true;
            }
            case R.id.nav_other_app_compass: {
                ARLabsApp.openStoreUrl(getActivity(),
                        getResources().getString(R.string.store_package_compass),
                        ARLabsApp.Store.GooglePlay);
                return true;
            }
        }
        // Unknown ids return false, so the NavigationView doesn't treat the tap as handled.
        return false;
    }
    @Override
    public void onPause() {
        // Paired with the registration in onResume, so events sent while paused are not received.
        EventNotifier.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventNotifier.getInstance().addListener(this);
       // Events missed while paused are covered by refreshing both parts on every resume.
       updateUserLevelVisibility(null);
       updateProPriceTitle(null);
    }

    @Override
    public void onEvent(final EventNotifier.Event event) {
        switch (event) {
            case UserLevel_Change: {
                // Events are delivered only while resumed, but this guard also skips updates if
                // the fragment is no longer resumed when one arrives.
                if (isResumed())
                    updateUserLevelVisibility(null);
                break;
            }
            case ProPrice_Change: {
                if (isResumed())
                    updateProPriceTitle(null);
                break;
            }
        }
    }

    /**
     * With a null argument, the buy-pro item is looked up in primaryNav. The title changes only
     * for a user who is neither pro nor licensed, when the item exists and a price label is
     * available. For example, the title becomes the buy-pro string, then " - ", then the label.
     * Otherwise the existing title is left as is.
     */
    private void updateProPriceTitle(MenuItem priceItem) {
        if (priceItem == null)
            priceItem = primaryNav.getMenu().findItem(R.id.nav_buy_pro);
        Settings.UserLevel userLevel = Settings.getInstance().getUserLevel();
        if (!userLevel.isProOrLicensed() && priceItem != null) {
            CharSequence priceString = BarometerApp.getInstance2().getPriceLabel();
            if (priceString != null) {
                final String proTitleString = getResources().getString(R.string.main_menu_buy_pro);
                priceItem.setTitle(new SpannableStringBuilder(proTitleString).append(" - ").append(priceString));
                return;
            }
        }
    }

    private void updateUserLevelVisibility(View fragmentView) {
        Settings.UserLevel userLevel = Settings.getInstance().getUserLevel();

        final boolean isPaidUser = userLevel.isProOrLicensed();

        // With a null argument, getView() is used and must already return the fragment's view.
        if (fragmentView == null)
            fragmentView = getView();

        // INVISIBLE keeps the badge's space in the layout, so hiding it doesn't shift the other
        // views.
        fragmentView.findViewById(R.id.menu_paid_badge).setVisibility(isPaidUser ? View.VISIBLE : View.INVISIBLE);

        // Handle menu item, make sure to update only if it is changed
        final MenuItem proItem = primaryNav.getMenu().findItem(R.id.nav_buy_pro);
        final boolean forcedLitePro = BarometerAppCommon.DEBUG_MODE;

        // The item should be visible only for non-paid users. It is toggled and the menu height
        // re-wrapped only when the current state differs. For example, a paid user with the item
        // still showing gets it hidden.
        if (!isPaidUser != proItem.isVisible()) {
            proItem.setVisible(!isPaidUser);
            ViewUtil.wrapContentHeight(primaryNav);
        }

        final ViewGroup adViewContainer = fragmentView.findViewById(R.id.menu_ad_container);
        // The ad container is only ever hidden here: outside the Amazon store, or for the
        // Free_PlayPass_NoAds level. It is never made visible.
        if (!ARLabsApp.isAmazonStore() ||
                userLevel == Settings.UserLevel.Free_PlayPass_NoAds) {
            adViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Fills in the version text, assigns the three navigation fields with this fragment as their
     * selection listener, adds a header to the footer menu, then applies the user-level state and
     * wraps each menu's height.
     */
    private void setupViews(View fullView) {
        FragmentActivity activity = getActivity();

        final String versionText = String.format(getResources().getString(R.string.main_menu_version_format), ARLabsApp.getVersionName());

        TextView appVersion = fullView.findViewById(R.id.menu_version_text);
        appVersion.setText(versionText);

        primaryNav = fullView.findViewById(R.id.menu_primary_nav);
        primaryNav.setNavigationItemSelectedListener(this);

        secondaryNav = fullView.findViewById(R.id.menu_secondary_nav);
        secondaryNav.setNavigationItemSelectedListener(this);


        footerNav = fullView.findViewById(R.id.menu_footer_nav);
        footerNav.setNavigationItemSelectedListener(this);
        // A null tint list shows the footer icons in their own colors.
        footerNav.setItemIconTintList(null);

        TextView headerView = new TextView(activity);
        headerView.setGravity(Gravity.START);
        headerView.setTextColor(ContextCompat.getColor(activity, R.color.menu_header_text));
        // The styling call differs by API level, for the same reason as the overload split in the
        // airport dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            headerView.setTextAppearance(activity, android.R.style.TextAppearance_Material_Body2);
        else
            headerView.setTextAppearance(android.R.style.TextAppearance_Material_Body2);

        headerView.setText(R.string.main_menu_footer_title);
        int textHeight = getResources().getDimensionPixelSize(R.dimen.menu_header_padding);
        // Padding is applied only at the start and top, using the same size for both.
        headerView.setPaddingRelative(textHeight, textHeight, 0, 0);
        footerNav.addHeaderView(headerView);

        // fullView is passed explicitly because, while the dialog is being built, it may not yet
        // be the fragment's view.
        updateUserLevelVisibility(fullView);

        // Wrap the navigation views to their content height
        ViewUtil.wrapContentHeight(primaryNav);
        ViewUtil.wrapContentHeight(secondaryNav);
        if (footerNav != null)
            ViewUtil.wrapContentHeight(footerNav);
    }

    private NavigationView primaryNav = null;
    private NavigationView secondaryNav = null;
    private NavigationView footerNav = null;
    private View dialogView = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that doesn't implement NavigationListener leaves the listener null, so the
        // settings, help, feedback and rate items do nothing.
        if (context instanceof NavigationListener)
            listener = (NavigationListener) context;
    }

    /**
     * Implemented by the host; each method is called when its menu item is selected.
     */
    public interface NavigationListener {
        void onSettingsRequested();
        void onHelpRequested();
        void onRateRequested();
        void onFeedbackRequested();
    }
}
