/*
 * Holds one weather observation in hPa, kelvin, humidity fraction and wind, with -1 marking a
 * missing value and NaN missing wind. computeSeaLevelPressure fills QFE, and QFF when absent, from
 * QNH and the station's elevation and latitude. getPressure and getSelectedPressure choose among
 * the three by Settings.getAirportPressure, and readData and writeData stream the fields in one
 * fixed order.
 */
package com.selrovio.barometer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WeatherData implements Serializable {
    private static final long serialVersionUID = 2L;

    public float mPressureQNH, mPressureQFF, mPressureQFE;
    public float mTemperatureK;
    public float mHumidity;
    public float mWindDir, mWindSpeed;

    public long mMeasureTime;
    public Source mSource;

    public enum Source {
        UNKNOWN,
        NOAA,
        GEONAMES;
        /**
         * Lets readData turn a stored ordinal back into a Source; adding or reordering constants
         * changes what stored ordinals mean.
         */
        public static final Source[] values = values();
    }


    /**
     * mPressureQFE stays 0 here, so getSelectedPressure falls back to QNH for the QFE choice until
     * computeSeaLevelPressure runs.
     */
    WeatherData(long measureTime, float pressureQNH, float pressureQFF, float temperatureK, float humidity,
                                      float windDir, float windSpeed, Source source) {
        mMeasureTime = measureTime;
        mPressureQNH = pressureQNH;
        mPressureQFF = pressureQFF;
        mTemperatureK = temperatureK;
        mHumidity = humidity;
        mSource = source;
        mWindDir = windDir;
        mWindSpeed = windSpeed;
    }

    WeatherData() {
        mPressureQNH = -1.0f;
        mPressureQFF = -1.0f;
        mPressureQFE = -1.0f;
        mTemperatureK = -1.0f;
        mHumidity = -1.0f;
        mWindDir = Float.NaN;
        mWindSpeed = Float.NaN;
        mSource = Source.UNKNOWN;
    }



    public void computeSeaLevelPressure(AirportCollection.AirportData config) {
        if (config == null)
            return;

        final float g = (float)UnitSettings.Gravity.gravityAtLatitude(config.mLatitude);

        if (Float.isNaN(config.mElevation))
            return;

        // Geopotential height of the station
        float H = UnitSettings.Gravity.geopotentialHeight(config.mElevation);
        // Compute QFE (standard atmosphere: 1013.25 hPa, 288.15 K, lapse rate 0.0065 K/m)
        double K = H * -0.0065;
        // With H of 0, K is 0 and the expression returns QNH itself, as the two exponents undo
        // each other; a higher station makes K negative and QFE lower than QNH.
        mPressureQFE = (float)(Math.pow(Math.pow(1013.25 / mPressureQNH, -0.19026586409081347) + K / 288.15,
                5.255803529332525) * 1013.25);

        // Compute QFF
        if (mPressureQFF < 0.0f && mTemperatureK > 0.0f) {
            double ts = mTemperatureK - K; // Compute Tstar
            float p56 = mPressureQFE * (float)Math.pow(ts / mTemperatureK, -(g * 0.028964 / -0.05404308));
            mPressureQFF = p56;
        }
    }


    /**
     * Setting 2 or a missing QFF returns QNH and every other setting returns QFF, so unlike
     * getSelectedPressure a setting of 0 does not yield QFE.
     */
    public float getPressure() {
        if (Settings.getInstance().getAirportPressure() == 2 || mPressureQFF < 0.0f)
            return mPressureQNH;
        return mPressureQFF;
    }

    public long getAge() {
        return System.currentTimeMillis() - mMeasureTime;
    }

    // selects pressure by user preference
    public float getSelectedPressure() {
        final int selection = Settings.getInstance().getAirportPressure();
        if (selection == 1 && mPressureQFF > 0.0f)
            return mPressureQFF;
        if (selection == 0 && mPressureQFE > 0.0f)
            return mPressureQFE;
        return mPressureQNH;
    }



    /**
     * Fields must be read in exactly the order writeData writes them; an ordinal outside
     * Source.values throws ArrayIndexOutOfBoundsException.
     */
    public void readData(ObjectInputStream input) throws IOException {
        mMeasureTime = input.readLong();
        mPressureQNH = input.readFloat();
        mPressureQFF = input.readFloat();
        mPressureQFE = input.readFloat();
        mTemperatureK = input.readFloat();
        mHumidity = input.readFloat();
        mWindDir = input.readFloat();
        mWindSpeed = input.readFloat();
        mSource = Source.values[input.readInt()];
    }

    public void writeData(ObjectOutputStream output) throws IOException {
        output.writeLong(mMeasureTime);
        output.writeFloat(mPressureQNH);
        output.writeFloat(mPressureQFF);
        output.writeFloat(mPressureQFE);
        output.writeFloat(mTemperatureK);
        output.writeFloat(mHumidity);
        output.writeFloat(mWindDir);
        output.writeFloat(mWindSpeed);
        output.writeInt(mSource.ordinal());
    }

    /**
     * Uses the default locale and time zone; 293.15 K with humidity 0.65 prints as 20.0 °C and 65%
     * hum.
     */
    public String format() {
        String timeStr = new SimpleDateFormat("HH:mm").format(new Date(mMeasureTime));
        String pressureStrQNH = String.format("%.1f hPa", mPressureQNH);
        String pressureStrQFF = String.format("%.1f hPa", mPressureQFF);
        String pressureStrQFE = String.format("%.1f hPa", mPressureQFE);
        String temperatureStr = "NoTemp";
        if (mTemperatureK > 0.0f)
            temperatureStr = String.format("%.1f \u00B0C", mTemperatureK - 273.15f);
        String humStr = "NoHum";
        if (mHumidity > 0.0f)
            humStr = String.format("%.0f%% hum", mHumidity * 100.0f);
        String dirSpeedStr = String.format("Wind: %.1f kn %.0f\u00B0", mWindSpeed, mWindDir);
        String resStr = String.format("[%s] QNH: %s, QFF: %s, QFE: %s (%s, %s, %s)",
                timeStr, pressureStrQNH, pressureStrQFF, pressureStrQFE,
                temperatureStr, humStr, dirSpeedStr);
        return resStr;
    }

    @Override
    public String toString() {
        // Passes QFF even when it holds the -1 marker, whatever the pressure setting.
        return UnitSettings.Formatters.formatPressure(mPressureQFF);
    }
}
