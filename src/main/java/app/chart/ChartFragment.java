/*
 * Draws a pannable, zoomable time chart of air pressure and lets the user export what is shown to
 * CSV. The pressure can come from the device sensor (local and sea-level corrected), from airport
 * reports (pressure or temperature) and from a modelled pressure tide. Toggles pick which series
 * are drawn and a speed-dial button picks the visible span in hours. Every refresh request becomes
 * handler message 707, so bursts collapse into one run on the main thread, and only while the
 * fragment is resumed. refreshData rebuilds a series only when its source stamp changed, then
 * recomputes the Y range and repaints. onCreate must build the series and renderers before
 * onCreateView wraps them in the chart view, and onResume clears the change stamps so the next
 * refresh reloads everything. A touch adds a dashed marker line with a value label as dataset
 * index 5, and lifting the finger removes it.
 */
package app.chart;

import app.csv.CsvWriter;
import androidx.core.app.NotificationCompat;
import app.prefs.AlertDialogFragment;
import app.prefs.BatteryUtils;
import app.prefs.DayCounter;
import app.prefs.FileUtils;
import app.prefs.OrientationSensor;
import app.prefs.WeakCallbackHandler;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.selrovio.barometer.AirportCollection;
import com.selrovio.barometer.BarometerApp;
import com.selrovio.barometer.BarometerService;
import com.selrovio.barometer.EventNotifier;
import com.selrovio.barometer.MainActivity;
import com.selrovio.barometer.PressureStats;
import com.selrovio.barometer.PressureTideModel;
import com.selrovio.barometer.R;
import com.selrovio.barometer.Settings;
import com.selrovio.barometer.Status;
import com.selrovio.barometer.UnitSettings;
import com.selrovio.barometer.WeatherData;
import com.selrovio.utils.ARLabsApp;
import com.selrovio.utils.widget.FabSpeedDial;
import com.selrovio.utils.widget.IconFactory;
import com.selrovio.utils.widget.RotateLayout;
import com.selrovio.utils.widget.SpeedDialMenu;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * Listens for user-level events, handles its own deferred messages through Handler.Callback, and
 * receives device orientation so the layout can turn without the activity rotating.
 */
public class ChartFragment extends BaseFragment
        implements EventNotifier.Listener, Handler.Callback, OrientationSensor.RotationCallback {
    /**
     * Every deferred action (refresh, purchase, battery and permission follow-ups) is posted here
     * as a numbered message and runs in handleMessage.
     */
    private WeakCallbackHandler handler = null;
    /**
     * Full loaded time window in epoch milliseconds, used as the X pan and zoom limits and as the
     * cut-off for which samples are plotted or exported; it starts as one day from zero until the
     * first refresh.
     */
    private double timeMin, timeMax;
    /**
     * Y bounds in display units; in temperature mode they hold temperature bounds despite the
     * name.
     */
    private double pressureMin, pressureMax;

    /**
     * Span choices in hours from a resource array; the speed-dial menu lists them in reverse
     * order.
     */
    private int[] hourOptions;
    private int selectedHourIndex;

    private TimeChart chart = null;
    private GraphicalView chartView = null;
    private XYMultipleSeriesRenderer chartRenderer = null;
    private XYSeriesRenderer sensorRenderer = null;
    private XYSeriesRenderer mslRenderer = null;
    private XYSeriesRenderer airportRenderer = null;
    private XYSeriesRenderer airportTempRenderer = null;
    private XYSeriesRenderer auxRenderer = null;
    private XYSeriesRenderer auxRenderer2 = null;
    private XYSeriesRenderer pointRenderer = null;
    private TimeSeries sensorSeries = null;
    private TimeSeries mslSeries = null;
    private TimeSeries airportSeries = null;
    private TimeSeries auxSeries = null;
    private TimeSeries auxSeries2 = null;
    private TimeSeries airportTempSeries = null;
    private TimeSeries tideSeries = null;
    /**
     * The marker pair is put into the dataset and renderer at index 5 only while markerShown is
     * true.
     */
    private XYSeriesRenderer markerRenderer = null;
    private TimeSeries markerSeries = null;
    private android.database.ContentObserver rotationObserver;
    private OrientationSensor rotationListener;
    /**
     * Orientation code from the sensor; updateRotation turns 1 into 270 degrees, 3 into 90, and
     * anything else into 0.
     */
    private int orientation;

    /**
     * Change stamps for the sensor, airport and tide series; -1 (or null) never matches a real
     * stamp, so setting them back forces a rebuild.
     */
    private long lastPressureStamp = -1;
    private long lastAirportTime = -1;
    private String lastAirportIcao = null;
    private long lastTideKey = -1;

    private FabSpeedDial speedDial;
    private RotateLayout rotateLayout;
    private TextView titleView;
    /**
     * Each *Pref field holds the user's choice and is what gets persisted; the matching show*
     * field is that choice combined with whether the source is available now.
     */
    private boolean showSensor;
    private boolean sensorPref;
    private boolean showMslSensor;
    private boolean mslSensorPref;
    private boolean showAirport;
    private boolean airportPref;
    private boolean showAirportTemp;
    private boolean airportTempPref;
    private boolean showTide;

    /**
     * Hours of history loaded into the window: 168 for pro or licensed users, otherwise 48.
     */
    private int windowHours = 24;
    /**
     * Hours visible on the X axis, chosen from the speed dial.
     */
    private int zoomHours = 24;
    /**
     * Sensor samples less than two minutes after the last plotted point of the same series are
     * skipped.
     */
    private long minSampleGapMs = 120000;
    /**
     * Y-axis mode last applied: -1 unknown, 0 pressure, 1 temperature; -1 forces
     * updatePressureRange to run and reset the visible axis.
     */
    private int lastMode = -1;
    /**
     * When true, the next updateTimeWindow snaps the view to the newest zoomHours instead of
     * keeping the user's pan.
     */
    private boolean needsRescale = true;
    private boolean markerShown = false;

    /**
     * Both launchers are registered in onCreate, which AndroidX requires to happen before the
     * fragment is started.
     */
    ActivityResultLauncher<Intent> exportLauncher;
    ActivityResultLauncher<String> permissionLauncher;

    /**
     * Static, so each export notification across instances gets a new id and does not replace an
     * earlier one; the first id used is 1001.
     */
    private static int notificationId = 1000;
    /**
     * Per-instance flags so each permission screen is offered once until the flag is reset.
     */
    private boolean locationDialogShown = false;
    private boolean permissionDialogShown = false;

    /**
     * Milliseconds between X labels, -1 until first computed; lastTickStart and lastTickEnd cache
     * the labelled range so an unchanged range is not relabelled.
     */
    private double tickStep = -1.0;
    private double lastTickStart = -1.0;
    private double lastTickEnd = -1.0;

    /**
     * Creates only non-view helpers; the handler holds this fragment through WeakCallbackHandler
     * and is ready before any message is posted.
     */
    public ChartFragment()
    {
        super();
        rotationListener = new OrientationSensor();

        handler = new WeakCallbackHandler(this);
    }

    /**
     * Builds every renderer from resource dimensions and sets a placeholder scene; it runs in
     * onCreate, before setupChart hands chartRenderer to the chart view.
     */
    private void initRenderers()
    {
        Context context = ARLabsApp.getAppContext();
        Resources res = context.getResources();
        int tempLineWidth = res.getDimensionPixelSize(R.dimen.chart_templine_width);
        int markerLineWidth = res.getDimensionPixelSize(R.dimen.chart_templine_width_marker);
        int whiskWidth = res.getDimensionPixelSize(R.dimen.chart_axis_width);
        int majorTickWidth = res.getDimensionPixelSize(R.dimen.chart_x_tick_width);
        int pointSize = res.getDimensionPixelSize(R.dimen.chart_point_size);

        // Margins go in top, left, bottom, right order; setupTitle later reads index 0 as the top
        // offset and index 1 as the left margin width for the title.
        int[] margins = {majorTickWidth/2, whiskWidth*4, majorTickWidth, majorTickWidth*3/2};

        sensorRenderer = createSeriesRenderer(tempLineWidth,
                ContextCompat.getColor(context, R.color.colorSensor),
                pointSize, majorTickWidth);

        mslRenderer = createSeriesRenderer(tempLineWidth,
                ContextCompat.getColor(context, R.color.colorSensorMsl),
                pointSize, majorTickWidth);

        airportRenderer = createSeriesRenderer(tempLineWidth,
                ContextCompat.getColor(context, R.color.colorAirport),
                pointSize, majorTickWidth);

        airportTempRenderer = createSeriesRenderer(tempLineWidth,
                ContextCompat.getColor(context, R.color.colorAirportTemp),
                pointSize, majorTickWidth);

        // Thinner renderer that sits at index 0, so the tide series at dataset index 0 is drawn
        // with it.
        pointRenderer = createSeriesRenderer(tempLineWidth/2,
                ContextCompat.getColor(context, R.color.chart_points),
                pointSize, majorTickWidth);
        pointRenderer.setPointStyle(PointStyle.POINT);


        // marker: vertical line with a text label on top
        markerRenderer = new XYSeriesRenderer();
        markerRenderer.setLineWidth(markerLineWidth);
        markerRenderer.setStroke(BasicStroke.DASHED);
        markerRenderer.setColor(ContextCompat.getColor(context, R.color.chart_marker));
        markerRenderer.setPointStyle(PointStyle.POINT);
        markerRenderer.setPointStrokeWidth(0.0f);
        markerRenderer.setAnnotationsColor(ContextCompat.getColor(context, R.color.colorSensor));
        markerRenderer.setAnnotationsTextSize(majorTickWidth);
        markerRenderer.setAnnotationsTextAlign(Paint.Align.CENTER);
        markerShown = false;

        //Scene
        chartRenderer = new XYMultipleSeriesRenderer();
        chartRenderer.setAxisWidth(whiskWidth);
        chartRenderer.setBackgroundColor(ContextCompat.getColor(context, R.color.chart_background));
        chartRenderer.setAxesColor(ContextCompat.getColor(context, R.color.chart_axis));
        chartRenderer.setApplyBackgroundColor(ContextCompat.getColor(context, R.color.chart_background));
        chartRenderer.setGridLineWidth(majorTickWidth);
        chartRenderer.setXLabelsColor(ContextCompat.getColor(context, R.color.chart_axis_guide));
        chartRenderer.setYLabelsColor(0, ContextCompat.getColor(context, R.color.chart_axis_guide));
        chartRenderer.setXLabelsPadding(majorTickWidth/2);
        chartRenderer.setYLabelsPadding(majorTickWidth/2);
        chartRenderer.setYLabelsVerticalPadding(-majorTickWidth/3);
        chartRenderer.setYLabels(8);
        chartRenderer.setShowGrid(true);
        // Zero automatic X labels: all time labels are text labels placed by updateTickStep.
        chartRenderer.setXLabels(0);
        chartRenderer.setShowLabels(true);
        chartRenderer.setShowAxes(true);
        chartRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        chartRenderer.setShowLegend(false);
        chartRenderer.setAntialiasing(true);
        chartRenderer.setShowGridX(true);
        chartRenderer.setPointSize(1.0f);
        chartRenderer.setMargins(margins);
        // Fully transparent margins, so the layout behind shows around the plot.
        chartRenderer.setMarginsColor(Color.argb(0, 255, 255, 255));
        chartRenderer.setPanEnabled(true, true);
        chartRenderer.setZoomEnabled(true, true);

        //default static scene
        timeMin = 0.0f;
        timeMax = 8.64E07;
        pressureMin = 800.0 * UnitSettings.getPressureScale();
        pressureMax = UnitSettings.getPressureScale() * 1060.0;
        chartRenderer.setPanLimits(new double[]{timeMin, timeMax, pressureMin, pressureMax});
        // Limits zoom-in to one hour on X; the Y limit of 5 is replaced by updateTitleAndScale
        // once the mode is known.
        chartRenderer.setZoomInLimitX(60*60*1000);
        chartRenderer.setZoomInLimitY(5.0);
        chartRenderer.setZoomLimits(new double[]{timeMin, timeMax, pressureMin, pressureMax});
        chartRenderer.setXAxisMin(timeMin);
        chartRenderer.setXAxisMax(timeMax);
        chartRenderer.setYAxisMin(pressureMin);
        chartRenderer.setYAxisMax(pressureMax);
        // Together with lastMode = -1 this makes the first refresh set the real time window and Y
        // range.
        needsRescale = true;
        lastMode = -1;

        // Renderer order must match the dataset order in setupChart: index 0 tide, then sensor,
        // MSL, airport pressure and airport temperature; the marker pair is added at index 5.
        chartRenderer.addSeriesRenderer(pointRenderer);
        chartRenderer.addSeriesRenderer(sensorRenderer);
        chartRenderer.addSeriesRenderer(mslRenderer);
        chartRenderer.addSeriesRenderer(airportRenderer);
        chartRenderer.addSeriesRenderer(airportTempRenderer);
    }

    /**
     * Shows the battery hint when sensor recording while offline or widget updates are active;
     * below Android M it is shown only if an OEM battery screen exists to send the user to.
     */
    private boolean shouldShowBatteryHint() {
        Settings settings = Settings.getInstance();
        boolean funcRequiresExemption = (Status.getInstance().hasBarometer() && settings.isSensorOfflineEnabled()) ||
                (BarometerService.getServiceStatus().anyWidget && settings.isWidgetPeriodValid());
        if (funcRequiresExemption && Build.VERSION.SDK_INT < Build.VERSION_CODES.M && BatteryUtils.getOemBatteryIntent() == null)
            return false;
        return funcRequiresExemption;
    }

    /**
     * Puts the current span label over the main FAB icon; the label layer is inset by half the
     * icon width from left and top, so it fills the lower-right quarter.
     */
    private Drawable buildFabIcon() {
        Resources res = getResources();
        Resources.Theme theme = getActivity().getTheme();
        VectorDrawableCompat main = VectorDrawableCompat.create(res, R.drawable.ic_speed_dial_big, theme);
        Drawable hours = buildHourIcon(hourOptions[selectedHourIndex], false);
        Drawable[] layers = {main, hours};
        LayerDrawable ld = new LayerDrawable(layers);
        ld.setLayerInset(1,
                main.getIntrinsicWidth()/2,
                main.getIntrinsicWidth()/2,
                0,
                0);
        return ld;
    }

    /**
     * Spans under 48 hours are labelled in hours; 48 and above in whole days by integer division,
     * for example 168 gives 7 and 72 gives 3.
     */
    private Drawable buildHourIcon(int hours, boolean small) {
        String s = (hours<48)?UnitSettings.Formatters.formatHours(hours):UnitSettings.Formatters.formatCount(hours/24);
        IconFactory.IconBuilder builder = IconFactory.create();
        builder.color = Color.BLACK;
        builder.reset();
        builder.setTextSize(getResources().getDimensionPixelSize(small
                ?R.dimen.fab_icon_text_size
                :R.dimen.fab_icon_title_text_size));
        return builder.build(s, 0);
    }

    private void scheduleRefresh(boolean force) {
        scheduleRefreshDelayed(force, 0);
    }

    /**
     * Carries the force flag in arg1; handleMessage removes any other queued 707 before
     * refreshing, so several requests in a row produce one refresh.
     */
    private void scheduleRefreshDelayed(boolean force, long delay) {
        Message msg = Message.obtain(handler, 707);
        msg.arg1 = force?1:0;
        handler.sendMessageDelayed(msg, delay);
    }

    // Follows the system auto-rotate setting: the orientation sensor runs only while it is on
    private void registerRotationObserver() {
        ContentResolver resolver = getActivity().getContentResolver();
        // A value of 1 means system auto-rotate is on; only then does the orientation sensor drive
        // the layout.
        int accelRotation = android.provider.Settings.System.getInt(resolver, android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
        if (accelRotation == 1) {
            rotationListener.start(getActivity(), this);
        }
        Uri uri = android.provider.Settings.System.getUriFor(android.provider.Settings.System.ACCELEROMETER_ROTATION);

        // Runs on the main looper, so it may touch the layout directly; turning auto-rotate off
        // stops the sensor and sets the layout back to upright.
        rotationObserver = new android.database.ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public boolean deliverSelfNotifications() { return true; }
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                int accelRotation = android.provider.Settings.System.getInt(resolver, android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
                if (accelRotation == 1) {
                    rotationListener.start(getActivity(), ChartFragment.this);
                } else {
                    rotationListener.stop();
                    orientation = 0;
                    if (isResumed()) updateRotation();
                }
            }
        };
        // Registered on every resume and removed in onPauseCleanup, so the two calls must stay
        // paired.
        resolver.registerContentObserver(uri,false, rotationObserver);
    }

    /**
     * Spans over 48 hours need a pro or licensed user; otherwise a purchase screen is shown, whose
     * positive button posts 701 after 500 ms, and the selection stays unchanged.
     */
    private void onHourSelected(int pos) {
        if ((hourOptions[pos]>48) && !Settings.getInstance().getUserLevel().isProOrLicensed()) {
            MainActivity.ActionCallback callback = new MainActivity.ActionCallback() {
                @Override
                public boolean onPositive(int i) {
                    handler.sendEmptyMessageDelayed(701, 500);
                    return true;
                }

                @Override
                public boolean onNegative(int i) {
                    return true;
                }
            };

            MainActivity.ScreenRoute route = new MainActivity.ScreenRoute(R.string.screen_id_weekly_chart).withPositiveButton(R.string.action_buy)
                    .withNegativeButton(R.string.action_no_thanks).withCallback(callback);
            showInActivity(route);
            return;
        }
        // The FAB icon, visible span and mini-FAB highlight must all follow the new index.
        selectedHourIndex = pos;
        speedDial.getMainFab().setImageDrawable(buildFabIcon());
        setHours(hourOptions[selectedHourIndex]);
        updateFabColors();
    }

    /**
     * Picks the first shown series, in the priority order below, that has a point within 1/16 of
     * the visible span of the touch, then draws the marker at that point; if no series has one, an
     * existing marker is removed.
     */
    private void showTooltipAt(double touchX) {
        // Priority: MSL sensor > Sensor > Airport pressure > Airport temp
        XYSeries series = null;
        XYSeriesRenderer renderer = null;
        int idx = -1;

        if (showMslSensor) {
            series = mslSeries;
            renderer = mslRenderer;
            idx = findNearestIndex(mslSeries, touchX);
        }
        if (showSensor && idx < 0) {
            series = sensorSeries;
            renderer = sensorRenderer;
            idx = findNearestIndex(sensorSeries, touchX);
        }
        if (showAirport && idx < 0) {
            series = airportSeries;
            renderer = airportRenderer;
            idx = findNearestIndex(airportSeries, touchX);
        }
        if (showAirportTemp && idx < 0) {
            series = airportTempSeries;
            renderer = airportTempRenderer;
            idx = findNearestIndex(airportTempSeries, touchX);
        }

        if (idx >= 0) {
            double px = series.getX(idx);
            double py = series.getY(idx);

            // Two points at the same x make a vertical line from the bottom of the visible Y axis
            // up to the value.
            markerSeries.clear();
            markerSeries.add(px, chartRenderer.getYAxisMin());
            markerSeries.add(px, py);

            String label;
            // Temperature points get a temperature label; every other series is labelled as
            // pressure.
            if (series == airportTempSeries) {
                label = UnitSettings.Formatters.formatTemperature((float)py);
            } else {
                label = UnitSettings.Formatters.formatPressureRaw((float)py);
            }

            markerRenderer.setAnnotationsColor(renderer.getAnnotationsColor());
            // Puts the label 2% of the visible Y span above the point, for example 0.8 units when
            // 1000 to 1040 is visible.
            double offset = (chartRenderer.getYAxisMax() - chartRenderer.getYAxisMin()) * 0.02f;
            markerSeries.addAnnotation(label, px, py + offset);

            // Series and renderer are added only on the first show; hideVerticalLine removes both,
            // which keeps dataset and renderer indexes paired.
            if (!markerShown) {
                chart.getDataset().addSeries(5, markerSeries);
                chartRenderer.addSeriesRenderer(5, markerRenderer);
            }
            markerShown = true;

            // With the hint-time setting on, the X labels are rebuilt so the marker's time appears
            // on the axis.
            if (Settings.getInstance().isChartShowHintTime()) {
                updateTickStep(true);
            }
            chartView.repaint();
            return;
        }

        if (markerShown)
            hideVerticalLine();
    }

    /**
     * Positive posts 702 to open the OEM battery screen and neutral posts 704 for the system
     * battery settings, both after 200 ms through the handler, so they run only if the fragment is
     * resumed by then.
     */
    private void showBatteryDialog() {
        AlertDialogFragment alertDialog = AlertDialogFragment.newInstanceWithIds(R.string.batoptim_title, -1, R.string.batoptim_question)
                .setListener(new AlertDialogFragment.ButtonListener() {
                    @Override
                    public void onPositiveClicked(AlertDialogFragment dialogFragment) {
                        handler.sendEmptyMessageDelayed(702, 200);
                    }

                    @Override
                    public void onNeutralClicked(AlertDialogFragment dialogFragment) {
                        handler.sendEmptyMessageDelayed(704, 200);
                    }

                    @Override
                    public void onNegativeClicked(AlertDialogFragment dialogFragment) {

                    }

                    @Override
                    public void onCancelled(AlertDialogFragment dialogFragment) {

                    }
                });

        // The neutral button exists only from Android M, where the system battery optimization
        // settings apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alertDialog.setNeutralButtonId(R.string.batoptim_button_neutral);

        // The positive button title includes the device manufacturer only when an OEM battery
        // intent exists.
        if (BatteryUtils.getOemBatteryIntent() != null) {
            String buttonTitle = String.format(getResources().getString(R.string.batoptim_button_positive),
                    Build.MANUFACTURER);
            alertDialog.setPositiveButton(buttonTitle);
        }

        alertDialog.show(getParentFragmentManager(), "info_dialog");
    }

    private void showHelpDialog() {
        AlertDialogFragment alertDialog = AlertDialogFragment.newInstanceWithIds(R.string.help_title_altitude, R.drawable.ic_about_question, R.string.help_plotting)
                .setNeutralButtonId(R.string.help_button_neutral)
                .setPositiveButtonId(R.string.help_button_positive)
                .setListener(new AlertDialogFragment.ButtonListener() {
                    @Override
                    public void onPositiveClicked(AlertDialogFragment dialogFragment) {

                    }

                    @Override
                    public void onNeutralClicked(AlertDialogFragment dialogFragment) {
                        // The neutral button opens the instructions link in whatever app handles
                        // ACTION_VIEW; NEW_TASK is set on the intent.
                        String url = getResources().getString(R.string.link_instructions);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(i);
                    }

                    @Override
                    public void onNegativeClicked(AlertDialogFragment dialogFragment) {

                    }

                    @Override
                    public void onCancelled(AlertDialogFragment dialogFragment) {

                    }
                });

        alertDialog.show(getParentFragmentManager(), "info_dialog");
    }

    /**
     * Highlights the mini FAB of the current span. The menu lists options in reverse, so index i
     * sits at position length-1-i; with four options and index 1, position 2 gets the light color.
     */
    private void updateFabColors() {
        ArrayList<ColorStateList> lsList = new ArrayList<ColorStateList>();
        // A single empty state set matches every state, so each ColorStateList is one flat color.
        int[][] states = new int[][] {
                new int[] {},
        };
        int[] b1 = new int[] {
                ContextCompat.getColor(getActivity(), R.color.colorLightAccent)
        };

        int[] b2 = new int[] {
                ContextCompat.getColor(getActivity(), R.color.colorAccent)
        };
        ColorStateList lightBkg = new ColorStateList(states, b1);
        ColorStateList darkBkg = new ColorStateList(states, b2);
        int reverse_index = hourOptions.length-1-selectedHourIndex;
        for (int i=0;i<hourOptions.length;i++) {
            if (i == reverse_index)
                lsList.add(lightBkg);
            else
                lsList.add(darkBkg);
        }

        speedDial.setMiniFabBackgroundColorList(lsList);
    }

    private void onPauseCleanup() {
        ContentResolver resolver = getActivity().getContentResolver();
        resolver.unregisterContentObserver(rotationObserver);
        rotationListener.stop();
    }

    /**
     * Null arguments are looked up in the current view, which lets onResume call this with no
     * views at hand.
     */
    private void updateToggles(CompoundButton airportToggle, CompoundButton airportTempToggle, ImageButton iconsButton) {
        if (airportToggle == null)
            airportToggle = getView().findViewById(R.id.toggle_airport);
        if (airportTempToggle == null)
            airportTempToggle = getView().findViewById(R.id.toggle_airport_temp);
        if (iconsButton == null)
            iconsButton = getView().findViewById(R.id.chart_iconspicker);

        boolean multipleAirports = Status.getInstance().hasMultipleAirports();
        boolean airportEnabled = Settings.getInstance().isAirportEnabled();

        airportToggle.setEnabled(airportEnabled);
        airportTempToggle.setEnabled(airportEnabled);
        // The airport picker button is shown only when airports are enabled and more than one
        // airport is available.
        iconsButton.setVisibility((airportEnabled && multipleAirports) ? View.VISIBLE : View.GONE);

        showAirport = airportPref && airportEnabled;
        // Clears the temperature preference when airport pressure is preferred, so the two are
        // never stored on together.
        airportTempPref = airportTempPref && !airportPref;
        showAirportTemp = airportTempPref && airportEnabled;

        airportToggle.setChecked(showAirport);
        // Temperature is checked from its preference, unlike airport pressure, which is checked
        // from its show flag.
        airportTempToggle.setChecked(airportTempPref);
        updateAirportLabel(airportToggle);
    }

    /**
     * Uses the airport's full name, then its ICAO code, then " - " when the toggle is disabled or
     * there is no airport data.
     */
    private void updateAirportLabel(CompoundButton airportToggle) {
        if (airportToggle == null)
            airportToggle = getView().findViewById(R.id.toggle_airport);

        AirportCollection.AirportWeatherData weatherData = Status.getInstance().getAirportWeatherData();
        String airport = null;
        if (airportToggle.isEnabled() && weatherData != null && weatherData.mAirport != null) {
            airport = weatherData.mAirport.mFullname;
            if ((airport == null) || airport.isEmpty())
                airport = weatherData.mAirport.mICAO;
        }

        if ((airport == null) || airport.isEmpty()) {
            airport = " - ";
        }

        String label = String.format(getResources().getString(R.string.chart_toggle_airport_title), airport);
        airportToggle.setText(label);
    }

    private void updateRotation() {
        // Called from the rotation observer and the sensor callback, so it must do nothing before
        // onCreateView sets the layout.
        if (rotateLayout == null)
            return;
        switch (orientation) {
            case 1:
                rotateLayout.setAngle(270);
                break;
            case 3:
                rotateLayout.setAngle(90);
                break;
            default:
                rotateLayout.setAngle(0);
                break;
        }
    }

    /**
     * After a pan or zoom the Y axis minimum moves, so the marker's bottom point is rebuilt at the
     * new minimum while its x and top value are kept.
     */
    private void updateVerticalLine() {
        if (!markerShown || markerSeries.getItemCount() < 2)
            return;

        double x1 = markerSeries.getX(0);
        double y2 = markerSeries.getY(1);

        markerSeries.clear();
        markerSeries.add(x1, chartRenderer.getYAxisMin());
        markerSeries.add(x1, y2);
        chartView.repaint();
    }

    /**
     * Picks a label step from the visible duration and places ticks on whole steps counted from
     * the day start that DayCounter gives for the left edge. All steps divide 1440 minutes, so a
     * tick always lands on the next day boundary. For 24 visible hours the step is 180 minutes,
     * giving labels every three hours from that day start.
     */
    private void updateTickStep(boolean force) {
        double minT = chartRenderer.getXAxisMin();
        double maxT = chartRenderer.getXAxisMax();

        // Pans pass force false and keep the current step; zooms and marker changes recompute it.
        if (force || tickStep < 0.0) {
            double durationHours = (maxT - minT) / 3.6E06;

            double minuteStep;
            if (durationHours <= 0.25)       minuteStep = 2.0;
            else if (durationHours <= 0.5)   minuteStep = 5.0;
            else if (durationHours <= 1)     minuteStep = 10;
            else if (durationHours <= 3)     minuteStep = 30;
            else if (durationHours <= 6)     minuteStep = 60;
            else if (durationHours <= 12)    minuteStep = 120;
            else if (durationHours <= 24)    minuteStep = 180;
            else if (durationHours <= 48)    minuteStep = 360;
            else if (durationHours <= 96)    minuteStep = 720;
            else                             minuteStep = 1440;

            tickStep = minuteStep * 60000.0;
            // Clearing the cache guarantees the range check below cannot skip relabelling after a
            // step change.
            lastTickStart = -1.0;
            lastTickEnd = -1.0;
        }

        long startDay = new DayCounter((long)minT).getMillis();
        // Rounds edges to the nearest tick; with a three-hour step and a left edge four hours
        // after day start, 4/3 rounds to 1, so the first tick is at three hours.
        int startIdx = (int)Math.round((minT - startDay) / tickStep);
        int endIdx = (int)Math.round((maxT - startDay) / tickStep);
        double tickStart = startDay + startIdx * tickStep;
        double tickEnd = startDay + endIdx * tickStep;

        // An unchanged range, for example after a small pan, keeps the current labels.
        if (lastTickStart == tickStart && lastTickEnd == tickEnd) {
            return;
        }

        lastTickStart = tickStart;
        lastTickEnd = tickEnd;

        chartRenderer.clearXTextLabels();

        // The sentinel lies a full day before zero, so with no marker the distance test below
        // never suppresses a tick.
        long markerTime = -86400000L;
        if (Settings.getInstance().isChartShowHintTime() && markerShown) {
            markerTime = (long)markerSeries.getX(0);
            chartRenderer.addXTextLabel(markerTime, UnitSettings.Formatters.formatTimeOfDay(markerTime));
        }

        long currentTime = (long)tickStart;
        long endTime = (long)tickEnd;
        // nextDay is the first day boundary at or after the first tick; a tick that lands on it
        // gets the fuller formatTime label instead of only the time of day.
        long nextDay = startDay;
        if (nextDay < currentTime)
            nextDay += 86400000L;

        while (currentTime <= endTime) {
            // Drops ticks within two thirds of a step of the marker label to avoid overlap; with a
            // three-hour step, ticks within two hours of the marker are left out.
            if (Math.abs(currentTime - markerTime) > tickStep * 2.0 / 3.0) {
                if (currentTime == nextDay)
                    chartRenderer.addXTextLabel(currentTime, UnitSettings.Formatters.formatTime(currentTime));
                else
                    chartRenderer.addXTextLabel(currentTime, UnitSettings.Formatters.formatTimeOfDay(currentTime));
            }

            if (currentTime == nextDay)
                nextDay += 86400000L;

            currentTime += tickStep;
        }
    }

    /**
     * MSL needs both an enabled sensor and altitude correction; each show flag is the stored
     * preference combined with that availability.
     */
    private void updateChartToggles(View rootView) {
        CompoundButton sensorToggle = rootView.findViewById(R.id.toggle_sensor);
        CompoundButton mslToggle = rootView.findViewById(R.id.toggle_sensor_msl);

        boolean hasSensor = Status.getInstance().hasBarometer() && Settings.getInstance().isSensorEnabled();
        boolean isAltCorrected = Settings.getInstance().isSensorCorrected();
        showSensor = sensorPref && hasSensor;
        showMslSensor = mslSensorPref && hasSensor && isAltCorrected;
        sensorToggle.setEnabled(hasSensor);
        mslToggle.setEnabled(hasSensor && isAltCorrected);

        sensorToggle.setChecked(showSensor);
        mslToggle.setChecked(showMslSensor);
    }

    /**
     * Each writeRowN helper wraps exactly N cells in an array and writes them as one CSV row.
     */
    private static void writeRow1(CsvWriter writer, String cell1) {
        String[] args = new String[1];
        args[0] = cell1;
        writer.writeRow(args);
    }

    private static void writeRow2(CsvWriter writer, String cell1, String cell2) {
        String[] args = new String[2];
        args[0] = cell1;
        args[1] = cell2;
        writer.writeRow(args);
    }

    private static void writeRow3(CsvWriter writer, String cell1, String cell2, String cell3) {
        String[] args = new String[3];
        args[0] = cell1;
        args[1] = cell2;
        args[2] = cell3;
        writer.writeRow(args);
    }

    private static void writeRow5(CsvWriter writer, String cell1, String cell2, String cell3, String cell4, String cell5) {
        String[] args = new String[5];
        args[0] = cell1;
        args[1] = cell2;
        args[2] = cell3;
        args[3] = cell4;
        args[4] = cell5;
        writer.writeRow(args);
    }

    /**
     * Posts a notification that opens the exported file as text/csv with read and write grant
     * flags, and also shows a snackbar whose share action is added only if some app can handle
     * that intent.
     */
    private void showExportNotification(Uri uri) {
        String title = FileUtils.getDisplayName(uri);
        String message = String.format(getResources().getString(R.string.csv_exported_message), title);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ARLabsApp.getAppContext(), "Channel_ExportedCSV");
        Context context = BarometerApp.getInstance2();
        Resources res = context.getResources();
        builder.setSmallIcon(R.drawable.ic_menu_save);
        builder.setContentTitle(res.getString(R.string.csv_export_title));
        builder.setContentText(message);
        builder.setAutoCancel(true);
        builder.setCategory("reminder");
        builder.setColor(ContextCompat.getColor(context, R.color.colorNotification));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "text/csv");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android; FLAG_ONE_SHOT lets the
        // notification tap be used once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) ARLabsApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Pre-increment gives every export its own notification id.
        manager.notify(++notificationId, builder.build());
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.container), message, Snackbar.LENGTH_LONG);

        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            snackbar.setAction(R.string.action_share,  new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(intent);
                }
            });
        }
        snackbar.show();
    }

    /**
     * Asks the service for fresh airport data only when the loaded airport range is shorter than
     * the window, for example 48 hours loaded after the window grew to 168; it does nothing with
     * no collection or no bound service.
     */
    private void requestAirportRefresh() {
        AirportCollection airportCollection = Status.getInstance().getAirportCollection();
        if ((airportCollection == null) || (airportCollection.mRangeHours>=windowHours))
            return;

        MainActivity mainActivity = (MainActivity)getActivity();
        BarometerService service = mainActivity.getBarometerService();
        if (service == null)
            return;
        service.forceAirportUpdate();
    }

    private void setupTitle(View rootView) {
        FrameLayout chartLayout = rootView.findViewById(R.id.chart_layout);
        // Inserted at child index 0, so the title and the other children of the frame draw above
        // the chart.
        chartLayout.addView(chartView, 0);

        titleView = rootView.findViewById(R.id.chart_title);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
        int[] margins = chartRenderer.getMargins();
        int top = margins[0];
        // The title is exactly as wide as the left margin minus one pixel and starts at the
        // chart's top margin, so it sits over the Y-label column.
        int width = margins[1]-1;
        layoutParams.width = width;
        layoutParams.setMargins(0, top ,0,0);
        titleView.setLayoutParams(layoutParams);
        int padding = getResources().getDimensionPixelSize(R.dimen.chart_title_padding);
        titleView.setPadding(padding,0,padding,0);

        titleView.setText(UnitSettings.getPressureUnit());
    }

    /**
     * Android 10 and later only, at most once per flag reset; the positive button posts 705 after
     * 500 ms, which launches the background-location request; its priority is one above the
     * battery permission screen.
     */
    private void maybeShowLocationDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !locationDialogShown &&
                Status.getInstance().mWarnings.contains(Status.Warning.BAROM_BACKGROUNDLOCATIONPERMISSION)) {
            MainActivity.ActionCallback callback = new MainActivity.ActionCallback() {
                @Override
                public boolean onPositive(int i) {
                    locationDialogShown = true;
                    handler.sendEmptyMessageDelayed(705, 500);
                    return true;
                }

                @Override
                public boolean onNegative(int i) {
                    locationDialogShown = true;
                    return true;
                }
            };

            MainActivity.ScreenRoute route = new MainActivity.ScreenRoute(R.string.barom_warn_location_permission_title);
            String info = getPermissionText();

            route
                    .withMessage(info)
                    .withPositiveButton(R.string.action_buy)
                    .withNegativeButton(R.string.barom_warn_location_button_negative)
                    .withPriority(MainActivity.ScreenRoute.BASE_PRIORITY+2)
                    .withCallback(callback);
            showInActivity(route);
        }
    }

    /**
     * Offers the background-run screen when the barometric warnings include the background
     * permission warning and the app is not yet exempt from battery optimizations; the positive
     * button posts 703 after 500 ms.
     */
    private void maybeShowPermissionDialog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        Status status = Status.getInstance();
        AbstractCollection warnings = Status.Warning.getBarometricWarnings();
        // Keeps only those barometric warnings that are currently active in Status.
        warnings.retainAll(status.mWarnings);
        if (warnings.contains(Status.Warning.BAROM_BACKGROUNDPERMISSION) &&
                !permissionDialogShown &&
                !BarometerApp.getInstance2().isIgnoringBatteryOptimizations()) {
            MainActivity.ActionCallback callback = new MainActivity.ActionCallback() {
                @Override
                public boolean onPositive(int i) {
                    permissionDialogShown = true;
                    handler.sendEmptyMessageDelayed(703, 500);
                    return true;
                }

                @Override
                public boolean onNegative(int i) {
                    permissionDialogShown = true;
                    return true;
                }
            };

            String info = getString(R.string.barom_warn_permission_title) +
                    getString(R.string.barom_warn_permission_intro) +
                    getString(R.string.barom_warn_permission_text);
            MainActivity.ScreenRoute route = new MainActivity.ScreenRoute(info);
            route
                    .withPositiveButton(R.string.action_buy)
                    .withNegativeButton(R.string.barom_warn_permission_button_negative)
                    .withPriority(MainActivity.ScreenRoute.BASE_PRIORITY+1)
                    .withCallback(callback);
            showInActivity(route);
        }
    }

    /**
     * Builds the chart view over the five series in the same order as the renderers, and wires
     * touch, pan and zoom to the marker and the X labels.
     */
    private void setupChart() {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(tideSeries);
        dataset.addSeries(sensorSeries);
        dataset.addSeries(mslSeries);
        dataset.addSeries(airportSeries);
        dataset.addSeries(airportTempSeries);
        chartView = ChartFactory
                .getTimeChartView(getActivity(), dataset, chartRenderer, "HH:mm");
        chart = (TimeChart)chartView.getChart();

        chartView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stops parent views from intercepting the gesture, so horizontal drags
                        // pan the chart; the DOWN position is converted to chart time for the
                        // marker.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        double touchX = chart.toRealPoint(event.getX(), event.getY())[0];
                        showTooltipAt(touchX);
                        break;
                    // A second finger starts a pinch, so the marker is removed before zooming.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        hideVerticalLine();
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        hideVerticalLine();
                        break;
                }
                // The event is always passed on to the chart view's own handling, which does the
                // pan and zoom; returning true keeps the rest of the gesture coming here.
                v.onTouchEvent(event);
                return true;
            }
        });

        chartView.addPanListener(new PanListener() {
            @Override
            public void panApplied() {
                // Panning keeps the tick step (force false), and only relabels if the rounded tick
                // range changed.
                updateTickStep(false);
                updateVerticalLine();
            }
        });
        chartView.addZoomListener(new ZoomListener() {
            @Override
            public void zoomApplied(ZoomEvent event) {
                updateTickStep(true);
                updateVerticalLine();
            }

            @Override
            public void zoomReset() {
                updateTickStep(true);
                updateVerticalLine();
            }
        }, true, true);
    }

    /**
     * Opens the system create-document picker with a default name; from Android O it starts in the
     * location of the last URI the user chose, stored in the activity's private preferences.
     */
    private void launchExportPicker() {
        String defaultName = buildExportFileName();
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("text/csv");
        i.putExtra(Intent.EXTRA_TITLE, defaultName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
            String uriString = prefs.getString("ChartFragment_LastCsvUri", null);
            if (uriString != null) {
                i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(uriString));
            }
        }
        exportLauncher.launch(i);
    }

    /**
     * Must run before setupChart, which puts these series into the dataset; the marker series is
     * kept separate and added only on touch.
     */
    private void createSeries() {
        sensorSeries = new TimeSeries("Sensor");
        mslSeries = new TimeSeries("MslSensor");
        airportSeries = new TimeSeries("Airport");
        airportTempSeries = new TimeSeries("AirportTemp");
        tideSeries = new TimeSeries("Tide");
        markerSeries = new TimeSeries("VerticalLine");
    }

    /**
     * try-with-resources closes the stream on every path; any failure shows a snackbar, and when
     * free space is known and below 20 MiB (20 × 1024 × 1024 bytes) a low-space note is appended.
     */
    private void exportCsv(Uri uri) {
        ContentResolver resolver = getActivity().getContentResolver();
        try (Writer writer = new OutputStreamWriter(resolver.openOutputStream(uri))) {
            writeCsv(writer);
            showExportNotification(uri);
        } catch (Exception exception) {
            exception.printStackTrace();
            String warnStr = getResources().getString(R.string.csv_export_error);
            long freeSpace = FileUtils.getExternalFreeSpace();
            if (freeSpace>0 && freeSpace< 20971520L)
                warnStr = warnStr + " " + getResources().getString(R.string.error_message_lowspace);
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.layout_coordinator),
                    warnStr,
                    Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    /**
     * Writes a section for each series currently shown (sensor, airport, tide), each with its own
     * header rows; pressures use the precision configured for the current unit.
     */
    private void writeCsv(Writer writer) {
        CsvWriter csvWriter = new CsvWriter(writer);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        int pressureUnitIdx = Settings.getInstance().getPressureUnit();
        int pressureUnitPrecision = getResources().getIntArray(R.array.settings_pressure_prec)[pressureUnitIdx];
        // Builds a format string from the precision; a precision of 2 gives "%.2f", and Locale.US
        // keeps a dot as decimal separator in the CSV.
        String pressureUnitPrecFormat = String.format(Locale.US,"%%.%df", pressureUnitPrecision);
        double pressureUnitScale = UnitSettings.getPressureScale();
        UnitSettings.getAltitudeFactor();

        // Save RAM sensor pressure and MSL-corrected jointly using the in-RAM samples
        if (showSensor || showMslSensor) {
            writeRow1(csvWriter,"Internal sensor");

            writeRow3(csvWriter,"Time", "MSL Pressure", "Local Pressure");

            ArrayList<PressureStats.Sample> recentSamples = PressureStats.getInstance().getSamples();
            // Starts one sample before timeMin so the export begins at the same point as the
            // plotted line; if samples 0 to 4 are earlier, the scan stops at 5 and export starts
            // at 4.
            int firstIdx = 0;
            while (firstIdx < recentSamples.size() && recentSamples.get(firstIdx).getTime() < timeMin)
                ++firstIdx;
            firstIdx = Math.max(firstIdx - 1, 0);
            for (int sampleIdx = firstIdx; sampleIdx < recentSamples.size(); sampleIdx++) {
                PressureStats.Sample sample = recentSamples.get(sampleIdx);
                String timeString = sdf.format(new Date(sample.getTime()));
                String mslString = "";
                // An MSL cell is left empty when MSL is hidden or the sample has no MSL value; the
                // local cell is empty only when the sensor series is hidden.
                if (showMslSensor && !Float.isNaN(sample.getSlmPressure_hPa()))
                    mslString = String.format(Locale.US, pressureUnitPrecFormat,
                            sample.getSlmPressure_hPa() * pressureUnitScale);
                String localString = "";
                if (showSensor)
                    localString = String.format(Locale.US, pressureUnitPrecFormat,
                            sample.getPressure_hPa() * pressureUnitScale);
                writeRow3(csvWriter, timeString, mslString, localString);
            }
        }

        // Airport: in-memory data saved to CSV
        AirportCollection.AirportWeatherData weatherData = Status.getInstance().getAirportWeatherData();
        if (showAirport && weatherData != null && !weatherData.mWeatherData.isEmpty()) {
            // Header row with the airport's ICAO code and full name before the column titles.
            writeRow3(csvWriter, "Airport:", weatherData.mAirport.mICAO, weatherData.mAirport.mFullname);

            writeRow5(csvWriter, "Time", "QNH Pressure", "QFF Pressure", "QFE (local) Pressure", "Temperature");
            int oldSize = weatherData.mWeatherData.size();
            int firstIdx = 0;
            while (firstIdx < oldSize && weatherData.mWeatherData.get(firstIdx).mMeasureTime < timeMin)
                ++firstIdx;
            firstIdx = Math.max(firstIdx - 1, 0);
            for (int idx = firstIdx; idx < weatherData.mWeatherData.size(); idx++) {
                WeatherData wData = weatherData.mWeatherData.get(idx);
                String timeString = sdf.format(new Date(wData.mMeasureTime));
                String qnhString = String.format(Locale.US, pressureUnitPrecFormat, wData.mPressureQNH * pressureUnitScale);
                String qffString = "";
                // QFF, QFE and temperature are written only when positive; zero or below leaves
                // the cell empty.
                if (wData.mPressureQFF > 0)
                    qffString = String.format(Locale.US, pressureUnitPrecFormat, wData.mPressureQFF * pressureUnitScale);
                String qfeString = "";
                if (wData.mPressureQFE > 0)
                    qfeString = String.format(Locale.US, pressureUnitPrecFormat, wData.mPressureQFE * pressureUnitScale);
                String temperatureString = "";
                if (wData.mTemperatureK > 0)
                    temperatureString = String.format(Locale.US, "%.1f", UnitSettings.kelvinToTemperature(wData.mTemperatureK));
                writeRow5(csvWriter, timeString, qnhString, qffString, qfeString, temperatureString);
            }
        }

        // Tide
        if (tideSeries.getItemCount()>0) {
            writeRow1(csvWriter, "Tide");

            for (int idx = 0;idx<tideSeries.getItemCount();idx++)
            {
                writeRow2(csvWriter, sdf.format(new Date((long)tideSeries.getX(idx))),
                        String.format(Locale.US, pressureUnitPrecFormat, tideSeries.getY(idx)));
            }
        }

        // Closes the CSV writer; exportCsv also closes the underlying Writer when its try block
        // ends.
        csvWriter.close();
    }

    /**
     * The order matters: the time window comes first because series loading cuts at timeMin and
     * the tide spans the window, and the range comes last because it reads the series' minimum and
     * maximum.
     */
    private void refreshData(boolean force) {
        boolean timeUpdated = updateTimeWindow();

        boolean pressureUpdated = updatePressureSeries();
        force = force || timeUpdated || pressureUpdated;

        boolean airportUpdated = updateAirportSeries();
        force = force || airportUpdated;

        boolean tideUpdated = updateTideSeries();
        force = force || tideUpdated;

        // The conditional binds looser than ||, so this reads (force || lastMode == -1) ?
        // updatePressureRange() : false.
        boolean rangeUpdated = force || (lastMode == -1) ? updatePressureRange() : false;

        force = force || rangeUpdated;

        if (force) {
            chartView.repaint();
        }
    }

    // Apply title and Y-axis scale based on current display mode
    private void updateTitleAndScale() {
        // titleView is null before onCreateView; the Y zoom-in limit is 5 pressure units in the
        // user's scale, or a 3-degree temperature step.
        if (titleView != null) {
            if (!showAirportTemp) {
                titleView.setText(UnitSettings.getPressureUnit());
            } else {
                titleView.setText(UnitSettings.getTemperatureUnit());
            }
        }
        if (!showAirportTemp) {
            chartRenderer.setZoomInLimitY(5.0f * UnitSettings.getPressureScale());
        } else {
            chartRenderer.setZoomInLimitY(UnitSettings.temperatureDelta(3.0));
        }
    }

    /**
     * The window ends one half-hour bin after now minus a minute, floored to the half hour; at
     * 14:47 that gives 14:46, then 14:30, then an end of 15:00, and a 48-hour window starts two
     * days before that end.
     */
    private boolean updateTimeWindow() {
        long pressureTimeMax = (System.currentTimeMillis() - 60 * 1000);
        pressureTimeMax = (pressureTimeMax / (60 * 30 * 1000)) * (60 * 30 * 1000); //shift to half-hour (floor)
        pressureTimeMax += 60 * 30 * 1000; //one bin forward
        long pressureTimeMin = pressureTimeMax - (windowHours * 3600000L);

        // On a rescale the view shows the newest zoomHours ending at timeMax, whatever the user
        // had panned to.
        if (needsRescale) {
            timeMin = pressureTimeMin;
            timeMax = pressureTimeMax;
            chartRenderer.setPanLimits(new double[]{timeMin, timeMax, pressureMin, pressureMax});
            chartRenderer.setZoomLimits(new double[]{timeMin, timeMax, pressureMin, pressureMax});
            chartRenderer.setXAxisMin(pressureTimeMax - zoomHours * 3600000L);
            chartRenderer.setXAxisMax(timeMax);
            updateTickStep(true);
            needsRescale = false;
            return true;
        }

        // When the window moves forward by a bin, the visible width is kept but capped at the
        // window length; the view is shifted right if its left edge now falls before timeMin, and
        // follows the newest data if its right edge has reached timeMax.
        if ((timeMin != pressureTimeMin) || (timeMax != pressureTimeMax)) {
            timeMin = pressureTimeMin;
            timeMax = pressureTimeMax;

            double zoomMin = chartRenderer.getXAxisMin();
            double zoomMax = Math.min(chartRenderer.getXAxisMax(), timeMax - timeMin + zoomMin);
            chartRenderer.setPanLimits(new double[]{timeMin, timeMax, pressureMin, pressureMax});
            chartRenderer.setZoomLimits(new double[]{timeMin, timeMax, pressureMin, pressureMax});
            if (zoomMin < timeMin) {
                chartRenderer.setXAxisMin(timeMin);
                chartRenderer.setXAxisMax(timeMin + zoomMax - zoomMin);
            } else if (zoomMax >= timeMax) {
                // At rightmost position - keep showing newest data
                chartRenderer.setXAxisMax(timeMax);
                chartRenderer.setXAxisMin(timeMax - (zoomMax - zoomMin));
            }
            updateTickStep(false);
            return true;
        }
        return false;
    }

    /**
     * Computes Y bounds around a neutral value (1013.25 hPa scaled, or 288.15 K as temperature)
     * that cover the data, extend 1.2 times the larger deviation, and span at least one tick
     * interval. Returns false when the data are empty or no change is needed.
     */
    private boolean updatePressureRange() {
        boolean tempMode = showAirportTemp;
        double rawMin, rawMax, hardMin, hardMax, tickInterval, neutralValue;

        if (tempMode) {
            hardMin = UnitSettings.kelvinToTemperature(-10f + 273.15f);
            hardMax = UnitSettings.kelvinToTemperature(+40f + 273.15f);
            tickInterval = UnitSettings.temperatureDelta(30);
            neutralValue = UnitSettings.kelvinToTemperature(288.15);
            // An empty temperature series leaves min above max, which the check below treats as no
            // data.
            if (airportTempSeries.getItemCount()>0) {
                rawMin = Math.min(hardMax, airportTempSeries.getMinY());
                rawMax = Math.max(hardMin, airportTempSeries.getMaxY());
            } else {
                rawMin = hardMax;
                rawMax = hardMin;
            }
        } else {
            hardMin = UnitSettings.getPressureScale() * 800.0f;
            hardMax = UnitSettings.getPressureScale() * 1060.0f;
            tickInterval = UnitSettings.getPressureScale() * 40;
            neutralValue = UnitSettings.getPressureScale() * 1013.25f;

            // Starting min at the hard maximum and max at the hard minimum means that with no
            // shown data the check below returns false and the range is left alone.
            rawMin = hardMax;
            rawMax = hardMin;
            if (showSensor && sensorSeries.getItemCount()>0) {
                rawMin = Math.min(rawMin, sensorSeries.getMinY());
                rawMax = Math.max(rawMax, sensorSeries.getMaxY());
            }
            if (showMslSensor && mslSeries.getItemCount()>0) {
                rawMin = Math.min(rawMin, mslSeries.getMinY());
                rawMax = Math.max(rawMax, mslSeries.getMaxY());
            }
            if (showAirport && airportSeries.getItemCount()>0) {
                rawMin = Math.min(rawMin, airportSeries.getMinY());
                rawMax = Math.max(rawMax, airportSeries.getMaxY());
            }

            if (showTide && tideSeries.getItemCount()>0) {
                rawMin = Math.min(rawMin, tideSeries.getMinY());
                rawMax = Math.max(rawMax, tideSeries.getMaxY());
            }
        }

        boolean modeChanged = (lastMode != (tempMode?1:0));
        // NaN extremes or an empty or inverted range leave the axis unchanged.
        if (rawMax <= rawMin || Double.isNaN(rawMin) || Double.isNaN(rawMax))
            return false;

        // The range is recomputed only on a mode change, when it is narrower than one tick
        // interval, or when data fall outside it, so it widens with data but does not shrink as
        // data move back inside.
        boolean needsUpdate = modeChanged ||
                             (pressureMax - pressureMin < tickInterval) ||
                             rawMax > pressureMax || rawMin < pressureMin;
        if (!needsUpdate)
            return false;

        double axisMax = Math.max(hardMax, rawMax);

        // Symmetric deviation: how far does data stray from neutral value?
        double deviation = Math.max(
                Math.abs(rawMax - neutralValue),
                Math.abs(neutralValue - rawMin)) * 1.2;
        // Example in hPa: data 1000 to 1020 gives 13.25 × 1.2 = 15.9, raised to half of 40, so
        // deviation 20, and the range becomes 993.25 to 1033.25.
        deviation = Math.max(deviation, tickInterval / 2);

        axisMax = Math.max(hardMax, rawMax);
        pressureMin = Math.max(neutralValue - deviation, hardMin);
        pressureMin = Math.min(pressureMin, rawMin);
        pressureMax = Math.min(neutralValue + deviation, axisMax);
        pressureMax = Math.max(pressureMax, pressureMin + tickInterval);

        // Pan and zoom limits always follow the new range; the visible axis is reset only when the
        // mode changed, so the user's zoom survives ordinary updates.
        chartRenderer.setPanLimits(new double[]{timeMin, timeMax, pressureMin, pressureMax});
        chartRenderer.setZoomLimits(new double[]{timeMin, timeMax, pressureMin, pressureMax});

        if (modeChanged) {
            updateTitleAndScale();
            chartRenderer.setYAxisMin(pressureMin);
            chartRenderer.setYAxisMax(pressureMax);
            lastMode = tempMode ? 1 : 0;
        }

        return true;
    }

    /**
     * Rebuilds both airport series when the shown flags no longer match which series have points,
     * or when the reading time or airport code changed; with neither shown or no data the stamp is
     * 0 and the series are only cleared.
     */
    private boolean updateAirportSeries() {
        boolean wasAirport = (airportSeries.getItemCount()>0);
        boolean wasAirportTemp = (airportTempSeries.getItemCount()>0);
        boolean modeChanged = (showAirportTemp != wasAirportTemp) || (showAirport != wasAirport);
        AirportCollection.AirportWeatherData weatherData = Status.getInstance().getAirportWeatherData();
        long timeStamp = 0;
        String icao = null;
        if ((showAirport || showAirportTemp) && (weatherData != null) && !weatherData.mWeatherData.isEmpty()) {
            timeStamp = weatherData.mReadingTime;
            icao = weatherData.mAirport.mICAO;
        }

        // Both conditions must hold to skip: same reading time and the same airport code, with two
        // null codes counting as equal.
        if (!modeChanged && (lastAirportTime == timeStamp))
            if ((lastAirportIcao == null && icao == null) ||
                (lastAirportIcao != null && icao != null && lastAirportIcao.compareTo(icao) == 0))
                return false;

        // The toggle label is refreshed first, since the airport may have changed.
        updateAirportLabel(null);

        airportSeries.clear();
        airportTempSeries.clear();

        double scale = UnitSettings.getPressureScale();
        Settings.getInstance().getTemperatureUnit();

        lastAirportTime = timeStamp;
        lastAirportIcao = icao;

        if (timeStamp != 0) {
            int oldSize = weatherData.mWeatherData.size();
            int firstIdx = 0;
            while (firstIdx < oldSize && weatherData.mWeatherData.get(firstIdx).mMeasureTime < timeMin)
                ++firstIdx;
            // Starts one report before timeMin so the line reaches the left edge of the window, as
            // in the sensor series.
            firstIdx = Math.max(firstIdx-1, 0);
            for (int idx = firstIdx; idx < oldSize; idx++) {
                WeatherData wData = weatherData.mWeatherData.get(idx);
                double time = wData.mMeasureTime;
                if (showAirport) {
                    double pressure = wData.getSelectedPressure() * scale;
                    airportSeries.add(time, pressure);
                }
                if (showAirportTemp) {
                    double temp = UnitSettings.kelvinToTemperature(wData.mTemperatureK);
                    airportTempSeries.add(time, temp);
                }
            }

            // Circles are drawn when the points setting is on, or when there is only one reading,
            // so a lone reading is still visible.
            if (Settings.getInstance().isChartShowPoints() || (airportSeries.getItemCount()==1)) {
                airportRenderer.setPointStyle(PointStyle.CIRCLE);
                airportTempRenderer.setPointStyle(PointStyle.CIRCLE);
            } else {
                airportRenderer.setPointStyle(PointStyle.POINT);
                airportTempRenderer.setPointStyle(PointStyle.POINT);
            }
        }

        return true;
    }

    /**
     * Reloads both sensor series when PressureStats reports a new update time or the shown flags
     * no longer match the series' contents; it returns true even when nothing is shown, since the
     * series were cleared.
     */
    private boolean updatePressureSeries() {
        boolean wasSensor = (sensorSeries.getItemCount()>0);
        boolean wasMslSensor = (mslSeries.getItemCount()>0);
        boolean modeChanged = (showSensor != wasSensor) || (showMslSensor != wasMslSensor);
        long lastStamp = PressureStats.getInstance().getLastUpdated();
        if (!modeChanged && (lastPressureStamp == lastStamp))
            return false;

        ArrayList<PressureStats.Sample> recentSamples = PressureStats.getInstance().getSamples();

        sensorSeries.clear();
        mslSeries.clear();

        double scale = UnitSettings.getPressureScale();

        lastPressureStamp = lastStamp;
        // Show each mode independently from in-RAM samples
        if ((showSensor || showMslSensor) && !recentSamples.isEmpty()) {
            int firstIdx = 0;
            int lastIdx = recentSamples.size();
            while (firstIdx < lastIdx && recentSamples.get(firstIdx).getTime() < timeMin)
                ++firstIdx;
            firstIdx = Math.max(firstIdx-1, 0);
            // Thinning starts from time 0, so the first epoch-time sample always passes the gap
            // test.
            long lastAddedTime = 0;
            long lastAddedMslTime = 0;
            for (int idx = firstIdx; idx<lastIdx; idx++) {
                PressureStats.Sample sample = recentSamples.get(idx);
                long time = sample.getTime();
                float value = sample.getPressure_hPa();
                float valueMsl = sample.getSlmPressure_hPa();

                // With a sample every 60 s, samples at 0, 60, 120 and 180 s keep 0 and 180,
                // because 120 000 is not greater than the 120 000 ms gap; about every third sample
                // is plotted.
                if (showSensor && !Float.isNaN(value) && (time - lastAddedTime) > minSampleGapMs) {
                    sensorSeries.add(time, value * scale);
                    lastAddedTime = time;
                }
                if (showMslSensor && !Float.isNaN(valueMsl) && (time - lastAddedMslTime) > minSampleGapMs) {
                    mslSeries.add(time, valueMsl * scale);
                    lastAddedMslTime = time;
                }
            }

            // Circles are used when the points setting is on or only one point was kept, so a lone
            // sample still shows.
            if (Settings.getInstance().isChartShowPoints() || (sensorSeries.getItemCount()==1))
                sensorRenderer.setPointStyle(PointStyle.CIRCLE);
            else
                sensorRenderer.setPointStyle(PointStyle.POINT);

            if (Settings.getInstance().isChartShowPoints() || (mslSeries.getItemCount()==1))
                mslRenderer.setPointStyle(PointStyle.CIRCLE);
            else
                mslRenderer.setPointStyle(PointStyle.POINT);
        }

        return true;
    }


    /**
     * Rebuilds the tide curve when its reference reading changes; the reference comes from the
     * first available source in the priority order below, and the key combines its time with the
     * source number.
     */
    private boolean updateTideSeries() {
        boolean tideActive = showTide && (Status.getInstance().lastLocation != null);
        long tideKey = 0;
        double referencePressure = Double.NaN;
        long referenceTime = 0;

        if (tideActive) {
            PressureStats stats = PressureStats.getInstance();
            // Priority: Sensor MSL → Sensor → Airport
            int source = -1;
            if (showMslSensor) {
                PressureStats.Sample sample = stats.getCurrentSample();
                if (sample != null) {
                    referencePressure = sample.getSlmPressure_hPa();
                    referenceTime = sample.getTime();
                    source = 0;
                }
            }
            if (source < 0 && showSensor) {
                PressureStats.Sample sample = stats.getLatestSample();
                if (sample != null) {
                    referencePressure = sample.getPressure_hPa();
                    referenceTime = sample.getTime();
                    source = 1;
                }
            }
            if (source < 0 && showAirport) {
                WeatherData wData = Status.getInstance().getWeatherData();
                if (wData != null) {
                    referencePressure = wData.getSelectedPressure();
                    referenceTime = wData.mMeasureTime;
                    source = 2;
                }
            }
            // The two low bits of the time are replaced by the source number 0 to 2; for example a
            // time ending in binary 1000 with source 2 gives a key ending in 1010.
            tideKey = (referenceTime & ~3L) | source;
        }

        if (lastTideKey == tideKey)
            return false;

        // The series is cleared in any case, so turning the tide off or losing the reference
        // empties the curve.
        tideSeries.clear();
        if (!Double.isNaN(referencePressure)) {
            PressureTideModel tideModel = new PressureTideModel(Status.getInstance().lastLocation);
            double scale = UnitSettings.getPressureScale();
            // The offset moves the model so that its value at the reference time equals the
            // reference pressure.
            double pressureOffset = referencePressure - tideModel.getTide(referenceTime);
            // Draws 401 evenly spaced points over the whole window; a 48-hour window gives a step
            // of 7.2 minutes.
            double timeStep = (timeMax - timeMin) / 400;
            double t = timeMin;
            for (int i = 0; i <= 400; i++) {
                double tideP = tideModel.computeTide(t) + pressureOffset;
                tideSeries.add(t, tideP * scale);
                t += timeStep;
            }
        }

        lastTideKey = tideKey;
        return true;
    }

    /**
     * Returns the index of an exact hit or of the closer neighbour within 1/16 of the visible span
     * (90 minutes when 24 hours are shown), otherwise a negative value. With x values 10, 20, 30
     * and time 24, the negated result is 3, the neighbours are at indexes 1 and 2, the distances
     * are 4 and 6, and index 1 is returned.
     */
    private int findNearestIndex(TimeSeries series, double time) {
        int idx = series.getIndexForKey(time);
        if (idx < 0) {
            // No exact match: take the closer neighbour if it is near enough
            idx = -idx;
            long d1 = (idx > 1) ? (long)(time - series.getX(idx - 2)) : 86400000L;
            long d2 = (idx - 1 < series.getItemCount()) ? (long)(series.getX(idx - 1) - time) : 86400000L;
            long maxDist = (long)(chartRenderer.getXAxisMax() - chartRenderer.getXAxisMin()) / 16;
            if (d1 < d2 && d1 < maxDist) {
                return idx - 2;
            } else if (d2 < maxDist) {
                return idx - 1;
            }
            return -idx;
        }
        return idx;
    }

    private String getPermissionText() {
        // Below API 30 the app name is used; from API 30 the system supplies the label of its
        // background-location option.
        CharSequence permName = (Build.VERSION.SDK_INT<30)
                ?getString(R.string.app_name)
                :getActivity().getPackageManager().getBackgroundPermissionOptionLabel();
        String info = getString(R.string.barom_warn_location_permission_title) +
                getString(R.string.barom_warn_permission_intro) +
                String.format(getString(R.string.barom_warn_location_permission_text1), permName) +
                getString(R.string.barom_warn_location_permission_text2);
        return info;
    }

    private String buildExportFileName() {
        // The default name is History_ followed by the current yyyyMMdd_HHmm and .csv.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date());
        return "History_" + timeStamp + ".csv";
    }

    /**
     * Removes the marker series at dataset index 5 and its renderer, keeps the flag in step, and
     * relabels the axis if the marker time was shown on it.
     */
    private void hideVerticalLine() {
        if (markerShown) {
            markerShown = false;
            chart.getDataset().removeSeries(5);
            chartRenderer.removeSeriesRenderer(markerRenderer);
            if (Settings.getInstance().isChartShowHintTime()) {
                updateTickStep(true);
            }
            chartView.repaint();
        }
    }

    private void setupRotation(View rootView) {
        orientation = 0;
        rotateLayout = rootView.findViewById(R.id.rotate_layout);
        updateRotation();
    }

    /**
     * Sets each toggle from its show flag and attaches listeners. Airport temperature has its own
     * Y unit, so it is exclusive: turning on any pressure series or the tide unchecks it, and
     * turning it on unchecks all the others. Each such switch sets lastMode to -1 so the Y range
     * is rebuilt for the new unit.
     */
    private void setupToggles(View rootView) {
        if (rootView == null)
            return;
        CompoundButton sensorToggle = rootView.findViewById(R.id.toggle_sensor);
        CompoundButton mslToggle = rootView.findViewById(R.id.toggle_sensor_msl);
        CompoundButton airportToggle = rootView.findViewById(R.id.toggle_airport);
        CompoundButton airportTempToggle = rootView.findViewById(R.id.toggle_airport_temp);
        CompoundButton tideToggle = rootView.findViewById(R.id.toggle_tide);
        ImageButton iconsButton = rootView.findViewById(R.id.chart_iconspicker);

        updateChartToggles(rootView);
        updateToggles(airportToggle, airportTempToggle, iconsButton);

        tideToggle.setChecked(showTide);

        sensorToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
                // Setting a toggle from code calls this listener again; the disabled and
                // already-matching checks stop such calls from changing anything or looping.
                if (!toggle.isEnabled() || (sensorPref==isChecked))
                    return;
                speedDial.close();
                sensorPref = isChecked;
                boolean hasSensor = Status.getInstance().hasBarometer() && Settings.getInstance().isSensorEnabled();
                showSensor = sensorPref && hasSensor;
                if (showSensor && showAirportTemp) {
                    airportTempToggle.setChecked(false);
                    lastMode = -1;
                }
                // A forced refresh makes refreshData repaint even if no stamp changed.
                scheduleRefresh(true);
            }
        });

        mslToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
                if (!toggle.isEnabled() || (mslSensorPref==isChecked))
                    return;
                speedDial.close();
                mslSensorPref = isChecked;
                boolean hasSensor = Status.getInstance().hasBarometer() && Settings.getInstance().isSensorEnabled();
                boolean isAltCorrected = Settings.getInstance().isSensorCorrected();
                showMslSensor = mslSensorPref && hasSensor && isAltCorrected;
                if (showMslSensor && showAirportTemp) {
                    airportTempToggle.setChecked(false);
                    lastMode = -1;
                }
                scheduleRefresh(true);
            }
        });

        airportToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
                if (!toggle.isEnabled() || (airportPref==isChecked))
                    return;
                speedDial.close();
                airportPref = isChecked;
                boolean airportEnabled = Settings.getInstance().isAirportEnabled();
                showAirport = airportPref && airportEnabled;
                if (showAirport && showAirportTemp) {
                    airportTempToggle.setChecked(false);
                    lastMode = -1;
                }
                scheduleRefresh(true);
            }
        });

        airportTempToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
                if (!toggle.isEnabled() || (airportTempPref==isChecked))
                    return;
                speedDial.close();
                airportTempPref = isChecked;
                boolean airportEnabled = Settings.getInstance().isAirportEnabled();
                showAirportTemp = airportTempPref && airportEnabled;
                // Unchecking the other toggles runs their listeners too, and each schedules its
                // own refresh; the handler collapses these into one.
                if (showAirportTemp && (showAirport || showSensor || showMslSensor || showTide)) {
                    sensorToggle.setChecked(false);
                    mslToggle.setChecked(false);
                    airportToggle.setChecked(false);
                    tideToggle.setChecked(false);
                    lastMode = -1;
                }
                scheduleRefresh(true);
            }
        });

        tideToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
                // The tide toggle has no enabled check; without a location a toast warns, but the
                // choice stays on and the curve is simply empty.
                if (showTide == isChecked)
                    return;
                speedDial.close();
                showTide = isChecked;
                if (showTide && (Status.getInstance().lastLocation == null))
                    Toast.makeText(getContext(), R.string.tide_error_no_location, Toast.LENGTH_SHORT).show();
                if (showTide && showAirportTemp) {
                    airportTempToggle.setChecked(false);
                    lastMode = -1;
                }
                scheduleRefresh(true);
            }
        });
    }

    /**
     * Wires the toggles, help, airport picker and battery hint, then the FAB and rotation; the
     * click listeners use speedDial only when clicked, after setupFab has assigned it.
     */
    private void setupViews(View rootView) {
        setupToggles(rootView);

        rootView.findViewById(R.id.chart_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speedDial.close();
                showHelpDialog();
            }
        });

        rootView.findViewById(R.id.chart_iconspicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speedDial.close();
                AirportChoiceDialogFragment.newInstance().show(getParentFragmentManager(), "airport_selection_dialog");
            }
        });

        View batteryInfo = rootView.findViewById(R.id.chart_batterywarn);
        boolean hintVisible = shouldShowBatteryHint();
        batteryInfo.setVisibility(hintVisible?View.VISIBLE:View.GONE);
        // The click handler is attached only when the hint is visible.
        if (hintVisible) {
            batteryInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    speedDial.close();
                    showBatteryDialog();
                }
            });
        }

        setupFab(rootView);
        setupRotation(rootView);
    }

    /**
     * Fills the speed dial with span icons in reverse order, picks the initial index, and clamps
     * zoomHours into the option range.
     */
    private void setupFab(View rootView) {
        if (rootView == null)
            return;

        speedDial = rootView.findViewById(R.id.fab_speeddial);
        hourOptions = getResources().getIntArray(R.array.chart_hour_options);
        SpeedDialMenu menu = new SpeedDialMenu(getActivity());

        selectedHourIndex = 0;
        // Walking down from the last index, each option at or above zoomHours overwrites the
        // index, so the lowest such index wins; with options 12, 24, 48 and zoomHours 24 it ends
        // at 1, and with no match it stays 0.
        for (int i=hourOptions.length-1;i>=0;i--) {
            menu.add("").setIcon(buildHourIcon(hourOptions[i], true));
            if (hourOptions[i]>=zoomHours) selectedHourIndex = i;
        }
        speedDial.setMenu(menu);

        speedDial.getMainFab().setImageDrawable(buildFabIcon());
        speedDial.setup();

        speedDial.setOnMenuItemClickListener(new FabSpeedDial.MenuItemClickListener() {
            @Override
            public void onMenuItemClick(FloatingActionButton miniFab, TextView label, int itemId) {
                // Clicks arriving when the fragment is not resumed are ignored.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                    return;
                // Converts the menu item id back into an hourOptions index, undoing the reversed
                // order in which items were added.
                onHourSelected(hourOptions.length-itemId);
            }
        });

        // A zoomHours outside the option range is moved to the nearest end, which also schedules a
        // rescale and refresh.
        if (zoomHours<hourOptions[0])
            setHours(hourOptions[0]);
        else if (zoomHours>hourOptions[hourOptions.length-1])
            setHours(hourOptions[hourOptions.length-1]);

        updateFabColors();
    }

    /**
     * Shared setup for the data series: solid line, circle points, and annotations in the line
     * color, with pointWidth used as the annotation text size.
     */
    XYSeriesRenderer createSeriesRenderer(int lineWidth,
                                          int lineCol,
                                          int pointSize,
                                          int pointWidth) {
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setStroke(BasicStroke.SOLID);
        renderer.setLineWidth(lineWidth);
        renderer.setColor(lineCol);
        renderer.setDisplayBoundingPoints(true);
        renderer.setPointStyle(PointStyle.CIRCLE);
        renderer.setPointStrokeWidth(pointSize);
        renderer.setAnnotationsColor(lineCol);
        renderer.setAnnotationsTextSize(pointWidth);
        renderer.setAnnotationsTextAlign(Paint.Align.CENTER);
        return renderer;
    }

    /**
     * Only user-level changes matter here; they are sent on as message 706, so the window change
     * runs on the handler and only while resumed.
     */
    @Override
    public void onEvent(EventNotifier.Event event) {
        switch (event) {
            case UserLevel_Change:
                handler.sendEmptyMessage(706);
                break;
        }
    }

    // Load/store settings
    public void loadPreferences() {
        Settings setInst = Settings.getInstance();
        boolean airportEnabled = setInst.isAirportEnabled();
        boolean hasSensor = Status.getInstance().hasBarometer() && setInst.isSensorEnabled();
        boolean isAltCorrected = setInst.isSensorCorrected();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ARLabsApp.getAppContext());

        sensorPref = sp.getBoolean("Chart_Sensor", false);
        showSensor = sensorPref && hasSensor;

        mslSensorPref = sp.getBoolean("Chart_MslSensor", true);
        showMslSensor = mslSensorPref && hasSensor && isAltCorrected;

        boolean defaultAirport = true;
        airportPref = sp.getBoolean("Chart_Airport", defaultAirport);
        showAirport = airportPref && airportEnabled;

        airportTempPref = sp.getBoolean("Chart_AirportTemp", false);
        showAirportTemp = airportTempPref && airportEnabled;

        boolean defaultTide = false;
        showTide = sp.getBoolean("Chart_Tide", defaultTide);
    }

    /**
     * Saves the preferences rather than the show flags, so a source that is missing now comes back
     * when it is available again; the tide has only its show flag.
     */
    public void savePreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ARLabsApp.getAppContext());
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean("Chart_Sensor", sensorPref);
        editor.putBoolean("Chart_MslSensor", mslSensorPref);
        editor.putBoolean("Chart_Airport", airportPref);
        editor.putBoolean("Chart_AirportTemp", airportTempPref);
        editor.putBoolean("Chart_Tide", showTide);

        editor.apply();
    }

    /**
     * Any span change snaps the view to the newest data through needsRescale and a forced refresh.
     */
    public void setHours(int hours) {
        zoomHours = hours;
        needsRescale = true;
        scheduleRefresh(true);
    }

    /**
     * The orientation is always stored but applied only while resumed; onResume resets it to
     * upright.
     */
    @Override
    public void onOrientationChanged(int ori) {
        orientation = ori;
        if (isResumed())
            updateRotation();
    }

    /**
     * While not resumed every message is dropped but still reported as handled. 701 starts a
     * purchase, 702 and 704 open battery settings and log the outcome, 703 asks for a
     * battery-optimization exemption, 705 requests background location, 706 applies the user
     * level, and 707 refreshes.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
            return true;

        switch(message.what) {
            case 701:
                BarometerApp.getInstance2().startPurchaseFlow(getActivity());
                break;
            case 702:
                if (BatteryUtils.openOemBatterySettings(getActivity(), BatteryUtils.getOemBatteryIntent()))
                    ARLabsApp.getInstance().logEvent(BarometerService.ANALYTICS_CATEGORY, "BATTERY_SETTINGS_OEM");
                else
                    ARLabsApp.getInstance().logFailure(BarometerService.ANALYTICS_CATEGORY, "BATTERY_SETTINGS_OEM");
                break;
            case 703:
                if (BatteryUtils.requestIgnoreBatteryOptimizations(getActivity())) {
                    ARLabsApp.getInstance().logEvent(BarometerService.ANALYTICS_CATEGORY, "BATTERY_OPT");

                    BarometerApp.getInstance2().checkBatteryOptimizations();
                }
                break;
            case 704:
                if (BatteryUtils.openBatterySettings(getActivity()))
                    ARLabsApp.getInstance().logEvent(BarometerService.ANALYTICS_CATEGORY, "BATTERY_SETTINGS");
                break;
            case 705:
                requestLocationPermission();
                break;
            case 706:
                // A change of user level changes the window to 168 or 48 hours; all stamps are
                // cleared so every series reloads over the new window, and airport data are
                // refetched if they cover too little.
                int newTimeWFrame = Settings.getInstance().getUserLevel().isProOrLicensed()?168:48;
                if (windowHours != newTimeWFrame) {
                    windowHours = newTimeWFrame;
                    requestAirportRefresh();
                    lastPressureStamp = -1;
                    lastAirportTime = -1;
                    lastAirportIcao = null;
                    lastTideKey = -1;
                    refreshData(false);
                }
                break;
            case 707:
                // Removes refresh requests still queued, since this run covers them.
                handler.removeMessages(707);
                boolean force = (message.arg1 != 0);
                refreshData(force);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onBecomeVisible() {
        // A non-forced refresh is enough here, because the change stamps skip series whose sources
        // did not change.
        if (!isResumed())
            return;
        scheduleRefresh(false);
    }

    @Override
    public void onBecomeHidden() {
        if (speedDial != null)
            speedDial.close();
    }

    /**
     * Re-checks toggle availability and clears lastMode and every change stamp, so the next
     * refresh rebuilds all series and the Y range.
     */
    @Override
    public void onDetachHook() {
        if (!isResumed())
            return;
        updateChartToggles(getView());
        updateToggles(null, null, null);
        lastMode = -1;
        lastPressureStamp = -1;
        lastAirportTime = -1;
        lastAirportIcao = null;
        lastTideKey = -1;
        scheduleRefresh(false);
    }

    // Android lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences, series and renderers must exist before onCreateView calls setupChart.
        loadPreferences();
        createSeries();
        initRenderers();

        exportLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null && data.getData() != null) {
                                Uri uri = data.getData();
                                // The chosen URI is saved so the next picker can open in the same
                                // place.
                                SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
                                prefs.edit()
                                    .putString("ChartFragment_LastCsvUri", uri.toString())
                                    .apply();
                                exportCsv(uri);
                            }
                        }
                    }
                });

        // The grant result is not used here.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean isGranted) {
                    }
                });
    }

    /**
     * Asks for background location, which exists from Android 10 on.
     */
    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            permissionLauncher.launch("android.permission.ACCESS_BACKGROUND_LOCATION");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chart, container, false);

        // setupChart must come before setupTitle, which adds the chart view to the layout;
        // windowHours is set before the views and the first refresh use it.
        setupChart();
        setupTitle(rootView);

        windowHours = Settings.getInstance().getUserLevel().isProOrLicensed()?168:48;

        setupViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Preferences are saved only when the fragment is destroyed.
        savePreferences();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes what onResume registers: the event listener, the settings observer and the
        // orientation sensor.
        EventNotifier.getInstance().removeListener(this);
        onPauseCleanup();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The user level may have changed while paused, so the window is recomputed and every
        // stamp cleared before the refresh is queued.
        windowHours = Settings.getInstance().getUserLevel().isProOrLicensed()?168:48;
        lastPressureStamp = -1L;
        lastAirportTime = -1L;
        lastAirportIcao = null;
        lastTideKey = -1L;
        scheduleRefresh(false);
        EventNotifier.getInstance().addListener(this);
        // From Android S the background-run screen may be offered again on each resume.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)
            permissionDialogShown = false;
        requestAirportRefresh();
        updateChartToggles(getView());
        updateToggles(null, null, null);
        maybeShowLocationDialog();
        maybeShowPermissionDialog();
        // The layout starts upright before the observer decides whether the orientation sensor
        // runs.
        orientation = 0;
        registerRotationObserver();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The menu is tied to the view lifecycle and shown only while resumed; its export item
        // opens the file picker.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.menu_chart, menu);
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_chart_export) {
                    launchExportPicker();
                    return true;
                }
                return false;
            }
        }, this.getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }
}
