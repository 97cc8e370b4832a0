/*
 * Shows two pressure cards, one for airport weather and one for the device barometer, each with a
 * summary scene and a detail scene, plus animated dial needles and trend gauges. Values come from
 * the shared Status, Settings and PressureStats instances. updateFromStatus runs on resume and
 * when the page becomes visible: it sets needle targets and gauges, then calls scheduleRefresh,
 * which rebinds both cards and re-posts itself every 30 seconds until onPause. Tapping a card
 * switches scenes through a TransitionManager, and each scene's enter action rebinds the freshly
 * inflated views. Lock flags kept in the activity's preferences hold cards expanded, and
 * motion-sensor events give the needles inertia so they swing and settle.
 */
package app.chart;

import android.view.animation.AccelerateDecelerateInterpolator;
import app.prefs.AlertDialogFragment;
import app.prefs.BatteryUtils;
import app.prefs.NetworkUtils;
import app.prefs.OnceFlags;
import app.prefs.ViewUtil;
import androidx.core.content.res.ResourcesCompat;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.transition.Scene;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.transition.TransitionManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.selrovio.barometer.AirportCollection;
import com.selrovio.barometer.BarometerApp;
import com.selrovio.barometer.BarometerService;
import com.selrovio.barometer.MainActivity;
import com.selrovio.barometer.PressureStats;
import com.selrovio.barometer.R;
import com.selrovio.barometer.Settings;
import com.selrovio.barometer.Status;
import com.selrovio.barometer.Status.Warning;
import com.selrovio.barometer.UnitSettings;
import com.selrovio.barometer.WeatherData;
import com.selrovio.utils.ARLabsApp;
import com.google.android.gms.common.images.Size;

import java.util.AbstractCollection;

/**
 * The refresh handler and each needle's animation handler use the main looper, so the fields here
 * are read and written on the main thread.
 */
public class AirportPressureFragment extends BaseFragment
{
    /**
     * Milliseconds read from the animation_duration_medium resource; it times the elevation
     * animations and is also the start delay used when a card collapses.
     */
    private int animationDuration;

    /**
     * Elevation of a collapsed card, taken from the default card elevation dimension in
     * setupScenes.
     */
    private float restingElevation;

    /**
     * Resting elevation plus the mdtp_material_elevation_16 dimension; applied while a card is
     * expanded and used as the peak of the first-run pulse.
     */
    private float raisedElevation;

    /**
     * The summary and detail scenes of a card share that card as their scene root, so entering one
     * replaces the other's inflated views.
     */
    private Scene airportSummaryScene;

    private Scene airportDetailScene;

    private Scene pressureSummaryScene;

    private Scene pressureDetailScene;

    /**
     * Last pressure unit pushed to the needles' mode icons; -1 matches no unit, so the next
     * updateNeedleMode always pushes it, which onResume relies on.
     */
    private int lastSettingsMode = -1;

    /**
     * Was airport UI locked in expanded mode?
     */
    private boolean airportDetailLocked;

    /**
     * Was sensor UI locked in expanded mode?
     */
    private boolean sensorDetailLocked;

    /**
     * Cached icon from VectorDrawable.
     */
    private AnimatedVectorDrawableCompat spinIcon;

    /**
     * Built in setupScenes; while it is null, runTransition swaps scenes without animation.
     */
    private TransitionManager airportTransitions = null;

    private TransitionManager pressureTransitions = null;

    /**
     * Whether the airport card shows its detail scene. setExpanded compares the requested state
     * with this flag to pick transitions and only updates it afterwards.
     */
    private boolean airportExpanded = false;

    private boolean pressureExpanded = false;

    /**
     * Callback to attached activity.
     */
    private DetailCallbacks callbacks = null;

    /**
     * Handler for the periodic card refresh.
     */
    private Handler handler;

    /**
     * Runnable for the periodic card refresh.
     */
    private Runnable refreshRunnable;

    /**
     * Is UI in 2-pane layout?
     */
    private boolean tabletLayout;

    /**
     * Background view of the layout; tapping it collapses unlocked cards, and whether it is found
     * decides tabletLayout.
     */
    private ViewGroup container;

    private CardView airportCard;

    private CardView pressureCard;

    /**
     * phoneNeedle and phoneGauge exist only in the single-pane layout, and the sensor and airport
     * needles and gauges only in the two-pane one, so every use checks for null.
     */
    private Needle phoneNeedle;

    private TrendGauge phoneGauge;

    private Needle sensorNeedle;

    private TrendGauge sensorGauge;

    private Needle airportNeedle;

    private TrendGauge airportGauge;

    private AdapterView.OnItemSelectedListener spinnerListener = null;

    /**
     * Compact timestamp of the airport collection last drawn into the detail fields. -1 differs
     * from both real timestamps and the 0 used when there is no collection, so the first detail
     * bind always renders.
     */
    private long lastAirportTime = -1;

    /**
     * Created the first time the spinner is shown and refilled afterwards, so one adapter instance
     * is reused across scene changes.
     */
    private ArrayAdapter<AirportCollection.AirportWeatherData> airportAdapter = null;

    /**
     * Rotating arrows built by createRotateIcon: windArrow follows wind direction and the four
     * below show trends through setTrendArrow.
     */
    private RotateDrawable windArrow = null;

    private RotateDrawable minArrow = null;

    private RotateDrawable maxArrow = null;

    private RotateDrawable trend3hArrow = null;

    private RotateDrawable trend12hArrow = null;

    /**
     * Views of the detail scenes; they stay null until the matching detail scene has been entered
     * once.
     */
    private ImageView airportLockIcon = null;

    private ImageView sensorLockIcon = null;

    /**
     * Looked up in onViewCreated. Either sensor is null on a device that lacks it, and
     * registration in onResume and onPause is skipped for a null one.
     */
    private SensorManager sensorManager;

    private Sensor linearAccelSensor;

    private Sensor gyroSensor;

    /**
     * Rebinds the airport card's current scene, then enables its icon, pressure and header views
     * only while the airport source is on or the card is expanded, so an expanded card stays
     * enabled even with the source off.
     */
    private void updateAirportCard()
    {
        bindAirportCard(airportCard, false);

        // update enabled state
        boolean enabled = airportExpanded || Settings.getInstance().isAirportEnabled();
        setGroupEnabled(airportCard, enabled, R.id.location_icon, R.id.weather_pressure, R.id.weather_header);
    }

    /**
     * Fills whichever airport scene is given. Views missing from the root are skipped, and the
     * detail section runs only when air_detail_group exists. detailPressent forces the detail
     * fields to be redrawn even when the airport data timestamp has not changed.
     */
    private void bindAirportCard(@NonNull ViewGroup root, boolean detailPressent)
    {
        Status status = Status.getInstance();
        Settings settings = Settings.getInstance();

        // Scene enter actions and the refresh timer can fire after pause or detach; returning
        // early keeps getString and resource lookups away from a fragment without an activity.
        if (getActivity() == null || !isResumed())
            return;

        //region WEATHER READING
        boolean airportEnabled = settings.isAirportEnabled();
        WeatherData weather = status.getWeatherData();
        // The reading counts as Accurate whenever the airport source is on and weather exists,
        // otherwise Invalid, which shows the placeholder and hides the time.
        Status.Goodness weatherGoodness = !airportEnabled || weather == null ? Status.Goodness.Invalid : Status.Goodness.Accurate;
        // Passing 0 as the time when there is no weather is harmless, because Invalid goodness
        // suppresses the age text and the stale check.
        bindReading(root, weather != null ? weather.getSelectedPressure() : Float.NaN, weatherGoodness,
                weather != null ? weather.mMeasureTime : 0, R.id.weather_pressure, R.id.weather_text_time, R.id.location_icon);
        //endregion

        //region SEARCH PROGRESS BAR
        boolean searching = airportEnabled && status.mAirportSearch;
        // INVISIBLE rather than GONE keeps the progress bar's space, so the layout does not shift
        // as searching toggles.
        root.findViewById(R.id.airprogress).setVisibility(searching ? View.VISIBLE : View.INVISIBLE);
        //endregion

        //region AIRPORT ERROR
        ImageView errorIcon = root.findViewById(R.id.airerror);
        boolean airportWarning = false;
        boolean criticalWarning = false;
        // retainAll narrows the airport warning set to those currently active in Status.
        AbstractCollection<Warning> airWarnings = Warning.getAirportWarnings();
        airWarnings.retainAll(status.mWarnings);

        // Airport warnings are ignored while the airport source is off, even if Status still lists
        // them.
        if (airportEnabled && airWarnings.size() > 0)
        {
            airportWarning = true;

            AbstractCollection<Warning> criticalWarnings = Warning.getCriticalWarnings();
            // The warning is critical if any active airport warning is also in the critical set;
            // that picks image level 3 rather than 2 for the error icon.
            criticalWarnings.retainAll(airWarnings);
            criticalWarning = criticalWarnings.size() > 0;

            // Only the first match in this order is shown: location disabled, cannot locate,
            // locate failed, no network, network failure, then background location permission. If
            // none of these six matches, this branch leaves the info card as it was.
            if (airWarnings.contains(Warning.AIRPORT_LOCATIONDISABLED))
            {
                showWarningWithAction(root, R.id.airinfocard, R.string.ivar_info_sett, R.string.ivar_info_sett_desc,
                        R.string.ivar_info_changesetting, locationSettingsListener);
            }
            else if (airWarnings.contains(Warning.AIRPORT_CANNOTLOCATE))
            {
                showWarningMessage(root, R.id.airinfocard, R.string.ivar_info_sett, R.string.ivar_info_cannotlocate_desc);
            }
            else if (airWarnings.contains(Warning.AIRPORT_FAILLOCATE))
            {
                showWarningWithAction(root, R.id.airinfocard, R.string.ivar_info_sett, R.string.ivar_info_cannotlocate_desc,
                        R.string.ivar_info_locatefailed, cannotLocateRetryListener);
            }
            else if (airWarnings.contains(Warning.AIRPORT_NO_NETWORK))
            {
                showWarningWithAction(root, R.id.airinfocard, R.string.ivar_info_sett, R.string.ivar_info_nettcheck_desc,
                        R.string.ivar_info_networkcheck, networkSettingsListener);
            }
            else if (airWarnings.contains(Warning.AIRPORT_NETWORK_FAIL))
            {
                // Title-only warning with a retry button that asks the service for a forced
                // airport update.
                showWarningTitleWithAction(root, R.id.airinfocard, R.string.ivar_info_sett,
                        R.string.ivar_info_locatefailed, gpsRetryListener);
            }
            else if (airWarnings.contains(Warning.AIRPORT_BACKGROUNDLOCATIONPERMISSION))
            {
                // false means no airport badge is appended to the permission text here.
                bindWarning(root, R.id.airinfocard, getString(R.string.btn_location_permission_required),
                        buildLocationPermissionText(false),
                        R.string.ivar_info_retrylocationpermission, backgroundRetryListener,
                        -1, null);
            }
        }
        else
        {
            hideWarning(root, R.id.airinfocard);
        }

        // GONE when there is no warning, so the icon takes no space; otherwise level 3 marks a
        // critical warning and 2 any other.
        errorIcon.setVisibility(airportWarning ? View.VISIBLE : View.GONE);
        if (airportWarning)
            errorIcon.setImageLevel(criticalWarning ? 3 : 2);

        // The info group is shown only while a warning is active; roots without the group are
        // ignored by setChildVisibility.
        int groupVisibility = airportWarning ? View.VISIBLE : View.GONE;
        setChildVisibility(root, R.id.airinfogroup, groupVisibility);
        //endregion

        //region DETAIL DATA
        if (root.findViewById(R.id.air_detail_group) != null)
        {
            AirportCollection collection = Status.getInstance().getAirportCollection();
            // 0 when there is no collection; since lastAirportTime starts at -1, the first bind
            // still redraws.
            long collectionTime = collection != null ? collection.getCompactTimestamp() : 0;
            // Redraws when the detail scene is being entered or when the airport data changed
            // since the last render, so periodic refreshes with unchanged data skip the formatting
            // below.
            if (detailPressent || lastAirportTime != collectionTime)
            {
                updateAirportTrends(root);

                // Every field starts as the minus sign and is replaced only by values that pass
                // their checks below.
                String notAvailable = UnitSettings.getMinusSign();
                String city = notAvailable;
                String time = notAvailable;
                String distance = notAvailable;
                String temperature = notAvailable;
                String humidity = notAvailable;
                String wind = notAvailable;
                RotateDrawable currentWind = null;

                // Non-Invalid here means the airport source is on and weather exists, so weather
                // is non-null inside this block.
                if (weatherGoodness != Status.Goodness.Invalid)
                {
                    AirportCollection.AirportWeatherData airportData = status.getAirportWeatherData();

                    // Falls back to the ICAO code when the airport has no full name.
                    String airportName = airportData.mAirport.mFullname;
                    if (airportName == null || airportName.isEmpty())
                        airportName = airportData.mAirport.mICAO;
                    city = airportName;

                    // Under 24 hours (86,400,000 ms) only the time of day is shown; older readings
                    // get the full time format.
                    if (System.currentTimeMillis() - weather.mMeasureTime < 24 * 3600 * 1000)
                        time = UnitSettings.Formatters.formatTimeOfDay(weather.mMeasureTime);
                    else
                        time = UnitSettings.Formatters.formatTime(weather.mMeasureTime);

                    // Fields are filled only when known: temperature needs at least 0 K, while
                    // distance, humidity and wind speed must be above zero.
                    if (weather.mTemperatureK >= 0)
                        temperature = UnitSettings.Formatters.formatTemperatureKelvin(weather.mTemperatureK);
                    if (airportData.mAirport.mDistance > 0)
                        distance = UnitSettings.Formatters.formatDistance(airportData.mAirport.mDistance);
                    // Humidity is a fraction: 0.65 becomes "65 %", since "%%" prints a literal
                    // percent sign.
                    if (weather.mHumidity > 0)
                        humidity = UnitSettings.withRtlMark(String.format("%.0f %%", weather.mHumidity * 100));
                    if (weather.mWindSpeed > 0)
                    {
                        wind = UnitSettings.Formatters.formatSpeed(weather.mWindSpeed);
                        // A NaN direction leaves the wind text as speed only, and no arrow is
                        // drawn.
                        if (!Float.isNaN(weather.mWindDir))
                        {
                            wind += " (" + UnitSettings.Formatters.compassPoint(weather.mWindDir) + ")";

                            // Maps 0 to 360 degrees onto RotateDrawable levels 0 to 10000: a
                            // direction of 90 gives level 2500, which turns the arrow 90 degrees.
                            windArrow.setLevel((int) (weather.mWindDir * 10000.0f / 360.0f));
                            currentWind = windArrow;
                        }

                        wind = UnitSettings.withRtlMark(wind);
                    }
                }

                // With several nearby airports a spinner replaces the fixed name label so the user
                // can pick one.
                if (status.hasMultipleAirports())
                {
                    setChildVisibility(root, R.id.closest_loc, View.GONE);
                    showAirportSpinner(root, R.id.location_spinner);
                }
                else
                {
                    setChildVisibility(root, R.id.closest_loc, View.VISIBLE);
                    hideAirportSpinner(root, R.id.location_spinner);
                }

                // setTextIfChanged ignores ids missing from this root.
                setTextIfChanged(root, R.id.closest_loc, city);
                setTextIfChanged(root, R.id.closest_loc_time, time);
                setTextIfChanged(root, R.id.closest_loc_dist, distance);
                setTextIfChanged(root, R.id.closest_loc_temp, temperature);
                setTextIfChanged(root, R.id.closest_loc_hum, humidity);
                setTextIfChanged(root, R.id.closest_wind, wind);

                TextView windView = root.findViewById(R.id.closest_wind);
                boolean isRtl = UnitSettings.isRtl();
                // The arrow goes on the leading side, left in left-to-right layouts and right in
                // right-to-left ones; null clears it when no direction is known.
                windView.setCompoundDrawablesWithIntrinsicBounds(
                        isRtl ? null : currentWind,
                        null,
                        isRtl ? currentWind : null,
                        null);

                // Records what was rendered so unchanged data is not reformatted on the next
                // refresh.
                lastAirportTime = collectionTime;
            }
        }
        //endregion
    }

    /**
     * Shows the selected airport's 3-hour and 12-hour trends; with no airport data both are NaN,
     * which setTrendArrow turns into the hold icon.
     */
    private void updateAirportTrends(ViewGroup root)
    {
        AirportCollection.AirportWeatherData data = Status.getInstance().getAirportWeatherData();

        ImageView trend3h = root.findViewById(R.id.airp3htrend);
        float value3 = data != null ? data.m_3hTrend : Float.NaN;
        setTrendArrow(trend3h, trend3hArrow, value3);

        ImageView trend12h = root.findViewById(R.id.airp12htrend);
        float value12 = data != null ? data.m_12hTrend : Float.NaN;
        setTrendArrow(trend12h, trend12hArrow, value12);
    }

    /**
     * Shared by both cards: writes the pressure text, dims it when stale or Inaccurate, fills the
     * optional age label and sets the goodness icon level. A timeTextId of -1 means the card has
     * no age label.
     */
    private void bindReading(@NonNull ViewGroup root, float pressure, Status.Goodness goodness,
                             long pressureTime, int pressureTextId, int timeTextId, int lockIconId)
    {
        boolean validPressure = goodness != Status.Goodness.Invalid;

        // For an Invalid reading pressureTime may be 0, making ago huge; each use of ago below is
        // gated by validPressure.
        long ago = System.currentTimeMillis() - pressureTime;
        // Readings 90 minutes (5,400,000 ms) or older count as old: they are shown in parentheses
        // and at 30 % opacity.
        boolean oldPressure = validPressure && ago >= 90 * 60 * 1000;
        boolean approximatedPressure = goodness == Status.Goodness.Inaccurate;

        TextView pressureView = root.findViewById(pressureTextId);
        if (validPressure)
            setPressureText(pressureView, pressure, oldPressure);
        else
            setTagText(pressureView, " - ");

        // Full opacity only for a fresh reading that is not Inaccurate; a valid reading two hours
        // old, for example, gets alpha 0.3.
        pressureView.setAlpha(!oldPressure && !approximatedPressure ? 1.0f : 0.3f);

        TextView timeView = timeTextId >= 0 ? root.findViewById(timeTextId) : null;
        if (timeView != null)
        {
            String timeString = null;
            // No label under one minute. At 45 minutes the timer glyph and a formatted duration
            // appear, at 3 hours the time of day, and after 2 days the full time.
            if (validPressure && ago > 1 * 60 * 1000)
            {
                if (ago < 90 * 60 * 1000)
                    timeString = "\u23f2 " + UnitSettings.Formatters.formatDuration(ago);
                else if (ago < 24 * 3600 * 1000)
                    timeString = UnitSettings.Formatters.formatTimeOfDay(pressureTime);
                else
                    timeString = UnitSettings.Formatters.formatTime(pressureTime);
            }

            // INVISIBLE keeps the label's space, and the old text stays in the view while hidden.
            timeView.setVisibility(timeString != null ? View.VISIBLE : View.INVISIBLE);

            if (timeString != null)
                setViewText(timeView, timeString);
        }

        // The icon level follows goodness from 0 for Invalid to 3 for Accurate.
        ImageView goodnessView = root.findViewById(lockIconId);
        setGoodnessLevel(goodnessView, goodness);
    }

    /**
     * Acts only when the card's enabled state changes, so the three child views follow the card
     * and repeated refreshes do no work. The three ids are looked up in whichever scene is current
     * and used directly.
     */
    private void setGroupEnabled(ViewGroup root, boolean enabled, int iconId, int dataId, int timeId)
    {
        if (root.isEnabled() != enabled)
        {
            root.setEnabled(enabled);

            View iconView = root.findViewById(iconId);
            iconView.setEnabled(enabled);

            View weatherPressure = root.findViewById(dataId);
            weatherPressure.setEnabled(enabled);

            View weatherTextTime = root.findViewById(timeId);
            weatherTextTime.setEnabled(enabled);
        }
    }

    /**
     * Pushes current Status into the needles and trend gauges, then rebinds both cards through
     * scheduleRefresh, which also restarts the 30-second refresh timer.
     */
    private void updateFromStatus()
    {
        if (!isResumed())
            return;

        Status status = Status.getInstance();

        updateNeedleMode();
        scheduleRefresh();

        // Two-pane: the sensor and airport sources each drive their own needle and gauge. Single
        // pane: one needle and gauge follow whichever source Status reports as current.
        if (tabletLayout)
        {
            Settings settings = Settings.getInstance();

            if (sensorNeedle != null)
            {
                float pressureValue = Float.NaN;
                // NaN parks the needle at -180 degrees when the sensor setting is off or the
                // device has no barometer.
                if (settings.isSensorEnabled() && status.hasBarometer())
                    pressureValue = status.getBestPressure();

                sensorNeedle.setTargetAngle(pressureValue);
            }

            if (airportNeedle != null)
            {
                float pressureValue = Float.NaN;
                if (settings.isAirportEnabled())
                    pressureValue = status.getAirportPressure();

                airportNeedle.setTargetAngle(pressureValue);
            }

            if (airportGauge != null)
            {
                // Binding the source before updateLevel reloads the gauge's pressure and trend
                // values from Status.
                airportGauge.bindSource(Status.PressureSource.Airport);
                airportGauge.updateLevel();
            }

            if (sensorGauge != null)
            {
                sensorGauge.bindSource(Status.PressureSource.Sensor);
                sensorGauge.updateLevel();
            }
        }
        else
        {
            Status.PressureSource source = status.getPressureSource();
            if (phoneNeedle != null)
                phoneNeedle.setTargetAngle(status.getPressure(source));

            if (phoneGauge != null)
            {
                phoneGauge.bindSource(source);
                phoneGauge.updateLevel();
            }
        }
    }

    /**
     * Like the airport card, but enabled only while the sensor setting is on and the device has a
     * barometer, or while the card is expanded.
     */
    private void updatePressureCard()
    {
        bindPressureCard(pressureCard);

        boolean enabled = pressureExpanded ||
                (Settings.getInstance().isSensorEnabled() && Status.getInstance().hasBarometer());
        setGroupEnabled(pressureCard, enabled, R.id.barom_icon, R.id.local_pressure, R.id.local_pressure_time);
    }

    /**
     * Fills the barometer card's current scene: reading, search progress, two warning slots and,
     * in the detail scene, the two pressure values, altitude and trend arrows. Unlike the airport
     * card, the details are redrawn on every bind.
     */
    private void bindPressureCard(@NonNull ViewGroup root)
    {
        Status status = Status.getInstance();
        Settings settings = Settings.getInstance();

        if (getActivity() == null || !isResumed())
            return;

        boolean barometerEnabled = settings.isSensorEnabled() && status.hasBarometer();
        long pressureAge = status.getPressureAge();
        // A sample older than 30,000 ms counts as missing: at an age of 45 s goodness becomes
        // Invalid, showing the placeholder with no calibration icon and no click action.
        boolean pressureFresh = pressureAge < 30 * 1000;
        Status.Goodness goodness = !barometerEnabled || !pressureFresh ? Status.Goodness.Invalid : status.mPressureGoodness;

        boolean pressureAvailable = goodness != Status.Goodness.Invalid;

        //region PRESSURE READING
        bindReading(root, status.getBestPressure(), goodness, status.mPressureTime, R.id.local_pressure, -1, R.id.barom_icon);
        //endregion

        //region SEARCH PROGRESS BAR
        boolean searching = barometerEnabled && (status.mGpsAltitudeSearch || status.mWebElevationSearch || status.mActiveLocationSearch);
        // Any one of the GPS altitude, web elevation or active location searches shows the
        // progress bar, but only while the barometer is usable.
        View progressView = root.findViewById(R.id.baromprogress);
        progressView.setVisibility(searching ? View.VISIBLE : View.INVISIBLE);
        //endregion

        //region BAROMETER ERROR
        ImageView errorIcon = root.findViewById(R.id.barerror);
        boolean barometerWarning = false;
        boolean criticalWarning = false;
        // Narrowed to the active barometer warnings, as in the airport card.
        AbstractCollection<Warning> barWarnings = Warning.getBarometricWarnings();
        barWarnings.retainAll(status.mWarnings);

        if (barometerEnabled && barWarnings.size() > 0)
        {
            barometerWarning = true;

            AbstractCollection<Warning> criticalWarnings = Warning.getCriticalWarnings();
            criticalWarnings.retainAll(barWarnings);
            criticalWarning = criticalWarnings.size() > 0;

            // First slot, first match wins: sensor failure, acknowledged sensor failure,
            // background permission, then background location permission; anything else hides the
            // slot.
            if (barWarnings.contains(Warning.BAROM_SENSORFAIL))
            {
                showWarningMessage(root, R.id.baroinfocard, R.string.ivar_peroerr_title, R.string.ivar_peroerr_desc);
            }
            else if (barWarnings.contains(Warning.BAROM_SENSORFAIL_ACK))
            {
                boolean hasBatteryOptimizations = false;
                // The battery optimization exemption is checked only on API 28 (P) and later;
                // earlier versions always take the single-button branch.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                    hasBatteryOptimizations = !BarometerApp.getInstance2().isIgnoringBatteryOptimizations();

                if (hasBatteryOptimizations)
                {
                    // Two buttons: acknowledge the warning, or ask to exclude the app from battery
                    // optimization.
                    showWarning(root, R.id.baroinfocard, R.string.ivar_sensor_inactive_title,
                            R.string.ivar_sensor_inactive_desc,
                            R.string.ivar_sensor_inactive_ok, acknowledgeWarningListener,
                            R.string.ivar_batt_opt_title, batteryOptimizationListener);
                }
                else
                {
                    // A -1 description gives a title-only warning with just the acknowledge
                    // button.
                    showWarningWithAction(root, R.id.baroinfocard, R.string.ivar_sensor_inactive_title,
                            -1, R.string.ivar_sensor_inactive_ok, acknowledgeWarningListener);
                }
            }
            else if (barWarnings.contains(Warning.BAROM_BACKGROUNDPERMISSION))
            {
                // true appends the airport badge to the description.
                bindWarning(root, R.id.baroinfocard, getString(R.string.btn_background_permission_required),
                        buildBackgroundPermissionText(true), R.string.ivar_batt_opt_title,
                        batteryOptimizationListener, R.string.ivar_keep_popup_title, permissionSettingsListener);
            }
            else if (barWarnings.contains(Warning.BAROM_BACKGROUNDLOCATIONPERMISSION))
            {
                bindWarning(root, R.id.baroinfocard, getString(R.string.btn_barom_location_permission_required),
                        buildLocationPermissionText(true), R.string.ivar_info_retrylocationpermission,
                        backgroundRetryListener, R.string.ivar_keep_popup_title, permissionSettingsListener);
            }
            else
                hideWarning(root, R.id.baroinfocard);

            // The second slot is chosen independently of the first, so a sensor warning and a
            // location warning can show together; location or GPS disabled both open location
            // settings.
            if (barWarnings.contains(Warning.BAROM_LOCATIONDISABLED) ||
                    barWarnings.contains(Warning.BAROM_GPSDISABLED))
            {
                showWarningWithAction(root, R.id.baroinfocard2, R.string.ivar_baroinfo_sett,
                        R.string.ivar_info_sett_desc, R.string.ivar_info_changesetting, locationSettingsListener);
            }
            else if (barWarnings.contains(Warning.BAROM_CANNOTLOCATE))
            {
                showWarningMessage(root, R.id.baroinfocard2, R.string.ivar_baroinfo_sett, R.string.ivar_info_cannotlocate_desc);
            }
            else if (barWarnings.contains(Warning.BAROM_FAILLOCATE))
            {
                showWarningWithAction(root, R.id.baroinfocard2, R.string.ivar_baroinfo_sett,
                        R.string.ivar_info_cannotlocate_desc, R.string.ivar_info_locatefailed, cannotLocateRetryListener);
            }
            else if (barWarnings.contains(Warning.BAROM_NO_NETWORK))
            {
                showWarningWithAction(root, R.id.baroinfocard2, R.string.ivar_baroinfo_sett, R.string.ivar_info_nettcheck_desc,
                        R.string.ivar_info_networkcheck, networkSettingsListener);
            }
            else if (barWarnings.contains(Warning.BAROM_NETWORK_FAIL))
            {
                // Uses networkRetryListener, which forces a general service update, unlike the
                // airport card's retry that forces an airport update.
                showWarningTitleWithAction(root, R.id.baroinfocard2, R.string.ivar_baroinfo_sett, R.string.ivar_info_locatefailed, networkRetryListener);
            }
            else
                hideWarning(root, R.id.baroinfocard2);
        }
        else
        {
            hideWarning(root, R.id.baroinfocard);
        }

        errorIcon.setVisibility(barometerWarning ? View.VISIBLE : View.GONE);
        if (barometerWarning)
            errorIcon.setImageLevel(criticalWarning ? 3 : 2);

        int groupVisibility = barometerWarning ? View.VISIBLE : View.GONE;
        setChildVisibility(root, R.id.baroinfogroup, groupVisibility);

        // region DETAIL DATA
        if (root.findViewById(R.id.barom_detail_group) != null)
        {
            // Trend arrows are redrawn on each detail bind, from PressureStats rather than Status.
            updatePressureTrends(root);

            String notAvailable = UnitSettings.getMinusSign();
            String pressureMslString = notAvailable;
            String pressureAglString = notAvailable;
            String altitudeString = notAvailable;

            // With an Invalid reading all three values stay as the minus sign.
            if (pressureAvailable)
            {
                // pressure
                if (!Float.isNaN(status.mCorrectedPressure))
                    pressureMslString = UnitSettings.Formatters.formatPressure(status.mCorrectedPressure);
                if (!Float.isNaN(status.mSeaLevelPressure))
                    pressureAglString = UnitSettings.Formatters.formatPressure(status.mSeaLevelPressure);
                // Altitude needs both non-Invalid goodness and a number; either alone is not
                // enough.
                if (status.mAltitudeGoodness != Status.Goodness.Invalid &&
                        !Float.isNaN(status.mCurrentAltitude))
                    altitudeString = UnitSettings.Formatters.formatAltitude(status.mCurrentAltitude);
            }

            // barom_loc shows mCorrectedPressure and carries the calibration icon; barom_loc_time
            // below shows mSeaLevelPressure.
            TextView levelView = root.findViewById(R.id.barom_loc);
            levelView.setText(pressureMslString);
            Drawable iconDrawable = null;
            if (pressureAvailable)
            {
                int icon = R.drawable.ic_barom_calibrated_16dp;
                if (!settings.isCalibrated())
                    icon = R.drawable.ic_barom_uncalibrated_16dp;

                // getActivity() is non-null here because the method returned early otherwise.
                iconDrawable = ResourcesCompat.getDrawable(getResources(), icon, getActivity().getTheme());
            }

            // setCompoundDrawables uses the drawable's own bounds, so the text is measured first
            // and the icon made a square of the text height: a 40 px tall text gets a 40 by 40
            // icon.
            levelView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            if (iconDrawable != null)
                iconDrawable.setBounds(0, 0, levelView.getMeasuredHeight(), levelView.getMeasuredHeight());
            boolean isRtl = UnitSettings.isRtl();
            levelView.setCompoundDrawables(isRtl ? null : iconDrawable, null, isRtl ? iconDrawable : null, null);
            // Tapping the pressure asks the host for info only while a reading is available; null
            // removes the click handler.
            levelView.setOnClickListener(pressureAvailable ? pressureInfoClickListener : null);

            setTextIfChanged(root, R.id.barom_loc_time, pressureAglString);

            TextView altitudeView = root.findViewById(R.id.current_altitude);
            altitudeView.setText(altitudeString);
            iconDrawable = null;
            // The icon marks GPS or web as the altitude source; any other source gets no icon.
            if (pressureAvailable && status.mCurrentAltitudeSource == Status.AltitudeSource.Gps)
            {
                iconDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_location_gps_16dp, getActivity().getTheme());
            }
            else if (pressureAvailable && status.mCurrentAltitudeSource == Status.AltitudeSource.Web)
            {
                iconDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_location_web_16dp, getActivity().getTheme());
            }
            altitudeView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            if (iconDrawable != null)
                iconDrawable.setBounds(0, 0, altitudeView.getMeasuredHeight(), altitudeView.getMeasuredHeight());
            altitudeView.setCompoundDrawables(isRtl ? null : iconDrawable, null, isRtl ? iconDrawable : null, null);
        }
        //endregion
    }

    /**
     * Sets the barometer's 3-hour and 12-hour trend arrows, using minArrow and maxArrow as their
     * rotate drawables.
     */
    private void updatePressureTrends(ViewGroup root)
    {
        PressureStats stats = PressureStats.getInstance();

        ImageView trend3h = root.findViewById(R.id.barom3htrend);
        setTrendArrow(trend3h, minArrow, stats.getTrend3h());

        ImageView trend12h = root.findViewById(R.id.barom12htrend);
        setTrendArrow(trend12h, maxArrow, stats.getTrend12h());
    }

    /**
     * Animated gauge hand for one dial container. A pressure value sets its target angle, and
     * accelerometer or gyroscope events add to its speed so the hand swings with device motion. A
     * main-looper handler steps the motion about every 20 ms until the hand rests on its target.
     */
    static class Needle
    {
        /**
         * Container holding the dial, hand, shadow and mode icon views.
         */
        private ViewGroup root;

        private ImageView dialImage;

        private ImageView modeIcon;

        private ImageView handImage;

        private ImageView shadowImage;

        /**
         * One matrix per image, reset and reused on each layout so frames allocate no matrices.
         */
        private Matrix iconMatrix;

        private Matrix handMatrix;

        private Matrix shadowMatrix;

        /**
         * Degrees, where 0 is the dial's centre value of 1010 and -180 the parked position.
         */
        private float targetAngle;

        private float angle;

        /**
         * Angular speed in degrees per second, capped at ±360; acceleration below is in degrees
         * per second squared, capped at ±180 in the frame step.
         */
        private float speed;

        private float acceleration;

        /**
         * Uptime of the last animation step; each frame measures its time step from it.
         */
        private long lastFrameMillis;

        /**
         * Sensor event timestamps in nanoseconds; 0 means there is no previous event, so the next
         * one only records its time.
         */
        private long lastAccelTime;

        private long lastGyroTime;

        private NeedleAnimationHandler animationHandler;

        Needle(ViewGroup root)
        {
            this.root = root;
            handMatrix = new Matrix();
            shadowMatrix = new Matrix();
            iconMatrix = new Matrix();
            // Starts parked at -180 with no motion; restored state or a later target moves it.
            targetAngle = -180;
            angle = -180;
            speed = 0;
            acceleration = 0;
            lastAccelTime = 0;
            lastGyroTime = 0;

            animationHandler = new NeedleAnimationHandler();
            initViews();
        }

        private void initViews()
        {
            dialImage = root.findViewById(R.id.meterimage);
            modeIcon = root.findViewById(R.id.barom_mode_icon);

            ViewGroup handContainer = root.findViewById(R.id.barom_hand_container);
            // Falls back to the root when the layout has no separate hand container.
            if (handContainer == null)
                handContainer = root;
            handImage = root.findViewById(R.id.barom_hand_icon);
            shadowImage = root.findViewById(R.id.barom_hand_shadow_icon);
            lastFrameMillis = SystemClock.uptimeMillis();

            // The hands stay hidden until the first layout, since layoutHand needs the dial's
            // measured size; layoutHand then makes them visible.
            handImage.setVisibility(View.INVISIBLE);
            shadowImage.setVisibility(View.INVISIBLE);

            // Each layout change, including a resize, re-centres and rescales the hands and the
            // mode icon at the current angle.
            handContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    updateHands(angle);
                    // The mode icon is laid out like a hand with zero angle and offset, so it sits
                    // centred and scaled with the dial.
                    layoutHand(modeIcon, iconMatrix, 0, 0, 0);
                }
            });
        }

        private void updateModeIcon(int mode)
        {
            // Unit mode 3 selects image level 0; every other mode selects level 1.
            int level = mode == 3 ? 0 : 1;
            modeIcon.setImageLevel(level);
        }

        /**
         * Sets the target angle from a pressure and starts the frame loop unless the hand already
         * rests there. Example: 1020 gives (1020 - 1010) × 2.941 = 29.41 degrees and 1000 gives
         * -29.41; NaN, infinite or values outside 940 to 1060 park the hand at -180.
         */
        private void setTargetAngle(float pressure)
        {
            // pressures outside the dial range park the hand
            if (Float.isInfinite(pressure) || Float.isNaN(pressure) || pressure < 940.0f || pressure > 1060.0f)
                targetAngle = -180;
            else
                targetAngle = (pressure - 1010.0f) * 2.941f;

            // Only one frame message is queued at a time, so repeated targets do not stack frames.
            if (animationHandler.needsAnimation())
            {
                if (!animationHandler.hasMessages(NeedleAnimationHandler.MSG_FRAME))
                {
                    lastFrameMillis = SystemClock.uptimeMillis();
                    animationHandler.sendEmptyMessageAtTime(NeedleAnimationHandler.MSG_FRAME, lastFrameMillis + 20);
                }
            }
        }

        /**
         * Turns a motion event into a change of hand speed, as if the hand had inertia.
         * Accelerometer x and y are projected onto a direction that turns with the hand's angle
         * and scaled by 0.8; the gyroscope's z rate is used directly. Magnitudes of 0.5 or less
         * are ignored.
         */
        private void onSensorEvent(SensorEvent event)
        {
            float angularA = 0.0f;
            float dt = 0.0f;

            switch (event.sensor.getType())
            {
                case Sensor.TYPE_LINEAR_ACCELERATION:
                case Sensor.TYPE_ACCELEROMETER:
                    {
                        float accelX = event.values[0];
                        float accelY = event.values[1];
                        // At angle 90, r is 0 and the result is accelY × 0.8; at angle 0, r is π/2
                        // and the result is -accelX × 0.8.
                        double r = -(angle - 90) * (float) Math.PI / 180;
                        float resultScalar = -accelX * (float)Math.sin(r) + accelY * (float)Math.cos(r);
                        resultScalar = resultScalar * 0.8f;

                        if (lastAccelTime != 0 && Math.abs(resultScalar) > 0.5)
                        {
                            angularA = resultScalar;
                            // Timestamps are nanoseconds, so the gap is scaled by 1e-9 into
                            // seconds: 20,000,000 ns becomes 0.02 s.
                            dt = (event.timestamp - lastAccelTime) * 0.000000001f;
                        }
                        lastAccelTime = event.timestamp;
                        break;
                    }
                case Sensor.TYPE_GYROSCOPE:
                    {
                        // Rotation rate about the device's z axis, in radians per second.
                        float angularZ = event.values[2];
                        if (lastGyroTime != 0 && Math.abs(angularZ) > 0.5)
                        {
                            angularA = angularZ;
                            dt = (event.timestamp - lastGyroTime) * 0.000000001f;
                        }
                        lastGyroTime = event.timestamp;
                        break;
                    }
            }

            // Radians become degrees: a gyro rate of 1.0 over 0.02 s adds 57.3 × 0.02 ≈ 1.15
            // degrees per second to the speed, which is then capped at ±360.
            if (angularA != 0)
            {
                speed = speed + (angularA * 180.0f / (float)Math.PI * dt);
                speed = Math.copySign(Math.min(360, Math.abs(speed)), speed);

                // Starts the frame loop only when the speed is above 0.5 and no frame is already
                // queued.
                if (Math.abs(speed) > 0.5f && !animationHandler.hasMessages(NeedleAnimationHandler.MSG_FRAME))
                {
                    lastFrameMillis = SystemClock.uptimeMillis();
                    animationHandler.sendEmptyMessageAtTime(NeedleAnimationHandler.MSG_FRAME, lastFrameMillis + 20);
                }
            }
        }

        /**
         * The shadow uses the same angle, shifted by 3 % of the hand's width and height.
         */
        private void updateHands(float angle)
        {
            layoutHand(handImage, handMatrix, angle, 0, 0);
            layoutHand(shadowImage, shadowMatrix, angle, 0.03f, 0.03f);
        }

        /**
         * Builds the image matrix: centre the drawable on the origin, rotate by angle, shift by
         * the offset fractions, scale as the dial is fitted, then move to the dial's centre. The
         * ImageView's drawable, or else its background, gives the intrinsic size.
         */
        private void layoutHand(ImageView hand, Matrix handMatrix, float angle, float xOff, float yOff)
        {
            Drawable handDrawable = hand.getDrawable();
            if (handDrawable == null)
                handDrawable = hand.getBackground();
            Drawable dial = dialImage.getDrawable();
            float hw = handDrawable.getIntrinsicWidth();
            float hh = handDrawable.getIntrinsicHeight();
            float dialHeight = dialImage.getHeight();
            float dialWidth = dialImage.getWidth();
            // Scale follows the smaller view side: a dial view 400 wide and 300 high whose
            // drawable is 600 high gives 300 / 600 = 0.5.
            float scale = dialHeight < dialWidth ?
                    dialHeight / dial.getIntrinsicHeight() : dialWidth / dial.getIntrinsicWidth();

            handMatrix.reset();
            handMatrix.postTranslate(-hw / 2, -hh / 2);
            handMatrix.postRotate(angle);
            handMatrix.postTranslate(hw * xOff, hh * yOff);
            handMatrix.postScale(scale, scale);
            handMatrix.postTranslate(dialWidth / 2, dialHeight / 2);
            hand.setImageMatrix(handMatrix);

            hand.setVisibility(View.VISIBLE);
        }

        /**
         * Stores angle, speed and acceleration under prefixed keys so several needles can share
         * one bundle; targetAngle is not saved and is set again by the next setTargetAngle.
         */
        private void saveState(String keyPrefix, Bundle outState)
        {
            outState.putFloat(keyPrefix + "hand_hangle", angle);
            outState.putFloat(keyPrefix + "hand_speed", speed);
            outState.putFloat(keyPrefix + "hand_acceleration", acceleration);
        }

        private void restoreState(String keyPrefix, Bundle inState)
        {
            if (inState != null)
            {
                angle = inState.getFloat(keyPrefix + "hand_hangle");
                speed = inState.getFloat(keyPrefix + "hand_speed");
                acceleration = inState.getFloat(keyPrefix + "hand_acceleration");
            }
        }

        /**
         * Clears timestamps so the first event after a resume does not integrate over the paused
         * interval.
         */
        private void resetSensorTimes()
        {
            lastAccelTime = 0;
            lastGyroTime = 0;
        }

        /**
         * Frame handler bound to the main looper; each message advances this needle's motion and
         * redraws its hands.
         */
        private class NeedleAnimationHandler extends Handler
        {
            private static final int MSG_FRAME = 301;

            public NeedleAnimationHandler()
            {
                super(Looper.getMainLooper());
            }

            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_FRAME:
                        {
                            boolean mAnimation = true;
                            long now = SystemClock.uptimeMillis();
                            // Seconds elapsed since the previous step: a frame arriving 100 ms
                            // after the last becomes 0.1 s.
                            float dt = (now - lastFrameMillis) * 0.001f;

                            // Integrates in steps of at most 0.04 s, so a long gap does not become
                            // one big jump: 0.1 s runs as 0.04, 0.04 and 0.02. A gap of 1 ms or
                            // less does nothing.
                            while (mAnimation && dt > 0.001f)
                            {
                                float frameTime = Math.min(0.04f, dt);
                                dt -= frameTime;

                                angle += speed * frameTime;
                                // Once close enough and slow enough, the hand snaps exactly onto
                                // the target and all motion stops.
                                mAnimation = needsAnimation();
                                if (!mAnimation)
                                {
                                    angle = targetAngle;
                                    speed = 0;
                                    acceleration = 0;
                                }
                                else
                                {
                                    // A positive diff means the target is at a larger angle.
                                    // Math.signum(0) is 0, so a hand at rest always takes the
                                    // first branch below and starts with acceleration diff × 80.
                                    float diff = targetAngle - angle;
                                    float absDiff = Math.abs(diff);

                                    // calculate acceleration
                                    if (Math.signum(speed) != Math.signum(diff))
                                    {
                                        // accelerate with maximum
                                        acceleration = diff * 80.0f;
                                    }
                                    else
                                    {
                                        // accelerating towards the right direction
                                        if (Math.signum(acceleration) != Math.signum(diff))
                                        {
                                            // Moving toward the target while acceleration points
                                            // away keeps braking at the full rate.
                                            acceleration = Math.copySign(180, -diff);
                                        }
                                        else
                                        {
                                            // calculate required distance
                                            float t = Math.abs(speed) / 180.0f;
                                            // Distance needed to stop from the current speed at
                                            // 180 degrees per second squared, which equals speed²
                                            // / 360: at 90 degrees per second, t = 0.5 and 45 -
                                            // 22.5 = 22.5 degrees.
                                            float reqDistance = Math.abs(speed) * t - 45 * 2 * t * t;
                                            // If the remaining gap plus 0.5 is more than the
                                            // stopping distance, the hand keeps accelerating in
                                            // proportion to the gap; otherwise it brakes at the
                                            // full 180.
                                            if (reqDistance < absDiff + 0.5f)
                                            {
                                                // acceleration continues to be desired, not enough distance to change to speed down
                                                acceleration = diff * 20.0f;
                                            }
                                            else
                                            {
                                                acceleration = Math.copySign(180, -diff);
                                            }
                                        }
                                    }

                                    // Whatever branch set them, acceleration is capped at ±180 and
                                    // speed at ±360.
                                    acceleration = Math.max(-180, Math.min(180, acceleration));
                                    speed = speed + (acceleration * frameTime);
                                    speed = Math.copySign(Math.min(360, Math.abs(speed)), speed);
                                }
                            }

                            lastFrameMillis = now;

                            // The loop re-arms itself only while still animating; the hands are
                            // redrawn on every frame, including the final snap.
                            if (mAnimation)
                                animationHandler.sendEmptyMessageAtTime(NeedleAnimationHandler.MSG_FRAME, lastFrameMillis + 20);
                            updateHands(angle);
                            break;
                        }
                }
            }

            /**
             * True unless the hand is within 0.5 degrees of the target and its speed is at most
             * 0.5; the negated form makes NaN values count as needing animation.
             */
            boolean needsAnimation()
            {
                return !(Math.abs(targetAngle - angle) < 0.5f) || !(Math.abs(speed) <= 0.5f);
            }
        }
    }

    /**
     * Five-level trend arrow that combines the distance of pressure from 1010 with the trend, and
     * optionally restarts the drawable's animations when the level changes.
     */
    static class TrendGauge
    {
        boolean animated;

        ImageView arrow;

        /**
         * NaN means unknown; updateLevel uses whichever of the two values is known, and hides the
         * arrow when neither is.
         */
        float pressureOffset = Float.NaN;

        float trendValue = Float.NaN;

        /**
         * Last applied image level; -1 means hidden or never set, so the next valid level is
         * always applied.
         */
        int currentLevel = -1;

        TrendGauge(ImageView arrow, boolean animated)
        {
            this.arrow = arrow;
            this.animated = animated;
        }

        void setValues(float pressure, float trend)
        {
            pressureOffset = pressure;
            trendValue = trend;
        }

        /**
         * Each 15 units of pressure from 1010 add 1 to the score and each trend unit adds 0.5.
         * Example: pressure 1019 with trend 0.2 gives 0.6 + 0.1 = 0.7, not below 0.7, so level 0;
         * a trend of -1 alone gives -0.5 and level 3.
         */
        private void updateLevel()
        {
            float level = 0;
            boolean valid = false;
            if (!Float.isNaN(pressureOffset))
            {
                valid = true;
                level = (pressureOffset - 1010) / 15;
            }

            if (!Float.isNaN(trendValue))
            {
                valid = true;
                level = level + (trendValue / 2);
            }

            if (valid)
            {
                // Score to level: below -0.7 gives 4, below -0.3 gives 3, below 0.3 gives 2, below
                // 0.7 gives 1, and anything else 0.
                int arrowLevel = 1;
                if (level < -0.7f)
                    arrowLevel = 4;
                else if (level < -0.3f)
                    arrowLevel = 3;
                else if (level < 0.3f)
                    arrowLevel = 2;
                else if (!(level < 0.7f))
                    arrowLevel = 0;

                // Image and animation change only on a new level, so periodic refreshes do not
                // restart the animation.
                if (arrowLevel != currentLevel)
                {
                    currentLevel = arrowLevel;
                    arrow.setVisibility(View.VISIBLE);
                    arrow.setImageLevel(arrowLevel);

                    if (animated)
                        ViewUtil.startAnimations(arrow.getDrawable());
                }
            }
            else
            {
                currentLevel = -1;
                arrow.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Loads pressure and trend from the given source; None clears both so the arrow hides.
         */
        void bindSource(Status.PressureSource source)
        {
            Status s = Status.getInstance();
            switch (source)
            {
                case None:
                    pressureOffset = Float.NaN;
                    trendValue = Float.NaN;
                    break;
                case Sensor:
                    // The sensor source uses sea-level pressure and PressureStats' best trend.
                    setValues(s.mSeaLevelPressure, PressureStats.getInstance().getBestTrend());
                    break;
                case Airport:
                    AirportCollection.AirportWeatherData airportData = s.getAirportWeatherData();
                    WeatherData weatherData = airportData != null ? airportData.getLatestWeather() : null;

                    // outdated data
                    if (weatherData != null && weatherData.getAge() > 2 * 60 * 60 * 1000)
                        weatherData = null;

                    // An airport reading older than two hours (7,200,000 ms) is dropped from the
                    // pressure part, but the airport trend is still used when present.
                    setValues(
                            weatherData != null ? weatherData.getPressure() : Float.NaN,
                            airportData != null ? airportData.getTrend() : Float.NaN);
                    break;
            }
        }
    }

    /**
     * Moves each card to the requested state, running only transitions whose state actually
     * changes; the flags are updated last because the checks compare against the old state.
     * Expanding raises elevation at once and collapsing lowers it after animationDuration. With
     * animated false, elevation is set directly and scenes are swapped without transitions.
     */
    private void setExpanded(boolean airport, boolean pressure, boolean animated)
    {
        if (!airportExpanded && airport)
        {
            animateElevation(airportCard, 0, raisedElevation, animated);
            runTransition(airportTransitions, airportSummaryScene, airportDetailScene, animated);
        }

        if (airportExpanded && !airport)
        {
            animateElevation(airportCard, animationDuration, restingElevation, animated);
            runTransition(airportTransitions, airportDetailScene, airportSummaryScene, animated);
        }

        if (!pressureExpanded && pressure)
        {
            animateElevation(pressureCard, 0, raisedElevation, animated);
            runTransition(pressureTransitions, pressureSummaryScene, pressureDetailScene, animated);
        }

        if (pressureExpanded && !pressure)
        {
            // No delay when the airport card is to end up expanded; otherwise the pressure card
            // waits animationDuration like the airport card.
            animateElevation(pressureCard, airport ? 0 : animationDuration, restingElevation, animated);
            runTransition(pressureTransitions, pressureDetailScene, pressureSummaryScene, animated);
        }

        this.airportExpanded = airport;
        this.pressureExpanded = pressure;
    }

    /**
     * Animated form of setExpanded, used for user actions.
     */
    private void setExpandedState(boolean airport, boolean pressure)
    {
        setExpanded(airport, pressure, true);
    }

    /**
     * Collapses each expanded card that is not locked and returns whether it did so, which the
     * back key uses to decide if the press was consumed. Example: airport expanded and locked,
     * pressure expanded and unlocked gives setExpandedState(true, false) and true. When only
     * locked cards are open, nothing changes and, with animateFeedback, the lock icons spin.
     */
    private boolean collapseDetails(boolean animateFeedback)
    {
        boolean result = false;
        boolean atLeastOneCollapsed =
                (airportExpanded && !airportDetailLocked) ||
                (pressureExpanded && !sensorDetailLocked);
        if ((airportDetailLocked || sensorDetailLocked) && !atLeastOneCollapsed)
        {
            // provide visual feedback
            if (animateFeedback)
                playIconAnimation();
        }
        else if (atLeastOneCollapsed)
        {
            setExpandedState(airportExpanded && airportDetailLocked, pressureExpanded && sensorDetailLocked);
            result = true;
        }

        return result;
    }

    /**
     * One-shot attention pulse: CycleInterpolator(1) follows a full sine wave over twice
     * animationDuration, so elevation rises toward the target, comes back, dips below the start by
     * the same amount and ends where it began. Auto-cancel stops any other running cardElevation
     * animator on the same card.
     */
    private void animateElevationPulse(final CardView view, int delay, float elevation)
    {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "cardElevation",
                view.getCardElevation(), elevation);
        animator.setDuration(animationDuration * 2);
        animator.setStartDelay(delay);
        animator.setInterpolator(new CycleInterpolator(1));
        animator.setAutoCancel(true);
        animator.start();
    }

    /**
     * Smooth elevation change; auto-cancel lets a newer animation on the same card replace a
     * running one.
     */
    private void animateElevation(final CardView view, int delay, float elevation, boolean animate)
    {
        if (!animate)
        {
            view.setCardElevation(elevation);
            return;
        }

        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "cardElevation",
                view.getCardElevation(), elevation);
        animator.setDuration(animationDuration);
        animator.setStartDelay(delay);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setAutoCancel(true);
        animator.start();
    }

    /**
     * Builds one arrow that rotates about its centre, with 0 to 360 degrees spread over levels 0
     * to 10000, so the start level 500 is 18 degrees. mutate keeps level and alpha changes on this
     * arrow alone.
     */
    private RotateDrawable createRotateIcon()
    {
        RotateDrawable drawable = new RotateDrawable();
        drawable.setPivotXRelative(true);
        drawable.setPivotX(0.5f);
        drawable.setPivotYRelative(true);
        drawable.setPivotY(0.5f);
        drawable.setFromDegrees(0);
        drawable.setToDegrees(360);
        drawable.setDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_arrow_color_24, getActivity().getTheme()));
        drawable.setVisible(true, false);
        drawable.setLevel(500);

        return (RotateDrawable)drawable.mutate();
    }

    /**
     * The first transition is registered for entering the summary scene, which plays on collapse,
     * the second for entering the detail scene, which plays on expand; TransitionManager picks one
     * by the scene being entered.
     */
    private TransitionManager createTransitionManager(Scene from, int summaryTransitionId,
                                                              Scene to, int detailedTransitionId)
    {
        TransitionManager manager = new TransitionManager();
        Transition transition = TransitionInflater.from(getActivity()).inflateTransition(
                summaryTransitionId);
        transition.setInterpolator(new AccelerateDecelerateInterpolator());
        manager.setTransition(from, transition);

        Transition transition2 = TransitionInflater.from(getActivity()).inflateTransition(
                detailedTransitionId);
        transition2.setInterpolator(new AccelerateDecelerateInterpolator());
        manager.setTransition(to, transition2);

        return manager;
    }

    /**
     * Posted to the view so it runs on a later pass of the main loop; cards locked earlier reopen
     * expanded, without animation.
     */
    private void postInitialState()
    {
        getView().post(new Runnable()
        {
            @Override
            public void run()
            {
                applyInitialExpansion(airportDetailLocked, sensorDetailLocked);
            }
        });
    }

    private void applyInitialExpansion(boolean airport, boolean pressure)
    {
        setExpanded(airport, pressure, false);
    }

    /**
     * Spins the lock icon of each locked card as feedback that a lock blocked the action.
     */
    private void playIconAnimation()
    {
        updateLockIcons(true, true);
    }

    /**
     * Runs only when OnceFlags.tryOnce allows the "AnimateMeasureFrames" key. The airport card
     * pulses after one second and the pressure card animationDuration later, each only if its
     * source is enabled or present.
     */
    private void animateCardsIntro()
    {
        if (OnceFlags.tryOnce("AnimateMeasureFrames"))
        {
            if (Settings.getInstance().isAirportEnabled())
                animateElevationPulse(airportCard, 1000, raisedElevation);

            if (Status.getInstance().hasBarometer())
                animateElevationPulse(pressureCard, 1000 + animationDuration, raisedElevation);
        }
    }

    /**
     * A single animated spin drawable is created lazily and shared: a card that is requested and
     * locked gets it, while any other expanded card gets the static lock or open icon. The spin is
     * started in every case.
     */
    private void updateLockIcons(boolean airport, boolean sensor)
    {
        if (spinIcon == null)
            spinIcon = AnimatedVectorDrawableCompat.create(getActivity(), R.drawable.avd_push_lock);

        if (airport && airportDetailLocked)
        {
            airportLockIcon.setImageDrawable(spinIcon);
        }
        else if (airportExpanded)
        {
            airportLockIcon.setImageResource(airportDetailLocked ? R.drawable.ic_lock_24 : R.drawable.ic_lock_open_24);
        }

        if (sensor && sensorDetailLocked)
        {
            sensorLockIcon.setImageDrawable(spinIcon);
        }
        else if (pressureExpanded)
        {
            sensorLockIcon.setImageResource(sensorDetailLocked ? R.drawable.ic_lock_24 : R.drawable.ic_lock_open_24);
        }

        spinIcon.start();
    }

    /**
     * Without animation or a manager, the old scene is exited and the new one entered directly;
     * entering runs the scene's enter action either way, which rebinds the card.
     */
    private void runTransition(TransitionManager transitionManager, Scene from, Scene to, boolean animated)
    {
        if (animated && transitionManager != null)
        {
            transitionManager.transitionTo(to);
        }
        else
        {
            from.exit();
            to.enter();
        }
    }

    /**
     * Reads dimensions, builds arrows, detects the layout, creates the four scenes with bind
     * actions and transitions, wires card and background clicks, then reopens locked cards and
     * plays the intro pulse. It has to run before setupNeedles, which reads tabletLayout.
     */
    private void setupScenes()
    {
        final Activity activity = getActivity();
        Resources resources = getResources();
        animationDuration = resources.getInteger(R.integer.animation_duration_medium);
        restingElevation = resources.getDimension(R.dimen.cardview_default_elevation);
        raisedElevation = restingElevation + resources.getDimension(R.dimen.mdtp_material_elevation_16);
        // Both cards start collapsed here; postInitialState later reopens the locked ones.
        this.airportExpanded = false;
        this.pressureExpanded = false;

        windArrow = createRotateIcon();
        // Alpha 138 of 255 draws the wind arrow at about 54 % opacity.
        windArrow.setAlpha(138);
        minArrow = createRotateIcon();
        maxArrow = createRotateIcon();
        trend3hArrow = createRotateIcon();
        trend12hArrow = createRotateIcon();

        // -1 forces the first detail bind after setup to render.
        lastAirportTime = -1;

        tabletLayout = false;
        // Single-pane layouts contain bk_land; when it is missing, the two-pane container is used
        // and tabletLayout is set.
        container = getActivity().findViewById(R.id.bk_land);
        if (container == null)
        {
            tabletLayout = true;
            container = getActivity().findViewById(R.id.bk_land_two_pane);
        }

        airportCard = getActivity().findViewById(R.id.air_card);
        pressureCard = getActivity().findViewById(R.id.fol_card);
        airportSummaryScene = Scene.getSceneForLayout(airportCard, R.layout.scene_air_summary_group, activity);
        airportDetailScene = Scene.getSceneForLayout(airportCard, R.layout.scene_air_detailed_group, activity);
        pressureSummaryScene = Scene.getSceneForLayout(pressureCard, R.layout.scene_sens_summary_group, activity);
        pressureDetailScene = Scene.getSceneForLayout(pressureCard, R.layout.scene_sens_detailed_group, activity);

        // bind enter actions
        airportSummaryScene.setEnterAction(new Runnable()
        {
            @Override
            public void run()
            {
                // Each enter inflates new views, so binding has to happen here; the summary layout
                // has no detail group, so false costs nothing.
                bindAirportCard(airportSummaryScene.getSceneRoot(), false);
            }
        });

        airportDetailScene.setEnterAction(new Runnable()
        {
            @Override
            public void run()
            {
                // Detail buttons are wired before binding, and true forces the detail fields to be
                // filled because the views are new.
                setupAirportDetailScene();
                bindAirportCard(airportDetailScene.getSceneRoot(), true);
            }
        });

        pressureSummaryScene.setEnterAction(new Runnable()
        {
            @Override
            public void run()
            {
                bindPressureCard(pressureSummaryScene.getSceneRoot());
            }
        });

        pressureDetailScene.setEnterAction(new Runnable()
        {
            @Override
            public void run()
            {
                setupSensorDetailScene();
                bindPressureCard(pressureDetailScene.getSceneRoot());
            }
        });

        // set up transition managers
        airportTransitions = createTransitionManager(
                airportSummaryScene, R.transition.card_location_tr, airportDetailScene, R.transition.card_detailed_tr);
        pressureTransitions = createTransitionManager(
                pressureSummaryScene, R.transition.card_sensor_fade_tr, pressureDetailScene, R.transition.card_sensor_detailed_tr);

        // Tapping outside the cards collapses unlocked details, with lock feedback if nothing
        // could collapse.
        container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                collapseDetails(true);
            }
        });
        airportCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Two-pane: each card toggles on its own, and a locked card only spins its own
                // lock icon. Single pane: any lock blocks toggling and spins the locks; otherwise
                // the tapped card toggles and the other collapses, so at most one card is open.
                if (tabletLayout)
                {
                    if (airportDetailLocked)
                    {
                        updateLockIcons(true, false);
                        return;
                    }

                    setExpandedState(!airportExpanded, pressureExpanded);
                }
                else
                {
                    if (airportDetailLocked || sensorDetailLocked)
                    {
                        playIconAnimation();
                    }

                    if (!airportDetailLocked && !sensorDetailLocked)
                    {
                        setExpandedState(!airportExpanded, false);
                    }
                }
            }
        });

        pressureCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same rules as the airport card click, mirrored for the pressure card.
                if (tabletLayout)
                {
                    if (sensorDetailLocked)
                    {
                        updateLockIcons(false, true);
                        return;
                    }

                    setExpandedState(airportExpanded, !pressureExpanded);
                }
                else
                {
                    if (airportDetailLocked || sensorDetailLocked)
                    {
                        playIconAnimation();
                    }

                    if (!airportDetailLocked && !sensorDetailLocked)
                    {
                        setExpandedState(false, !pressureExpanded);
                    }
                }
            }
        });

        // After the listeners exist, locked cards reopen on a later pass of the main loop and the
        // one-time pulse may play.
        postInitialState();
        animateCardsIntro();
    }

    View.OnClickListener noopClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        }
    };

    /**
     * Title and description only; the -1 ids and null listeners leave both buttons hidden.
     */
    private void showWarningMessage(ViewGroup root, int groupId, int titleResId, int descResId)
    {
        showWarning(root, groupId, titleResId, descResId, -1, null, -1, null);
    }

    /**
     * Resolves the string ids; a descResId of -1 means no description is appended to the title.
     */
    private void showWarning(ViewGroup root, int groupId, int titleResId, int descResId,
                   int action1ResId, View.OnClickListener action1Listener,
                   int action2ResId, View.OnClickListener action2Listener)
    {
        String title = getString(titleResId);
        String description = descResId != -1 ? getString(descResId) : null;
        bindWarning(root, groupId, title, description, action1ResId, action1Listener,
                action2ResId, action2Listener);
    }

    private void showWarningWithAction(ViewGroup root, int groupId, int titleResId, int descResId,
                     int actionResId, View.OnClickListener actionListener)
    {
        showWarning(root, groupId, titleResId, descResId, actionResId, actionListener, -1, null);
    }

    /**
     * Title and one action button, with no description.
     */
    private void showWarningTitleWithAction(ViewGroup root, int groupId, int titleResId, int actionResId,
                     View.OnClickListener actionListener)
    {
        showWarning(root, groupId, titleResId, -1, actionResId, actionListener, -1, null);
    }

    /**
     * Host listeners go through callbacks, which stays null when the activity does not implement
     * DetailCallbacks; clicks then do nothing.
     */
    View.OnClickListener pressureInfoClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (callbacks != null)
                callbacks.onInfoRequested();
        }
    };

    View.OnClickListener locationSettingsListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            openLocationSettings();
        }
    };

    /**
     * Service listeners cast the host to MainActivity; when it has no service, the click does
     * nothing.
     */
    View.OnClickListener acknowledgeWarningListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            BarometerService service = ((MainActivity) getActivity()).getBarometerService();
            if (service != null)
                service.dismissWarning(Warning.BAROM_SENSORFAIL_ACK);
        }
    };

    /**
     * Only when the request returns true is the event logged and the battery optimization state
     * checked again.
     */
    View.OnClickListener batteryOptimizationListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (BatteryUtils.requestIgnoreBatteryOptimizations(getActivity()))
            {
                ARLabsApp.getInstance().logEvent(BarometerService.ANALYTICS_CATEGORY, "BATTERY_OPT");
                BarometerApp.getInstance2().checkBatteryOptimizations();
            }
        }
    };

    /**
     * Used by the background location permission warnings of both cards.
     */
    View.OnClickListener backgroundRetryListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (callbacks != null)
                callbacks.onRetryRequested();
        }
    };

    View.OnClickListener permissionSettingsListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (callbacks != null)
                callbacks.onPermissionRequest();
        }
    };

    /**
     * Used for the barometer card's network failure warning.
     */
    View.OnClickListener networkRetryListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            BarometerService service = ((MainActivity) getActivity()).getBarometerService();
            if (service != null)
                service.forceUpdate();
        }
    };

    /**
     * Used for the "locate failed" warnings of both cards.
     */
    View.OnClickListener cannotLocateRetryListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            BarometerService service = ((MainActivity) getActivity()).getBarometerService();
            if (service != null)
                service.forceLocationNameUpdate();
        }
    };

    /**
     * Used for the airport card's network failure warning.
     */
    View.OnClickListener gpsRetryListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            BarometerService service = ((MainActivity) getActivity()).getBarometerService();
            if (service != null)
                service.forceAirportUpdate();
        }
    };

    View.OnClickListener networkSettingsListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            NetworkUtils.showNetworkError(getActivity(), R.string.ivar_network_checker_title,
                    R.string.ivar_network_checker_desc_demo, R.string.ivar_network_checker_skip);
        }
    };

    private void openLocationSettings()
    {
        // This string is the platform action for the location source settings screen.
        BatteryUtils.startActivityAction(getActivity(), "android.settings.LOCATION_SOURCE_SETTINGS");
    }

    /**
     * NaN shows the static hold icon. Otherwise value / |range| is clamped to [-1, 1] and mapped
     * to a rotation around 270 degrees, linearly when range is positive and by the signed square
     * otherwise, so small trends turn the arrow less. Example: value 1.5 with range 3 gives 0.5,
     * hence 245 degrees (level 6805) linearly or 257.5 (level 7152) squared.
     */
    private void setTrendArrow(ImageView imageView, RotateDrawable drawable, float value)
    {
        if (Float.isNaN(value))
        {
            imageView.setImageResource(R.drawable.ic_meter_tr_hold_24dp);
            return;
        }

        float range = Settings.getInstance().getTrendNormalization();
        boolean linear = range > 0;

        float val = Math.max(Math.min(value / Math.abs(range), 1), -1);

        float rotation = linear ? 270 - val * 50 : 270 - 50 * val * val * Math.signum(val);
        // Degrees become a RotateDrawable level over 0 to 10000.
        int ret = (int) (rotation * 10000.0f / 360.0f);

        imageView.setImageDrawable(drawable);
        drawable.setLevel(ret);
    }

    /**
     * Pushes the pressure unit to each existing needle's mode icon only when it differs from the
     * cached value; onResume resets the cache to force this.
     */
    private void updateNeedleMode()
    {
        int pressureMode = Settings.getInstance().getPressureUnit();
        if (lastSettingsMode != pressureMode)
        {
            lastSettingsMode = pressureMode;

            if (phoneNeedle != null)
            {
                phoneNeedle.updateModeIcon(pressureMode);
            }

            if (sensorNeedle != null)
            {
                sensorNeedle.updateModeIcon(lastSettingsMode);
            }

            if (airportNeedle != null)
            {
                airportNeedle.updateModeIcon(lastSettingsMode);
            }
        }
    }

    /**
     * The fragment view must be focusable and focused to receive key events. Back collapses
     * unlocked cards without lock feedback and is consumed only if something collapsed, so
     * otherwise normal back handling runs.
     */
    private void setupBackKey()
    {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if(keyCode == KeyEvent.KEYCODE_BACK)
                {
                    return collapseDetails(false);
                }

                return false;
            }
        });
    }

    /**
     * Wires the airport detail views after each inflation: info dialog button, lock toggle and the
     * 12-hour and 3-hour labels. Both buttons get a touch area of the touch_size dimension.
     */
    private void setupAirportDetailScene()
    {
        ViewGroup root = airportDetailScene.getSceneRoot();

        View infoButton = root.findViewById(R.id.info_button);
        int touchSize = getResources().getDimensionPixelSize(R.dimen.touch_size);
        ViewUtil.expandTouchArea(infoButton, new Size(touchSize, touchSize));
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialogFragment
                        .newInstanceWithIds(R.string.info_airport_details_title,
                                R.drawable.ic_info_blue_24, R.string.info_airport_details)
                        .show(getParentFragmentManager(), "info_dialog");
            }
        });

        airportLockIcon = root.findViewById(R.id.lock_button);
        ViewUtil.expandTouchArea(airportLockIcon, new Size(touchSize, touchSize));
        if (airportDetailLocked)
            airportLockIcon.setImageResource(R.drawable.ic_lock_24);
        airportLockIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The lock state is saved in the activity's private preferences and read back in
                // onViewCreated.
                airportDetailLocked = !airportDetailLocked;
                SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                preferences.edit().putBoolean("mAirportDetailLocked", airportDetailLocked).apply();

                // start transition animation
                Drawable drawable = airportLockIcon.getDrawable();
                // Stops a still-running icon animation, such as the shared spin, before a new one
                // is set.
                if (drawable != null && drawable instanceof Animatable)
                {
                    Animatable animatable = (Animatable) drawable;
                    animatable.stop();
                }

                // Plays the lock or unlock animation, then swaps in the matching static icon when
                // it ends.
                int icon = airportDetailLocked ? R.drawable.avd_lock : R.drawable.avd_lock_open;
                AnimatedVectorDrawableCompat animator =
                        AnimatedVectorDrawableCompat.create(getActivity(), icon);

                airportLockIcon.setImageDrawable(animator);
                animator.start();

                animator.registerAnimationCallback(new Animatable2Compat.AnimationCallback()
                {
                    @Override
                    public void onAnimationEnd(Drawable drawable)
                    {
                        super.onAnimationEnd(drawable);

                        // animation end
                        airportLockIcon.setImageResource(airportDetailLocked ? R.drawable.ic_lock_24 : R.drawable.ic_lock_open_24);
                        // Unlocking collapses the airport card 100 ms after the animation and
                        // keeps the pressure card's state; locking leaves the card open.
                        if (!airportDetailLocked)
                        {
                            getView().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    setExpandedState(false, pressureExpanded);
                                }
                            }, 100);
                        }
                    }
                });
            }
        });

        setLabel(root.findViewById(R.id.next_12h), 12);
        setLabel(root.findViewById(R.id.next_3h), 3);
    }

    /**
     * Same as the airport detail setup, with the sensor card's ids and the "mSensorDetailLocked"
     * preference key.
     */
    private void setupSensorDetailScene()
    {
        ViewGroup root = pressureDetailScene.getSceneRoot();

        View infoButton = root.findViewById(R.id.sens_info_button);
        int touchSize = getResources().getDimensionPixelSize(R.dimen.touch_size);
        ViewUtil.expandTouchArea(infoButton, new Size(touchSize, touchSize));
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialogFragment
                        .newInstanceWithIds(R.string.info_sensor_details_title,
                                R.drawable.ic_info_blue_24, R.string.info_sensor_details)
                        .show(getParentFragmentManager(), "info_dialog");
            }
        });

        sensorLockIcon = root.findViewById(R.id.sens_lock_button);
        ViewUtil.expandTouchArea(sensorLockIcon, new Size(touchSize, touchSize));
        if (sensorDetailLocked)
            sensorLockIcon.setImageResource(R.drawable.ic_lock_24);
        sensorLockIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sensorDetailLocked = !sensorDetailLocked;
                SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                preferences.edit().putBoolean("mSensorDetailLocked", sensorDetailLocked).apply();

                // start transition animation
                Drawable drawable = sensorLockIcon.getDrawable();
                if (drawable != null && drawable instanceof Animatable)
                {
                    Animatable animatable = (Animatable) drawable;
                    animatable.stop();
                }

                int icon = sensorDetailLocked ? R.drawable.avd_lock : R.drawable.avd_lock_open;
                AnimatedVectorDrawableCompat animator =
                        AnimatedVectorDrawableCompat.create(getActivity(), icon);

                sensorLockIcon.setImageDrawable(animator);
                animator.start();

                animator.registerAnimationCallback(new Animatable2Compat.AnimationCallback()
                {
                    @Override
                    public void onAnimationEnd(Drawable drawable)
                    {
                        super.onAnimationEnd(drawable);

                        // animation end
                        sensorLockIcon.setImageResource(sensorDetailLocked ? R.drawable.ic_lock_24 : R.drawable.ic_lock_open_24);
                        // Unlocking collapses only the pressure card, keeping the airport card's
                        // state.
                        if (!sensorDetailLocked)
                        {
                            getView().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    setExpandedState(airportExpanded, false);
                                }
                            }, 100);
                        }
                    }
                });
            }
        });

        setLabel(root.findViewById(R.id.sens_next_12h), 12);
        setLabel(root.findViewById(R.id.sens_next_3h), 3);
    }

    /**
     * Fills the spinner with named airports and selects the current one; a root without the
     * spinner is left unchanged. The adapter is created once, then cleared and refilled on later
     * calls.
     */
    private void showAirportSpinner(ViewGroup root, int spinnerId)
    {
        Spinner locationSpinner = root.findViewById(spinnerId);
        if (locationSpinner != null)
        {
            AirportCollection collection = Status.getInstance().getAirportCollection();
            if (airportAdapter == null)
            {
                airportAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item_text_10dp, collection.getNamedAirports());
                airportAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            }
            else
            {
                airportAdapter.clear();
                airportAdapter.addAll(collection.getNamedAirports());
                airportAdapter.notifyDataSetChanged();
            }

            locationSpinner.setAdapter(airportAdapter);
            locationSpinner.setVisibility(View.VISIBLE);

            // getPosition looks the current airport up in the adapter's list, and the selection is
            // set without animation.
            int pos = airportAdapter.getPosition(collection.mCurrentAirportData);
            locationSpinner.setSelection(pos, false);

            // A pick is forwarded to the service, which selects that airport; nothing happens
            // while the service is unavailable.
            locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    Spinner spinner = (Spinner) parent;
                    AirportCollection.AirportWeatherData info =
                            (AirportCollection.AirportWeatherData) spinner.getAdapter().getItem(position);

                    BarometerService service = ((MainActivity) getActivity()).getBarometerService();
                    if (service != null)
                        service.selectAirport(info);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
        }
    }

    /**
     * Detaches and hides the spinner and empties the shared adapter.
     */
    private void hideAirportSpinner(ViewGroup root, int spinnerId)
    {
        Spinner locationSpinner = root.findViewById(spinnerId);
        if (locationSpinner != null)
        {
            locationSpinner.setAdapter(null);
            locationSpinner.setVisibility(View.GONE);

            if (airportAdapter != null)
                airportAdapter.clear();
        }
    }

    /**
     * Refreshes from Status only while the fragment is resumed.
     */
    @Override
    public void onBecomeVisible()
    {
        if (!isResumed())
            return;
        updateFromStatus();
    }

    /**
     * Leaving the page collapses unlocked details without lock feedback.
     */
    @Override
    public void onBecomeHidden()
    {
        collapseDetails(false);
    }

    @Override
    public void onDetachHook()
    {
    }

    /**
     * callbacks is set only when the host context implements DetailCallbacks.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof DetailCallbacks)
            callbacks = (DetailCallbacks) context;
    }

    /**
     * The refresh runnable calls scheduleRefresh, which re-posts it, forming a 30-second loop on
     * the main looper that onPause removes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        handler = new Handler(Looper.getMainLooper());
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                scheduleRefresh();
            }
        };
    }

    /**
     * Without a container no view is created, so onViewCreated and the setup it performs do not
     * run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (container == null)
            return null;

        return inflater.inflate(R.layout.frame_airportpressure, container, false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // callbacks comes from the context given to onAttach; it is cleared here when that context
        // was an Activity.
        if (callbacks instanceof Activity)
        {
            callbacks = null;
        }
    }

    /**
     * Collapses unlocked cards, stops the refresh loop and unregisters the forwarders;
     * unregisterListener with a listener drops every sensor registered to it, so each sensor has
     * its own forwarder.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        collapseDetails(false);

        handler.removeCallbacksAndMessages(null);

        if (linearAccelSensor != null)
            sensorManager.unregisterListener(accelListener);
        if (gyroSensor != null)
            sensorManager.unregisterListener(gyroListener);
    }

    /**
     * Clears sensor timestamps before re-registering at game rate, then forces a mode-icon update
     * and a full refresh from Status.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (phoneNeedle != null)
            phoneNeedle.resetSensorTimes();
        if (sensorNeedle != null)
            sensorNeedle.resetSensorTimes();
        if (airportNeedle != null)
            airportNeedle.resetSensorTimes();

        if (linearAccelSensor != null)
            sensorManager.registerListener(accelListener, linearAccelSensor, SensorManager.SENSOR_DELAY_GAME);
        if (gyroSensor != null)
            sensorManager.registerListener(gyroListener, gyroSensor, SensorManager.SENSOR_DELAY_GAME);

        lastSettingsMode = -1; // force update
        updateFromStatus();
    }

    /**
     * Rebinds both cards and keeps a single refresh pending 30,000 ms ahead, because removing
     * first drops any earlier one. Needles and gauges are not touched here; they change only in
     * updateFromStatus.
     */
    private void scheduleRefresh()
    {
        if (getActivity() == null || !isResumed())
            return;

        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(refreshRunnable, 30 * 1000);

        updateAirportCard();
        updatePressureCard();
    }

    /**
     * Prefixes match those given to restoreState in setupNeedles: "" for the phone needle, "SENS_"
     * and "AIRP_" for the two-pane ones.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (phoneNeedle != null)
            phoneNeedle.saveState("", outState);

        if (sensorNeedle != null)
            sensorNeedle.saveState("SENS_", outState);

        if (airportNeedle != null)
            airportNeedle.saveState("AIRP_", outState);
    }

    /**
     * Sends each motion event to every needle that exists; needles not in the current layout are
     * null and skipped.
     */
    private class SensorForwarder implements SensorEventListener
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            if (phoneNeedle != null)
                phoneNeedle.onSensorEvent(event);

            if (sensorNeedle != null)
                sensorNeedle.onSensorEvent(event);

            if (airportNeedle != null)
                airportNeedle.onSensorEvent(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    }

    private SensorForwarder accelListener = new SensorForwarder();

    private SensorForwarder gyroListener = new SensorForwarder();

    /**
     * Order matters: lock flags are read before setupScenes posts the initial expansion,
     * setupScenes sets tabletLayout before setupNeedles chooses needles, and updateNeedleMode then
     * sets icons on the new needles.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        airportDetailLocked = preferences.getBoolean("mAirportDetailLocked", false);
        sensorDetailLocked = preferences.getBoolean("mSensorDetailLocked", false);

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // The linear acceleration sensor is requested, though Needle also handles plain
        // accelerometer events.
        linearAccelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        addMenu();
        setupScenes();
        setupNeedles(savedInstanceState);
        updateNeedleMode();
        setupBackKey();
    }

    /**
     * The menu follows the view lifecycle and is present while RESUMED; item selections return
     * false, so this provider handles none of them.
     */
    private void addMenu()
    {
        MenuProvider menuProvider = new MenuProvider()
        {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater)
            {
                menuInflater.inflate(R.menu.main, menu);
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem)
            {
                return false;
            }
        };

        MenuHost menuHost = requireActivity();
        menuHost.addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Two-pane layouts get separate sensor and airport needles and non-animated gauges; single
     * pane gets one needle and a gauge animated per the weather animation setting. Saved needle
     * state is restored by prefix, and gauges are made only when their arrow view exists.
     */
    private void setupNeedles(Bundle savedInstanceState)
    {
        Activity activity = getActivity();

        if (tabletLayout)
        {
            ViewGroup root = activity.findViewById(R.id.sens_card_container);
            sensorNeedle = new Needle(root);
            if (savedInstanceState != null)
                sensorNeedle.restoreState("SENS_", savedInstanceState);

            root = activity.findViewById(R.id.air_card_container);
            airportNeedle = new Needle(root);
            if (savedInstanceState != null)
                airportNeedle.restoreState("AIRP_", savedInstanceState);

            ImageView arrow = activity.findViewById(R.id.sens3htrend);
            if (arrow != null)
                sensorGauge = new TrendGauge(arrow, false);

            arrow = activity.findViewById(R.id.air_trend_gauge);
            if (arrow != null)
                airportGauge = new TrendGauge(arrow, false);
        }
        else
        {
            ViewGroup root = activity.findViewById(R.id.phone_card_container);
            phoneNeedle = new Needle(root);
            if (savedInstanceState != null)
                phoneNeedle.restoreState("", savedInstanceState);

            ImageView arrow = activity.findViewById(R.id.sens2htrend);
            if (arrow != null)
                phoneGauge = new TrendGauge(arrow,
                        Settings.getInstance().isWeatherAnimated());
        }
    }

    /**
     * Shows the hour count formatted by formatHours.
     */
    private void setLabel(TextView view, int hours)
    {
        String date = UnitSettings.Formatters.formatHours(hours);
        view.setText(date);
    }

    /**
     * Keeps the last text in the view's tag and skips identical text. The tag is shared with
     * setPressureText, so switching between the placeholder and a pressure always updates.
     */
    private void setTagText(TextView view, String text)
    {
        String old = (String) view.getTag();

        if (old != null && text.equals(old))
            return;

        view.setTag(text);
        view.setText(text);
    }

    /**
     * Formats the pressure, wraps old readings in parentheses and draws the part from the first
     * space to the end at 80 %. Example: a string of length 9 with its space at 6 shrinks 6 to 9;
     * when old it becomes length 11 and shrinks 7 to 10, so the closing parenthesis stays full
     * size.
     */
    private void setPressureText(TextView view, float value, boolean old)
    {
        String s = UnitSettings.Formatters.formatPressure(value);
        int smallTextStart = s.indexOf(" ");
        int smallTextEnd = s.length();

        if (old)
        {
            s = "(" + s + ")";
            smallTextStart = smallTextStart + 1;
            smallTextEnd = smallTextEnd + 1;
        }

        String oldText = (String) view.getTag();

        if (oldText != null && s.equals(oldText))
            return;

        // The cached text excludes the two trailing spaces added below.
        view.setTag(s); // set tag

        // The two trailing spaces lie after the span and stay full size.
        SpannableString resultString = new SpannableString(s + "  ");
        resultString.setSpan(new RelativeSizeSpan(0.8f), smallTextStart, smallTextEnd, 0);
        view.setText(resultString);
    }

    /**
     * Missing ids are ignored, and setText is called only when the new string does not equal the
     * view's current text.
     */
    private void setTextIfChanged(ViewGroup root, int viewId, String text)
    {
        TextView view = root.findViewById(viewId);
        if (view != null && !text.equals(view.getText()))
            view.setText(text);
    }

    private void setViewText(TextView view, String text)
    {
        if (view != null && !text.equals(view.getText()))
            view.setText(text);
    }

    /**
     * Goodness to icon level: Invalid 0, Inaccurate 1, Approximated 2, Accurate 3.
     */
    private void setGoodnessLevel(ImageView imageView, Status.Goodness goodness)
    {
        int level = 0;
        switch (goodness)
        {
            case Invalid: level = 0; break;
            case Inaccurate: level = 1; break;
            case Approximated: level = 2; break;
            case Accurate: level = 3; break;
        }

        imageView.setImageLevel(level);
    }

    /**
     * A missing child is ignored, so one call serves scene layouts that lack some views.
     */
    private void setChildVisibility(ViewGroup root, int childId, int visibility)
    {
        View child = root.findViewById(childId);
        if (child != null)
            child.setVisibility(visibility);
    }

    /**
     * Shows a warning slot: title, separator and optional description go into one text, and each
     * button is shown only with a non-null listener and an id other than -1. Hidden buttons get
     * null text.
     */
    private void bindWarning(@NonNull ViewGroup root,
                            int warningId  , String title, String description,
                            int btn1id, View.OnClickListener btn1Listener,
                            int btn2id, View.OnClickListener btn2Listener)
    {
        View warningGroup = root.findViewById(warningId);
        if (warningGroup != null)
        {
            warningGroup.setVisibility(View.VISIBLE);

            // set title with description
            if (description != null)
            {
                title = title + getString(R.string.ivar_separator) + description;
            }

            // set title
            TextView warningText = warningGroup.findViewById(R.id.warning_text);
            if (warningText != null)
            {
                warningText.setVisibility(View.VISIBLE);
                warningText.setText(title);
            }

            // configure btn1
            TextView actionText = warningGroup.findViewById(R.id.action_text);
            if (actionText != null)
            {
                if (btn1Listener != null && btn1id != -1)
                {
                    actionText.setText(getString(btn1id));
                    actionText.setOnClickListener(btn1Listener);
                    actionText.setVisibility(View.VISIBLE);
                }
                else
                {
                    actionText.setText(null);
                    actionText.setVisibility(View.GONE);
                }
            }

            // configure btn2
            TextView actionText2 = warningGroup.findViewById(R.id.action2_text);
            if (actionText2 != null)
            {
                if (btn2Listener != null && btn2id != -1)
                {
                    actionText2.setText(getString(btn2id));
                    actionText2.setOnClickListener(btn2Listener);
                    actionText2.setVisibility(View.VISIBLE);
                }
                else
                {
                    actionText2.setText(null);
                    actionText2.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Hides the slot with its text and buttons; their text and listeners are left in place.
     */
    private void hideWarning(@NonNull ViewGroup root, int warningId)
    {
        ViewGroup warningGroup = root.findViewById(warningId);
        if (warningGroup != null)
        {
            warningGroup.setVisibility(View.GONE);

            // hide title
            TextView warningText = warningGroup.findViewById(R.id.warning_text);
            if (warningText != null)
            {
                warningText.setVisibility(View.GONE);
            }

            // hide button 1
            TextView actionText = warningGroup.findViewById(R.id.action_text);
            if (actionText != null)
            {
                actionText.setVisibility(View.GONE);
            }

            // hide button 2
            TextView actionText2 = warningGroup.findViewById(R.id.action2_text);
            if (actionText2 != null)
            {
                actionText2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before API 30 (R) the app's "allow all the time" string is used; from API 30 the package
     * manager supplies the system's label for the background location option. The label is
     * formatted into ivar_info_locatefailedperm, and the airport badge is added when hasAirport is
     * true.
     */
    private String buildLocationPermissionText(boolean hasAirport)
    {
        CharSequence permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                ? getString(R.string.ivar_allow_all_the_time)
                : getActivity().getPackageManager().getBackgroundPermissionOptionLabel();

        String description = String.format(getString(R.string.ivar_info_locatefailedperm), permission);
        if (hasAirport)
            return description + getString(R.string.ivar_info_from_airport_badge);

        return description;
    }

    /**
     * Sensor-inactive description, followed by the airport badge when fromAirport is true.
     */
    private String buildBackgroundPermissionText(boolean fromAirport)
    {
        String description = getString(R.string.ivar_sensor_inactive_desc);
        if (fromAirport)
            return description + getString(R.string.ivar_info_from_airport_badge);

        return description;
    }

    /**
     * Implemented by the host activity to handle permission, retry and info requests raised by the
     * warning buttons and the pressure text.
     */
    public interface DetailCallbacks
    {
        void onPermissionRequest();
        void onRetryRequested();
        void onInfoRequested();
    }
}
