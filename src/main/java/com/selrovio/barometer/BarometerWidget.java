/*
 * Renders the barometer home-screen widget by building a RemoteViews tree for each widget id and
 * handing it to AppWidgetManager. The system update callbacks, resize option changes and the
 * custom APPWIDGET_UPDATE broadcast all end in updateWidget. updateWidget reads the widget's size
 * options into a WidgetLayout. If the service is idle it shows the stopped view; otherwise it
 * fills the airport block, the sensor block and the optional trial banner. Both block methods read
 * the same layout flags to choose compact or full text and icons, and both pass their trend value
 * to updateNeedle. The data comes from the Settings, Status and PressureStats singletons.
 */
package com.selrovio.barometer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.selrovio.barometer.UnitSettings.Formatters;
import com.selrovio.barometer.receivers.BridgeJobService;

import java.util.AbstractCollection;

/**
 * Barometer widget
 */
public class BarometerWidget extends AppWidgetProvider {
    private static String logTag = "BarometerWidget";

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A resize changes the min width and max height that updateWidget reads, so the whole view
        // is rebuilt to choose narrow, tiny and the weight sum again.
        updateWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Per-widget cleanup is handed to the configuration activity, with one call for each
            // deleted id.
            BarometerWidgetConfigureActivity.releaseWidget(context, appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance is placed. It requests a background job run, then records
        // the current time as the last stop time, which the trial banner in updateWidget uses as
        // the start of its fade-in.
        BridgeJobService.schedule("intent_widgetrequest");
        Settings.getInstance().saveLastStopTime();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The custom action, which the configuration activity sends when it finishes, refreshes
        // every placed instance. All other actions go to the superclass, which dispatches them to
        // onUpdate, onDeleted and the other callbacks.
        if ("com.selrovio.barometer.APPWIDGET_UPDATE".equals(intent.getAction())) {
            if (Settings.getSavedLogLevel().isMediumOrAbove()) {
                Log.d(logTag, "handle Intent INTENT_ACTION_WIDGET_UPDATE");
            }
            updateAllWidgets(context);
        }
        else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Rebuilds one widget from scratch and pushes it with updateAppWidget at the end. Nothing is
     * kept between calls, so each call has to set every visibility and click target the layout
     * relies on.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (Settings.getSavedLogLevel().isMediumOrAbove()) {
            Log.d(logTag, "updateAppWidget ID " + Integer.toString(appWidgetId));
        }
        Settings settings = Settings.getInstance();

        // Construct the RemoteViews object
        RemoteViews mainView = new RemoteViews(context.getPackageName(), R.layout.barometer_appwidget);

        // The main widget view
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.setComponent(new ComponentName(context, MainActivity.class));
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 with FLAG_UPDATE_CURRENT lets all instances share one launcher
        // PendingIntent, and FLAG_IMMUTABLE keeps the host from altering it.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                0,
                mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        WidgetLayout layout = new WidgetLayout();

        // Tapping anywhere on the widget opens the main activity. The settings button, stopped
        // view and promo banner set their own targets on child views further down.
        mainView.setOnClickPendingIntent(R.id.widget_layout, resultPendingIntent);

        // Settings button
        {
            // Intent to Activity
            Intent settingsIntent = new Intent(context.getApplicationContext(), BarometerWidgetConfigureActivity.class);
            settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            settingsIntent.putExtra("settings", true);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The widget id as request code gives each widget its own PendingIntent and extras.
            PendingIntent settingsPendingIntent = PendingIntent.getActivity(
                    context.getApplicationContext(),
                    appWidgetId,
                    settingsIntent,
                    PendingIntent.FLAG_IMMUTABLE
            );
            mainView.setOnClickPendingIntent(R.id.widget_settings, settingsPendingIntent);
        }

        // Read the widget size and decide which blocks are shown
        {
            // Sizes come from the host's option bundle, in dp, and a missing key reads as 0.
            Bundle opts = appWidgetManager.getAppWidgetOptions(appWidgetId);
            layout.minWidth = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            layout.maxHeight = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

            layout.showMainBlock = settings.isWidgetAirportEnabled();
            layout.showPressureBlock = settings.isWidgetSensorEnabled() && Status.getInstance().hasBarometer();

            // narrow compares the width against one resource threshold. tiny needs room for
            // widget_min_height per visible block, so the height threshold doubles when both
            // blocks are shown. numBlocks stays 1 when only one block or no block is enabled.
            layout.narrow = layout.minWidth < context.getResources().getInteger(R.integer.widget_half_width_min);
            int numBlocks = 1;
            if (layout.showMainBlock && layout.showPressureBlock) {
                numBlocks = 2;
            }
            layout.tiny = layout.maxHeight < context.getResources().getInteger(R.integer.widget_min_height) * numBlocks;

            int recLayoutHeight = context.getResources().getInteger(R.integer.widget_min_stretch_step);
            // When the height exceeds one stretch step per block, the weight sum becomes maxHeight
            // divided by the step, for example 2.5 for a height of 2.5 steps, so the block weights
            // claim only that share of the space. Otherwise it is -1, which makes LinearLayout add
            // up its children's weights instead.
            if (layout.maxHeight > recLayoutHeight * numBlocks) {
                mainView.setFloat(R.id.blocks_layout, "setWeightSum", layout.maxHeight / (float) recLayoutHeight);
            }
            else {
                mainView.setFloat(R.id.blocks_layout, "setWeightSum", -1);
            }

            // An idle service has no fresh data. Both data blocks, the settings button and the
            // promo are hidden, and the stopped view is shown instead; it also opens the main
            // activity when tapped.
            if (BarometerService.getServiceStatus(context).mode == BarometerService.Mode.Idle) {
                // View for service is not running
                mainView.setViewVisibility(R.id.stopped_layout, View.VISIBLE);
                mainView.setViewVisibility(R.id.main_block_layout, View.GONE);
                mainView.setViewVisibility(R.id.pressure_block_layout, View.GONE);
                mainView.setViewVisibility(R.id.widget_settings, View.INVISIBLE);
                mainView.setViewVisibility(R.id.promo_layout, View.GONE);
                mainView.setOnClickPendingIntent(R.id.stopped_layout, resultPendingIntent);
            }
            else {
                // The trial banner shows only when the widget needs Pro and the user level is
                // neither Pro nor licensed. While the banner shows, the settings button is hidden.
                boolean showTrial = settings.isWidgetNeedsPro() && !settings.getUserLevel().isProOrLicensed();
                mainView.setViewVisibility(R.id.stopped_layout, View.INVISIBLE);
                mainView.setViewVisibility(R.id.widget_settings, (showTrial ? View.INVISIBLE : View.VISIBLE));

                updateMainBlock(context, mainView, layout);
                updatePressureBlock(context, mainView, layout);

                // Trial message
                mainView.setViewVisibility(R.id.promo_layout, (showTrial ? View.VISIBLE : View.GONE));
                if (showTrial) {
                    // The promo background gets more opaque as time passes since the last stop
                    long timeSince = System.currentTimeMillis() - settings.getLastStopTime();
                    // Alpha starts at 128 at the last stop time and rises by 112 per 21,600,000
                    // ms, clamped to 128..240. A gap of 0 ms gives 128, 10,800,000 ms gives 184,
                    // and 21,600,000 ms or more gives 240; a negative gap also gives 128.
                    int alpha = (int) Math.max(Math.min(240, timeSince * 112 / 21600000 + 128), 128);
                    // Keeps the RGB of light_red_semi and replaces its alpha byte with the
                    // computed one.
                    int arhb = (alpha << 24) | (ContextCompat.getColor(context, R.color.light_red_semi) & 0xFFFFFF);
                    mainView.setInt(R.id.promo_layout, "setBackgroundColor", arhb);

                    // Intent to Activity
                    Intent trialIntent = new Intent(context, MainActivity.class);
                    trialIntent.putExtra(MainActivity.EXTRA_START_ACTION, 2);
                    // This intent has no action or category, unlike mainIntent, so request code 0
                    // still yields a separate PendingIntent, which carries start action 2.
                    mainView.setOnClickPendingIntent(R.id.promo_layout, PendingIntent.getActivity(context, 0, trialIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                    // Change caption
                    mainView.setTextViewText(R.id.promo_text_view, context.getResources().getString(R.string.activity_main_trial_button));
                }
            }
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, mainView);
    }

    /**
     * Fills the airport block from the latest airport weather in Status. A reading younger than
     * 86,400,000 ms is shown as pressure plus time, with the quality icon at Accurate. A missing
     * or older reading shows "-" with the Invalid level.
     */
    private static void updateMainBlock(Context context, RemoteViews views, WidgetLayout layout) {
        Status status = Status.getInstance();
        Settings.getInstance();

        if (layout.showMainBlock) {
            views.setViewVisibility(R.id.main_block_layout, View.VISIBLE);

            AirportCollection.AirportWeatherData wxData = status.getAirportWeatherData();
            WeatherData lastMeasure = wxData != null ? wxData.getLatestWeather() : null;

            Status.Goodness goodness = Status.Goodness.Invalid;
            if (lastMeasure != null) {
                long timeSince = System.currentTimeMillis() - lastMeasure.mMeasureTime;
                if (timeSince < 86400000L) {
                    String timeStr = Formatters.formatTimeOfDay(lastMeasure.mMeasureTime);
                    goodness = Status.Goodness.Accurate;
                    String pressureStr = Formatters.formatPressure(lastMeasure.getSelectedPressure());
                    String extra = "";
                    // Only a widget that is neither tiny nor narrow gets a second line with the
                    // airport's full name; compact sizes show just the time.
                    if (!layout.tiny && !layout.narrow) {
                        if (wxData != null) {
                            extra = timeStr + "\n" + wxData.mAirport.mFullname;
                        }
                    }
                    else {
                        extra = timeStr;
                    }
                    // The pressure format always puts a space before the unit. The span from that
                    // space to the end shrinks the unit and the extra lines to 75% while the
                    // number keeps full size; for "1013.2 U\n14:05", everything from " U" onward
                    // shrinks.
                    int prop = pressureStr.indexOf(" ");
                    SpannableString pressure = new SpannableString(pressureStr + "\n" + extra);
                    pressure.setSpan(new RelativeSizeSpan((float) 0.75), prop, pressure.length(), 0);
                    views.setTextViewText(R.id.main_pressure_view, pressure);
                }
                else {
                    views.setTextViewText(R.id.main_pressure_view, "-");
                }
            }
            else {
                views.setTextViewText(R.id.main_pressure_view, "-");
            }

            // Exactly one of the two quality icons is visible: the large one only in the full-size
            // layout, the small one when narrow or tiny. Both receive the same 0..3 level.
            if (!layout.narrow && !layout.tiny) {
                views.setViewVisibility(R.id.main_quality_view_small, View.GONE);
                views.setViewVisibility(R.id.main_quality_view, View.VISIBLE);
                views.setInt(R.id.main_quality_view, "setImageLevel", goodnessToLevel(goodness));
            }
            else {
                views.setViewVisibility(R.id.main_quality_view_small, View.VISIBLE);
                views.setViewVisibility(R.id.main_quality_view, View.GONE);
                views.setInt(R.id.main_quality_view_small, "setImageLevel", goodnessToLevel(goodness));
            }

            boolean shouldWarn = false;
            AbstractCollection<Status.Warning> airportWarnings = Status.Warning.getAirportWarnings();
            // Narrows the airport warning set to the warnings active in Status. A narrow widget
            // never shows the warning icon, even when warnings match.
            airportWarnings.retainAll(status.mWarnings);
            if (!airportWarnings.isEmpty() && !layout.narrow) {
                shouldWarn = true;
            }
            int rightRes = 0;
            if (shouldWarn) {
                AbstractCollection<Status.Warning> criticalWarnings = Status.Warning.getCriticalWarnings();
                criticalWarnings.retainAll(airportWarnings);
                // The icon is red if any matched warning is also critical, and black otherwise.
                // rightRes 0 clears the end drawable when there is nothing to show.
                rightRes = !criticalWarnings.isEmpty() ? R.drawable.ic_warning_red_18dp : R.drawable.ic_warning_black_18dp;
            }
            views.setTextViewCompoundDrawablesRelative(R.id.main_pressure_view, 0, 0, rightRes, 0);

            // With no airport data the trend is NaN, which hides the needle.
            updateNeedle(context, views, R.id.main_needle, wxData != null ? wxData.m_3hTrend : Float.NaN);
        }
        else {
            views.setViewVisibility(R.id.main_block_layout, View.GONE);
        }
    }

    /**
     * Maps quality to image levels 0 to 3 for both quality icons; a constant not listed here falls
     * back to 0.
     */
    private static int goodnessToLevel(Status.Goodness g) {
        switch (g) {
            case Invalid:
                return 0;
            case Inaccurate:
                return 1;
            case Approximated:
                return 2;
            case Accurate:
                return 3;
        }
        return 0;
    }

    /**
     * Works like updateMainBlock but for the device sensor. Text is shown only while
     * mPressureGoodness is not Invalid and the reading is under 86,400,000 ms old, and the time is
     * the only extra line. The quality icon always shows mPressureGoodness itself.
     */
    private static void updatePressureBlock(Context context, RemoteViews views, WidgetLayout layout) {
        Status status = Status.getInstance();
        Settings.getInstance();

        if (layout.showPressureBlock) {
            views.setViewVisibility(R.id.pressure_block_layout, View.VISIBLE);

            Status.Goodness goodness = Status.Goodness.Invalid;
            if (status.mPressureGoodness != Status.Goodness.Invalid) {
                long timeSince = System.currentTimeMillis() - status.mPressureTime;
                if (timeSince < 86400000L) {
                    String timeStr = Formatters.formatTimeOfDay(status.mPressureTime);
                    String pressureStr = Formatters.formatPressure(status.getBestPressure());

                    int prop = pressureStr.indexOf(" ");
                    SpannableString pressure = new SpannableString(pressureStr + "\n" + timeStr);
                    pressure.setSpan(new RelativeSizeSpan((float) 0.75), prop, pressure.length(), 0);
                    views.setTextViewText(R.id.sensor_pressure_view, pressure);
                }
                else {
                    views.setTextViewText(R.id.sensor_pressure_view, "-");
                }
            }
            else {
                views.setTextViewText(R.id.sensor_pressure_view, "-");
            }

            if (!layout.narrow && !layout.tiny) {
                views.setViewVisibility(R.id.sensor_quality_view_small, View.GONE);
                views.setViewVisibility(R.id.sensor_quality_view, View.VISIBLE);
                views.setInt(R.id.sensor_quality_view, "setImageLevel", goodnessToLevel(status.mPressureGoodness));
            }
            else {
                views.setViewVisibility(R.id.sensor_quality_view_small, View.VISIBLE);
                views.setViewVisibility(R.id.sensor_quality_view, View.GONE);
                views.setInt(R.id.sensor_quality_view_small, "setImageLevel", goodnessToLevel(status.mPressureGoodness));
            }

            boolean shouldWarn = false;
            AbstractCollection<Status.Warning> baroWarnings = Status.Warning.getBarometricWarnings();
            baroWarnings.retainAll(status.mWarnings);
            // Barometric warnings follow the same rules as the airport block: intersect with
            // active warnings, hide when narrow, and turn red when a critical warning is present.
            if (!baroWarnings.isEmpty() && !layout.narrow) {
                shouldWarn = true;
            }

            int rightRes = 0;
            if (shouldWarn) {
                AbstractCollection<Status.Warning> criticalWarnings = Status.Warning.getCriticalWarnings();
                criticalWarnings.retainAll(baroWarnings);
                rightRes = !criticalWarnings.isEmpty() ? R.drawable.ic_warning_red_18dp : R.drawable.ic_warning_black_18dp;
            }
            views.setTextViewCompoundDrawablesRelative(R.id.sensor_pressure_view, 0, 0, rightRes, 0);

            // The needle uses the 3-hour trend from PressureStats, and NaN hides it.
            updateNeedle(context, views, R.id.sensor_3h_needle, PressureStats.getInstance().getTrend3h());
        }
        else {
            views.setViewVisibility(R.id.pressure_block_layout, View.GONE);
        }
    }

    /**
     * Turns a pressure change into a needle angle, then into an image level. The magnitude of the
     * normalization setting is the change that reaches full deflection. Its sign picks the curve:
     * a positive setting is linear; otherwise the clamped ratio is squared with its sign kept,
     * which damps small changes.
     */
    private static void updateNeedle(Context context, RemoteViews views, int imageViewResId, float value) {
        if (Float.isNaN(value)) {
            views.setViewVisibility(imageViewResId, View.INVISIBLE);
        }
        else {
            views.setViewVisibility(imageViewResId, View.VISIBLE);
            float pressureChangeForMaxAngle = Settings.getInstance().getTrendNormalization();
            boolean isLinear = (pressureChangeForMaxAngle > 0);
            pressureChangeForMaxAngle = Math.abs(pressureChangeForMaxAngle);
            float correctedValue = value;
            // The ratio is clamped to -1..1, so the angle stays within 220..320 degrees around
            // 270. A change of half the normalization gives 0.5: linear 270-25 = 245, level 6805;
            // squared 270-12.5 = 257.5, level 7152. Zero change gives 270, level 7500.
            correctedValue = Math.max(Math.min(correctedValue / pressureChangeForMaxAngle, 1.0f), -1.0f);
            if (isLinear) {
                correctedValue = 270 - 50 * correctedValue;
            }
            else {
                float scaledRange = 50;
                correctedValue = 270 - scaledRange * correctedValue * correctedValue * Math.signum(correctedValue);
            }

            // Map the angle in degrees onto the 0..10000 image level range
            views.setInt(imageViewResId, "setImageLevel", (int) (correctedValue * 10000 / 360));
        }
    }

    /**
     * Refreshes every placed instance of this provider through the application context. It returns
     * whether any instance exists, so a caller can tell when there was nothing to update.
     */
    public static boolean updateAllWidgets(Context context) {
        Context appContext = context.getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext.getApplicationContext());
        ComponentName widget = new ComponentName(appContext, BarometerWidget.class);
        int[] activeWidgets = appWidgetManager.getAppWidgetIds(widget);

        for (int appWidgetId : activeWidgets) {
            updateWidget(appContext, appWidgetManager, appWidgetId);
        }
        return activeWidgets.length != 0;
    }

    /**
     * Size and content flags computed once per update in updateWidget and read by both block
     * methods. minWidth and maxHeight are the host's option values, the show flags decide which
     * blocks appear, and narrow and tiny choose the compact text and icons.
     */
    static class WidgetLayout {
        int minWidth;
        int maxHeight;
        boolean showMainBlock;
        boolean showPressureBlock;
        boolean narrow;
        boolean tiny;
    }
}
