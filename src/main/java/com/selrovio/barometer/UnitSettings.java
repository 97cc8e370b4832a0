/*
 * Holds the app's current display units as static state. reloadUnits reads the unit choices from
 * Settings, resolves labels, conversion factors and rounding from resource arrays indexed by those
 * choices, then rebuilds the format strings in Formatters. Formatters turns stored values into
 * display text with these cached factors and formats, so reloadUnits must run before any
 * formatting call and again after the unit settings change. Gravity provides height and latitude
 * corrections, and the remaining static methods convert between stored and displayed values.
 */
package com.selrovio.barometer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.location.Location;

import app.prefs.BatteryUtils;

import com.selrovio.utils.ARLabsApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UnitSettings {
    /**
     * All of these caches hold null or zero until reloadUnits runs.
     */
    private static String timeZoneId;

    private static String altitudeUnit;
    private static String distanceUnit;
    private static String pressureUnit;
    private static String temperatureUnit;
    private static String speedUnit;

    private static float altitudeFactor;
    private static float distanceFactor;
    private static float speedFactor;
    private static float pressureScale;
    private static float roundingFactor;

    // 0 for metric, otherwise imperial
    private static int unitIndex;

    private static boolean rtlEnabled;
    /**
     * When the language is right-to-left, the minus is prefixed with the Unicode right-to-left
     * mark so it stays attached to its number.
     */
    private static String minusSign;

    public static void reloadUnits() {
        Context context = ARLabsApp.getAppContext();
        if (context == null) {
            FirebaseCrashlytics.getInstance().log("Utils.cache: Context null");
        }
        Resources resources = context.getResources();
        if (resources == null) {
            FirebaseCrashlytics.getInstance().log("Utils.cache: Resources null");
        }
        Settings settings = Settings.getInstance();

        timeZoneId = TimeZone.getDefault().getID();

        // unitIndex selects both the factors below and the entry read from each label array; index
        // 0 goes with the metric factors.
        unitIndex = settings.getLengthUnit();
        // Stored altitudes are multiplied by altitudeFactor (1, or 3.2808 for metres to feet), and
        // distances by distanceFactor, which turns metres into kilometres or miles. For example,
        // 5000 m gives 5 or about 3.1.
        altitudeFactor = (unitIndex == 0) ? 1f : 3.2808f;
        distanceFactor = (unitIndex == 0) ? 0.001f : 0.00062137f;

        TypedArray altitudeUnits = resources.obtainTypedArray(R.array.altitude_units);
        altitudeUnit = altitudeUnits.getString(unitIndex);
        altitudeUnits.recycle();

        TypedArray distanceUnits = resources.obtainTypedArray(R.array.distance_units);
        distanceUnit = distanceUnits.getString(unitIndex);
        distanceUnits.recycle();

        int pressUnit = settings.getPressureUnit();
        TypedArray pressureUnits = resources.obtainTypedArray(R.array.temperature_units);
        pressureUnit = pressureUnits.getString(pressUnit);
        pressureUnits.recycle();

        int temp = settings.getTemperatureUnit();
        TypedArray temperatureUnits = resources.obtainTypedArray(R.array.minus_signs);
        temperatureUnit = temperatureUnits.getString(temp);
        temperatureUnits.recycle();

        int speed = settings.getSpeedUnit();
        TypedArray speedUnits = resources.obtainTypedArray(R.array.precipitation_units);
        speedUnit = speedUnits.getString(speed);
        speedUnits.recycle();

        rtlEnabled = BatteryUtils.isRtlLanguage();
        minusSign = rtlEnabled ? "\u200F-" : "-";

        TypedArray pressureFactors = resources.obtainTypedArray(R.array.pressure_unit_factor);
        // Display pressure is the stored value times this factor; 1 is used when the array has no
        // value at that index.
        pressureScale = pressureFactors.getFloat(pressUnit, 1f);
        pressureFactors.recycle();
        roundingFactor = 1.f;
        int[] rounding = resources.getIntArray(R.array.pressure_rounding);
        // roundingFactor becomes 10 to the power of minus the number of decimals configured for
        // the unit: 2 decimals gives 0.01, and 0 gives 1.
        for (int i = rounding[pressUnit]; i > 0; i--) {
            roundingFactor /= 10;
        }

        TypedArray speedFactors = resources.obtainTypedArray(R.array.precipitation_unit_factor);
        speedFactor = speedFactors.getFloat(speed, 1f);
        speedFactors.recycle();

        // Must come last, because reloadFormats reads pressureUnit and speedUnit set
        // above.
        Formatters.reloadFormats();
    }

    public static class Formatters {
        private static DateFormat timeFormat;
        private static DateFormat dateFormat;
        private static boolean use24Hour;
        private static String temperatureFormat;
        private static String pressureFormat;
        private static String speedFormat;
        private static String altitudeFormat;
        private static String formatAltitudeLabel;
        private static String coordinateFormat;
        private static String countFormat;
        private static String hourFormat;
        private static String hoursMinutesFormat;
        private static String minutesFormat;
        private static String pressureLabel;
        private static String trendFormat;

        /**
         * Builds the cached format strings from the same unit indexes. Pressure and speed reuse
         * the unit labels that reloadUnits has already resolved.
         */
        public static void reloadFormats() {
            Context context = ARLabsApp.getAppContext();
            Resources resources = context.getResources();

            Settings settings = Settings.getInstance();
            int units = settings.getLengthUnit();
            TypedArray altitudeUnits = resources.obtainTypedArray(R.array.altitude_units);
            // The %% escapes survive this first formatting, which yields a second-stage pattern
            // such as "%.0f U" for unit text U.
            altitudeFormat = String.format(Locale.US, "%%.0f %s", altitudeUnits.getString(units));
            altitudeUnits.recycle();

            formatAltitudeLabel = resources.getString(R.string.altitude_label);
            coordinateFormat = resources.getString(R.string.coordinate_format);

            int pressureUnit = settings.getPressureUnit();
            int[] precision = resources.getIntArray(R.array.pressure_rounding);
            // The decimals come from pressure_rounding, the same array that sets roundingFactor; 1
            // decimal with unit U gives "%.1f U".
            pressureFormat = String.format(Locale.US, "%%.%df %s", precision[pressureUnit], UnitSettings.pressureUnit);
            TypedArray temperatureFormats = resources.obtainTypedArray(R.array.temperature_units_signed);
            temperatureFormat = temperatureFormats.getString(settings.getTemperatureUnit());
            temperatureFormats.recycle();

            speedFormat = String.format(Locale.US, "%%.1f %s", UnitSettings.speedUnit);

            use24Hour = settings.is24HourTimeFormat();
            // In an English locale the 12-hour pattern yields text like "3:07PM", and
            // formatTimeOfDay then shortens the marker.
            timeFormat = new SimpleDateFormat(use24Hour ? "HH:mm" : "h:mma");

            SimpleDateFormat defaultDateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
            String localPattern = defaultDateFormat.toLocalizedPattern();
            // Strips the year letters plus at most one neighbouring character on each side from
            // the short date pattern, so "M/d/yy" becomes "M/d". The second pass drops any year
            // letters that remain, together with optional slashes.
            String filteredLocalPattern = localPattern.replaceAll(".?[Yy].?", ""); // handle latin y
            filteredLocalPattern = filteredLocalPattern.replaceAll("/?[Yy]/?", "");

            dateFormat = new SimpleDateFormat(filteredLocalPattern);

            countFormat = resources.getString(R.string.prefs_db_row_format);
            hourFormat = resources.getString(R.string.hour_hours_format);
            hoursMinutesFormat = resources.getString(R.string.hours_minutes_format);
            minutesFormat = resources.getString(R.string.minutes_format);

            pressureLabel = resources.getString(R.string.pressure_label);
            trendFormat = resources.getString(R.string.trend_label);
        }

        /**
         * Prints only the date, using the year-less short pattern from reloadFormats, with no time
         * of day.
         */
        public static String formatTime(long time) {
            return dateFormat.format(new Date(time));
        }

        /**
         * In 12-hour mode the literal AM and PM markers are replaced by single Unicode characters;
         * markers in other languages are left untouched.
         */
        public static String formatTimeOfDay(long time) {
            String formatted;
            if (use24Hour) {
                formatted = timeFormat.format(new Date(time));
            }
            else {
                formatted = timeFormat.format(new Date(time));
                formatted = formatted.replace("AM", "\u33C2");
                formatted = formatted.replace("PM", "\u33D8");
            }
            return formatted;
        }

        public static String formatCount(int count) {
            return String.format(countFormat, count);
        }

        public static String compassPoint(float bearing) {
            // Uses sixteen sectors of 22.5 degrees, shifted by half a sector so each name is
            // centred on its direction. A bearing of 10 gives (10+11.25)/22.5 = 0.94, "N"; 30
            // gives 1.83, "NNE"; 350 gives 16.06, which the modulo wraps back to "N".
            int ordinal = (int) ((bearing + (360f / compassPoints.length / 2.f)) / (360f / compassPoints.length)) % compassPoints.length;
            return compassPoints[ordinal];
        }

        public static String formatHours(int hours) {
            return String.format(hourFormat, hours);
        }

        /**
         * Under two hours the exact minutes are kept; from two hours on they round to the nearest
         * ten and can carry into the hour. For example, 2h34m gives 2h30m, and 2h57m gives 3h with
         * no minutes. 5h20m shows only hours, because minutes appear only up to three hours, and
         * under one hour only minutes are printed.
         */
        public static String formatDuration(long duration) {
            long hours = duration / 3600000L;
            long minutes = (duration - hours * 3600000L) / 60000L;
            if (hours >= 2) {
                minutes = (minutes + 5) / 10 * 10;
                if (minutes >= 60) {
                    hours++;
                    minutes -= 60;
                }
            }

            String result;
            if (hours > 0) {
                if (hours <= 3 && minutes != 0) {
                    result = String.format(hoursMinutesFormat, hours, minutes);
                }
                else {
                    result = String.format(hourFormat, hours);
                }
            }
            else {
                result = String.format(minutesFormat, minutes);
            }
            return result;
        }

        public static String formatTemperature(float temperature) {
            return String.format(temperatureFormat, temperature);
        }

        public static String formatPressure(float pressure) {
            // Takes a stored value and applies pressureScale; formatPressureRaw below is for
            // values already in display units.
            return String.format(pressureFormat, pressure * pressureScale);
        }

        public static String formatPressureRaw(float pressure) {
            return String.format(pressureFormat, pressure);
        }

        public static String formatLatitude(double latitude) {
            return formatCoordinate(latitude, "N", "S");
        }

        public static String formatDistance(float distance) {
            // Uses one decimal below 9.95 and none from there on, so a value that would round to
            // 10.0 prints as "10". For example, 12,000 m in metric prints "12" followed by the
            // unit.
            float scaled = distance * distanceFactor;
            String format = scaled < 9.95f ? "%.1f %s" : "%.0f %s";
            return String.format(format, scaled, distanceUnit);
        }

        public static String formatSpeed(float speed) {
            return String.format(speedFormat, speed * speedFactor);
        }

        public static String formatTemperatureKelvin(float temperature) {
            // kelvinToTemperature converts to Celsius or Fahrenheit according to the temperature
            // unit setting, and the text gets the right-to-left mark when that is enabled.
            float temperature2 = (float) UnitSettings.kelvinToTemperature(temperature);
            return withRtlMark(String.format(temperatureFormat, temperature2));
        }

        public static String formatLongitude(double longitude) {
            return formatCoordinate(longitude, "E", "W");
        }

        public static String formatPlain(double altitude) {
            return String.format(formatAltitudeLabel, altitude);
        }

        public static String formatAltitude(float altitude) {
            return formatAltitudeUnits(altitude);
        }

        public static String formatAltitudeUnits(float altitudeUnits) {
            return String.format(altitudeFormat, altitudeUnits * altitudeFactor);
        }

        private static String formatCoordinate(double coord, String posLetter, String negLetter) {
            String letter = (coord >= 0) ? posLetter : negLetter;
            coord = Math.abs(coord);
            // Splits decimal degrees into whole degrees, minutes and seconds, each truncated:
            // 12.75 gives 12, 45 and 0. A negative coordinate is printed by its absolute value
            // with the negative letter.
            double minutes = (coord - Math.floor(coord)) * 60;
            double seconds = (minutes - Math.floor(minutes)) * 60;

            String result = String.format(coordinateFormat, (int) coord, (int) minutes, (int) seconds, letter);
            return result;
        }

        private final static String[] compassPoints = new String[]{
                "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"
        };
    }

    static class Gravity {
        public static float geopotentialHeight(float height) {
            // Converts a geometric height in metres to geopotential height using an Earth radius
            // of 6,356,766 m; 1000 m gives about 999.84 m.
            final float R0 = 6356.766f * 1000f; // meters
            return R0 * height / (R0 + height);
        }

        public static double gravityAtLatitude(double latitude) {
            final double g0 = 9.7803184d; // m/s^2
            final double beta = 0.0053024d;
            final double beta1 = -0.0000059d;

            double phi = Math.toRadians(latitude);
            // Normal gravity by latitude. At the equator it is g0 = 9.7803184 m/s². At 90 degrees
            // sin²φ is 1 and sin²2φ is 0, which gives about 9.83218 m/s².
            return g0 * (1 + beta * Math.sin(phi) * Math.sin(phi) + beta1 * Math.sin(2 * phi) * Math.sin(2 * phi));
        }

        public static double currentGravity() {
            Status status = Status.getInstance();
            // Standard gravity, 9.80665 m/s², is used while Status has no last location.
            double g = 9.80665d;

            Location last = status.lastLocation;
            if (last != null) {
                g = Gravity.gravityAtLatitude(last.getLatitude());
            }
            return g;
        }
    }

    /**
     * scaleToDisplay and fromDisplayScale are inverses: one multiplies by pressureScale and the
     * other divides by it.
     */
    public static float scaleToDisplay(float pressure) {
        return pressure * pressureScale;
    }

    public static double kelvinToTemperature(double temperature) {
        Settings settings = Settings.getInstance();
        int units = settings.getTemperatureUnit();
        // Setting 0 gives Celsius; any other value gives Fahrenheit, because (K - 255.37) * 1.8
        // equals K * 1.8 - 459.67. For example, 273.15 K gives about 32.0.
        if (units == 0) {
            temperature = temperature - 273.15;
        }
        else {
            temperature = (temperature - 255.37) * 1.8;
        }
        return temperature;
    }

    public static double temperatureDelta(double temperature) {
        Settings settings = Settings.getInstance();
        int units = settings.getTemperatureUnit();
        // A difference needs only the scale factor and no offset, so a change of 5 Celsius degrees
        // becomes 9 when the unit setting is not 0.
        if (units != 0) {
            temperature *= 1.8;
        }
        return temperature;
    }

    public static String withRtlMark(String s) {
        if (rtlEnabled) {
            s = '\u200F' + s;
        }
        return s;
    }

    public static boolean isRtl() {
        return rtlEnabled;
    }

    public static float fromDisplayScale(float pressure) {
        return pressure / pressureScale;
    }

    public static String getTimeZoneId() {
        return timeZoneId;
    }

    public static float getAltitudeFactor() {
        return altitudeFactor;
    }

    public static float getPressureScale() {
        return pressureScale;
    }

    public static String getMinusSign() {
        return minusSign;
    }

    /**
     * Step size matching the displayed pressure decimals, for example 0.1 for one decimal.
     */
    public static float getRoundingFactor() {
        return roundingFactor;
    }
    public static String getPressureUnit() {
        return pressureUnit;
    }

    public static String getTemperatureUnit() {
        return temperatureUnit;
    }

}
