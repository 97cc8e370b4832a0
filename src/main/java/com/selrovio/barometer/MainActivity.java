/*
 * Holds two page fragments in one container and switches between them with tabs. Only one page is
 * shown at a time. It binds BarometerService from onStart to onStop and, while bound, refreshes
 * the current page on every service update. Menu items add overlay fragments to the back stack.
 * When the back stack empties, the current page is made visible again. Pages send prompts through
 * navigate, which queues them by priority and shows them one alert at a time. The banner follows
 * resume and pause.
 */
package com.selrovio.barometer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selrovio.barometer.message.PushManager;
import com.selrovio.utils.ARLabsApp;

import java.util.ArrayList;
import java.util.List;

import app.chart.AirportPressureFragment;
import app.chart.BaseFragment;
import app.chart.CalibrationDialog;
import app.chart.ChartFragment;
import app.chart.DescriptionFragment;
import app.chart.LayoutFragment;
import app.chart.MainMenuDialogFragment;
import app.chart.SettingsPreferenceFragment;

/**
 * The launcher screen: the barometer and chart pages under tabs, the main menu and the screens it
 * opens over the pages, the prompts pages ask for, and the bound BarometerService whose updates go
 * to the visible page.
 */
public class MainActivity extends AppCompatActivity implements MainMenuDialogFragment.NavigationListener,
        SettingsPreferenceFragment.CalibrationListener, AirportPressureFragment.DetailCallbacks,
        BarometerService.UpdateListener, BarometerAppCommon.AdsEventListener {

    /**
     * Int extra: 2 asks for the Pro offer (the widget's trial strip).
     */
    public static final String EXTRA_START_ACTION = "com.selrovio.barometer.START_ACTION";

    /**
     * The index is the tab position and the value of currentPage. The tags let the pages be found
     * again after the activity is recreated.
     */
    private static final String[] PAGE_TAGS = {"page_barometer", "page_chart"};

    /**
     * Receives the dialog button's which value. showNextRoute ignores the returned boolean.
     */
    public interface ActionCallback {
        boolean onPositive(int i);

        boolean onNegative(int i);
    }

    /**
     * A prompt: a title (or ready text) with a message, up to two buttons and a priority; the
     * highest priority is shown first, one at a time.
     */
    public static class ScreenRoute {
        /**
         * Default priority. navigate inserts a route after all routes of equal or higher priority.
         */
        public static final int BASE_PRIORITY = 100;

        /**
         * -1 marks a route built from text. The button fields use -1 to mean the button is not
         * shown.
         */
        final int titleRes;
        final String text;
        String message;
        int positiveRes = -1;
        int negativeRes = -1;
        int priority = BASE_PRIORITY;
        ActionCallback callback;

        public ScreenRoute(int stringRes) {
            titleRes = stringRes;
            text = null;
        }

        public ScreenRoute(String text) {
            titleRes = -1;
            this.text = text;
        }

        public ScreenRoute withMessage(String message) {
            this.message = message;
            return this;
        }

        public ScreenRoute withPositiveButton(int stringRes) {
            positiveRes = stringRes;
            return this;
        }

        public ScreenRoute withNegativeButton(int stringRes) {
            negativeRes = stringRes;
            return this;
        }

        public ScreenRoute withPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public ScreenRoute withCallback(ActionCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    /**
     * Non-null only between onServiceConnected and onStop or a disconnect. Callers of
     * getBarometerService must handle null.
     */
    private BarometerService barometerService;
    /**
     * Holds the result of bindService, so that onStop calls unbindService only after a successful
     * bind.
     */
    private boolean serviceBound;
    private int currentPage = 0;
    /**
     * Always kept sorted by descending priority. Index 0 is shown next.
     */
    private final List<ScreenRoute> pendingRoutes = new ArrayList<>();
    private AlertDialog routeDialog;
    private ActivityResultLauncher<String> permissionLauncher;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            barometerService = ((BarometerService.LocalBinder) binder).getService();
            // The activity is registered as a listener so that notifyUpdate refreshes the page.
            // The page is then refreshed at once with the service now available.
            barometerService.addListener(MainActivity.this);
            refreshContent();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            barometerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The launcher is registered in onCreate, because the Activity Result API needs
        // registration before the activity starts. The callback runs whether the permission was
        // granted or not, and it re-reads the permission state.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            BarometerService.updateLocationPermission(this);
            refreshContent();
        });

        FragmentManager manager = getSupportFragmentManager();
        // Both pages are added only on a fresh start. After recreation the fragment manager
        // restores them under the same tags, so only the page index is read back. commitNow makes
        // them findable by showPage straight away.
        if (savedInstanceState == null) {
            manager.beginTransaction()
                    .add(R.id.container, new AirportPressureFragment(), PAGE_TAGS[0])
                    .add(R.id.container, new ChartFragment(), PAGE_TAGS[1])
                    .commitNow();
        } else {
            currentPage = savedInstanceState.getInt("page", 0);
        }
        showPage(currentPage);
        manager.addOnBackStackChangedListener(() -> {
            // An overlay screen (settings, help, feedback) was closed: the page re-reads settings.
            if (manager.getBackStackEntryCount() == 0) {
                BaseFragment page = getPage(currentPage);
                if (page != null) {
                    page.onDetachHook();
                    showingPage(page);
                }
            }
        });

        TabLayout tabs = findViewById(R.id.page_tabs);
        // The tab for the restored page is selected when it is added. The listener is attached
        // afterwards, so this does not call showPage a second time.
        tabs.addTab(tabs.newTab().setText(R.string.page_barometer), currentPage == 0);
        tabs.addTab(tabs.newTab().setText(R.string.page_chart), currentPage == 1);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The position is captured for the deferred callback, which switches the page
                // after the interstitial.
                final int page = tab.getPosition();
                // An interstitial due now is shown before the page changes.
                if (!BarometerApp.getInstance2().showInterstitial(MainActivity.this, () -> showPage(page)))
                    showPage(page);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        BarometerApp app = BarometerApp.getInstance2();
        // The billing, consent and push setup runs on every onCreate, including recreation.
        app.ensureBillingManager();
        app.initConsent();
        PushManager.start();

        handleStartAction(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent instead of the one that first
        // launched the activity.
        setIntent(intent);
        handleStartAction(intent);
    }

    private void handleStartAction(Intent intent) {
        BarometerApp.getInstance2().handleIntent(intent);
        if (intent != null && intent.getIntExtra(EXTRA_START_ACTION, 0) == 2) {
            // The extra is removed before the flow starts, so handling this same Intent object
            // again does not start a second purchase.
            intent.removeExtra(EXTRA_START_ACTION);
            BarometerApp.getInstance2().startPurchaseFlow(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running. The binding lasts only while
        // the activity is started.
        serviceBound = bindService(new Intent(this, BarometerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BarometerApp app = BarometerApp.getInstance2();
        app.getConsentState();
        // The banner is loaded and resumed on every resume, and it is paused again in onPause.
        app.loadBanner(this, findViewById(R.id.banner_container), BarometerAppCommon.BannerAd_Type.MainActivity);
        app.resumeBanner(this, findViewById(R.id.banner_container));
        refreshContent();
    }

    @Override
    protected void onPause() {
        BarometerApp.getInstance2().pauseBanner(this, findViewById(R.id.banner_container));
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The listener is removed before unbinding, so no update reaches a stopped activity.
        // Resetting serviceBound stops a second onStop from unbinding twice.
        if (barometerService != null)
            barometerService.removeListener(this);
        if (serviceBound)
            unbindService(serviceConnection);
        serviceBound = false;
        barometerService = null;
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", currentPage);
    }

    private BaseFragment getPage(int index) {
        // Returns null when no fragment with that tag is in the manager.
        return (BaseFragment) getSupportFragmentManager().findFragmentByTag(PAGE_TAGS[index]);
    }

    /**
     * Example of switching from 0 to 1: the barometer page gets onBecomeHidden, then one
     * transaction hides it and shows the chart page, which then gets the focus and
     * onBecomeVisible. Showing the same index again skips the hidden call but repeats
     * onBecomeVisible.
     */
    private void showPage(int index) {
        BaseFragment oldPage = getPage(currentPage);
        if (oldPage != null && index != currentPage)
            oldPage.onBecomeHidden();
        currentPage = index;
        FragmentManager manager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < PAGE_TAGS.length; i++) {
            Fragment page = getPage(i);
            if (page == null)
                continue;
            if (i == index)
                transaction.show(page);
            else
                transaction.hide(page);
        }
        // commitNow applies the visibility before onBecomeVisible runs below.
        transaction.commitNow();
        BaseFragment page = getPage(index);
        if (page != null)
            showingPage(page);
    }

    /**
     * The shown page takes the focus, so that its own key handling (Back closes the barometer
     * page's details) gets the keys.
     */
    private void showingPage(BaseFragment page) {
        if (page.getView() != null)
            page.getView().requestFocus();
        page.onBecomeVisible();
    }

    /**
     * Shows a screen over the pages; Back returns to the page.
     */
    private void showOverlay(Fragment fragment) {
        // The overlay is added on top of the pages in the same container. Its back stack entry
        // makes Back remove it, and the listener in onCreate fires once the count returns to 0.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    public BarometerService getBarometerService() {
        return barometerService;
    }

    /**
     * Called on service updates, on resume, after permission results and after calibration
     * changes. Only the current page is refreshed.
     */
    public void refreshContent() {
        BaseFragment page = getPage(currentPage);
        if (page != null)
            page.onBecomeVisible();
    }

    @Override
    public void notifyUpdate() {
        refreshContent();
    }

    public void onCalibrationChanged() {
        refreshContent();
        // Widgets are redrawn as well, so that they show values with the new calibration.
        BarometerWidget.updateAllWidgets(this);
    }

    public void reportCrashlyticsState() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // The crash report records the page tag, whether the service is held, and the prompt queue
        // length.
        crashlytics.setCustomKey("UI_Page", PAGE_TAGS[currentPage]);
        crashlytics.setCustomKey("UI_ServiceBound", barometerService != null);
        crashlytics.setCustomKey("UI_PendingPrompts", pendingRoutes.size());
    }

    /**
     * Queues the prompt; prompts are shown one at a time, the highest priority first.
     */
    public void navigate(ScreenRoute route) {
        int index = 0;
        // Example: with the queue at priorities 200, 100, 100, a new route of 100 goes to index 3,
        // after the equal routes, and a new route of 150 goes to index 1.
        while (index < pendingRoutes.size() && pendingRoutes.get(index).priority >= route.priority)
            index++;
        pendingRoutes.add(index, route);
        showNextRoute();
    }

    private void showNextRoute() {
        // Nothing is shown while a prompt dialog is open, when the queue is empty, or while the
        // activity is finishing. The dismiss listener resumes the queue.
        if ((routeDialog != null && routeDialog.isShowing()) || pendingRoutes.isEmpty() || isFinishing())
            return;
        // The route leaves the queue before it is shown, so dismissing it moves on to the next
        // route.
        final ScreenRoute route = pendingRoutes.remove(0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (route.titleRes != -1)
            builder.setTitle(route.titleRes);
        // The text and the message are joined by a line break, so text A with message B shows "A"
        // and "B" on two lines. With neither set, the dialog has no message.
        String message = route.text != null ? route.text : "";
        if (route.message != null)
            message = message.isEmpty() ? route.message : message + "\n" + route.message;
        if (!message.isEmpty())
            builder.setMessage(message);
        if (route.positiveRes != -1)
            builder.setPositiveButton(route.positiveRes, (dialog, which) -> {
                if (route.callback != null)
                    route.callback.onPositive(which);
            });
        if (route.negativeRes != -1)
            builder.setNegativeButton(route.negativeRes, (dialog, which) -> {
                if (route.callback != null)
                    route.callback.onNegative(which);
            });
        routeDialog = builder.create();
        // Every way of closing the dialog, whether a button, Back or an outside tap, clears
        // routeDialog and shows the next queued prompt.
        routeDialog.setOnDismissListener(dialog -> {
            routeDialog = null;
            showNextRoute();
        });
        routeDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_main_menu) {
            // The tag main_menu is how dismissMainMenu finds the menu again.
            new MainMenuDialogFragment().show(getSupportFragmentManager(), "main_menu");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Main menu

    @Override
    public void onSettingsRequested() {
        // The menu dialog is closed before the overlay opens, so the overlay is not left behind
        // the menu.
        dismissMainMenu();
        showOverlay(new SettingsPreferenceFragment());
    }

    @Override
    public void onHelpRequested() {
        dismissMainMenu();
        showOverlay(DescriptionFragment.newInstanceFromRaw(R.raw.help));
    }

    @Override
    public void onRateRequested() {
        dismissMainMenu();
        ARLabsApp.rateApp(this);
    }

    @Override
    public void onFeedbackRequested() {
        dismissMainMenu();
        showOverlay(LayoutFragment.newInstance());
    }

    private void dismissMainMenu() {
        Fragment menu = getSupportFragmentManager().findFragmentByTag("main_menu");
        if (menu instanceof MainMenuDialogFragment)
            ((MainMenuDialogFragment) menu).dismiss();
    }

    // Settings

    @Override
    public void onCalibrationRequested() {
        CalibrationDialog.newInstance().show(getSupportFragmentManager(), "calibration_dialog");
    }

    // Barometer page

    @Override
    public void onPermissionRequest() {
        // Opens this app's system details screen, where permissions can be changed by hand.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    @Override
    public void onRetryRequested() {
        // On API 29 and later the background location permission is requested. Earlier levels
        // request fine location.
        permissionLauncher.launch(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? "android.permission.ACCESS_BACKGROUND_LOCATION"
                : "android.permission.ACCESS_FINE_LOCATION");
    }

    @Override
    public void onInfoRequested() {
        // The info action opens the same calibration dialog that the settings screen opens.
        onCalibrationRequested();
    }

    // Ads

    @Override
    public void onInterstitialLoaded() {
    }

    @Override
    public void onInterstitialLoadFailed() {
    }

    @Override
    public void onAdsInitialized() {
        // Once the ads SDK is ready, both the banner and the interstitial are loaded. After a
        // timeout, only the banner is loaded.
        BarometerApp app = BarometerApp.getInstance2();
        app.loadBanner(this, findViewById(R.id.banner_container), BarometerAppCommon.BannerAd_Type.MainActivity);
        app.loadInterstitial(this);
    }

    @Override
    public void onAdsInitTimedOut() {
        BarometerApp.getInstance2().loadBanner(this, findViewById(R.id.banner_container), BarometerAppCommon.BannerAd_Type.MainActivity);
    }
}
