/*
 * Modal dialog that lets the user correct the barometer by picking the true pressure; the
 * difference from the raw sensor reading becomes the calibration offset. onCreate loads the raw
 * pressure and the stored offset, or restores saved state, and starts a two-second refresh loop;
 * onCreateDialog inflates and wires the views. Picker changes recompute the offset and the derived
 * sea-level pressure, and Reset zeroes the offset and marks the calibration as cleared. OK applies
 * the result to Settings, Status and PressureStats, unless calibration is unsupported and not
 * cleared, in which case it starts the purchase flow and leaves the dialog open.
 */
package app.chart;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.selrovio.barometer.BarometerApp;
import com.selrovio.barometer.R;
import com.selrovio.barometer.UnitSettings;
import com.selrovio.barometer.MainActivity;
import com.selrovio.barometer.PressureStats;
import com.selrovio.barometer.Settings;
import com.selrovio.barometer.Status;
import com.selrovio.barometer.PressureSensor;
import com.selrovio.utils.widget.FloatNumberPicker;
import app.prefs.AlertDialogFragment;

@SuppressWarnings("FieldCanBeLocal")
public class CalibrationDialog extends DialogFragment {

    private boolean manual;
    /**
     * True when the result should be no calibration. It is set by Reset, and at first whenever no
     * calibration is stored. Any picker touch or change sets it back to false, so OK then applies
     * the picked offset.
     */
    private boolean cleared;

    private float measuredPressure = Float.NaN;  // raw pressure from status
    /**
     * Corrected minus raw pressure, in the units of the status values. For example, a raw 1000.0
     * with a picked 1003.5 gives 3.5.
     */
    private float offset = Float.NaN;  //offset applied

    /**
     * Derived only in updateSeaLevelPressure, and NaN whenever altitude is unknown, in which case
     * the text shows a minus sign.
     */
    private float seaLevelPressure = Float.NaN;
    private float altitude = Float.NaN;
    private float temperature;

    private AlertDialog dialog;
    private View dialogView;

    private FloatNumberPicker pressurePicker;
    private FloatNumberPicker.OnValueChangedListener valueListener;

    private TextView pressureText;
    private TextView temperatureText;
    private TextView seaLevelText;
    private TextView altitudeText;

    private Handler handler;

    /**
     * Number of ticks drawn on the picker scale, chosen from the pressure unit in setupViews.
     */
    private int tickCount = 3;

    private View inflateView() {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.chart_calibration_dialog, null);

        Toolbar toolbar = dialogView.findViewById(R.id.helpToolbar);
        toolbar.inflateMenu(R.menu.info_menu_standalone);
        // The toolbar's info item opens a help dialog. Returning false leaves the click unconsumed
        // here.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showInfo();
                return false;
            }
        });

        return dialogView;
    }

    private void setupViews() {
        boolean supported = Settings.getInstance().isSupported();

        // The button is shown only when calibration is unsupported. INVISIBLE keeps its space in
        // the layout.
        dialogView.findViewById(R.id.btnPool).setVisibility(!supported ? View.VISIBLE : View.INVISIBLE);

        pressurePicker = dialogView.findViewById(R.id.number_picker);
        float realPressureValue = measuredPressure;
        int pressureUnit = Settings.getInstance().getPressureUnit();

        float step = UnitSettings.getRoundingFactor();
        pressurePicker.setMeasureUnit(UnitSettings.getPressureUnit());
        pressurePicker.setNumStep(10 * step);
        pressurePicker.setEditStep(step);
        // The range is the raw value ±30 at setup time, so a raw 1000 gives 970 to 1030 before
        // scaling to display units. Later refreshes do not move this range.
        pressurePicker.setMinValue(UnitSettings.scaleToDisplay(realPressureValue - 30));
        pressurePicker.setMaxValue(UnitSettings.scaleToDisplay(realPressureValue + 30));
        // Units 0, 1 and 2 get 3 ticks, and every other unit gets 2.
        tickCount = (pressureUnit == 0 || pressureUnit == 1) ? 3 : 2;
        if (pressureUnit == 2)
            tickCount = 3;
        pressurePicker.setTicksCount(tickCount);



        valueListener = new FloatNumberPicker.OnValueChangedListener() {
            @Override
            public void onStartTrackingTouch(FloatNumberPicker picker, float displayScaleValue) {
                cleared = false;
            }

            @Override
            public void onValueChange(FloatNumberPicker picker, float oldDisplayValue, float newDisplayValue) {
                cleared = false;
                // The picker works in display units, so the value is converted back before taking
                // the offset from the latest raw reading.
                float corrected = UnitSettings.fromDisplayScale(newDisplayValue);
                offset = corrected - measuredPressure;
                updateDisplays();
            }
        };
        pressurePicker.setOnValueChangedListener(valueListener);

        pressureText = dialogView.findViewById(R.id.pressureText);
        altitudeText = dialogView.findViewById(R.id.altitudeText);
        temperatureText = dialogView.findViewById(R.id.temperatureText);
        seaLevelText = dialogView.findViewById(R.id.seaLevelText);

        // Runs once after the first layout, because the listener removes itself. It fixes each
        // label's width to its widest expected text so the layout does not shift as values change.
        dialogView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dialogView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                String dummyPressure = UnitSettings.Formatters.formatPressure(1215.9f) + " ";

                fitWidthToText(pressureText, dummyPressure);
                fitWidthToText(seaLevelText, dummyPressure);
                fitWidthToMax(temperatureText,
                        UnitSettings.Formatters.formatTemperatureKelvin(250),
                        UnitSettings.Formatters.formatTemperatureKelvin(350));
                fitWidthToText(altitudeText, UnitSettings.Formatters.formatAltitude(3000));
            }
        });


        // Altitude and temperature must be loaded before updatePicker, because it computes
        // sea-level pressure from those fields.
        updatePressureText();
        updateAltitude();
        updateTemperature();

        updatePicker();
    }

    public static CalibrationDialog newInstance() {
        CalibrationDialog fragment = new CalibrationDialog();
        return fragment;
    }

    private void onPositiveClick() {
        pressurePicker.clearFocus();
        confirm();
    }

    private void confirm() {
        // A cleared calibration can always be applied. Setting a non-zero offset requires support,
        // and without it the dialog stays open.
        if (cleared || Settings.getInstance().isSupported()) {
            applyCalibration();
            dismiss();
        } else {
            BarometerApp.getInstance2().startPurchaseFlow(getActivity());
        }
    }

    private void showInfo() {
        AlertDialogFragment.newInstanceWithIds(
                R.string.graph_calibration_popup_title,
                R.drawable.ic_info,
                R.string.main_btn_close).show(getParentFragmentManager(), "info_dialog");
    }


    /**
     * Adds 2 pixels of slack to the measured width, then rounds up to whole pixels.
     */
    private void fitWidthToText(TextView view, String dummyText) {
        float w = 2 + view.getPaint().measureText(dummyText);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = (int)(Math.ceil(w));
        view.setLayoutParams(lp);
    }

    /**
     * Sizes the view for the wider of two extreme sample texts.
     */
    private void fitWidthToMax(TextView view, String dummyTextMin, String dummyTextMax) {
        float vmin = view.getPaint().measureText(dummyTextMin);
        float vmax = view.getPaint().measureText(dummyTextMax);
        float w = 2 + Math.max(vmin, vmax);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = (int)(Math.ceil(w));
        view.setLayoutParams(lp);
    }


    private void refreshReadings() {
        // The raw reading is reloaded while the offset stays fixed, so the picker moves to the new
        // raw value plus the same offset.
        measuredPressure = Status.getInstance().mRawMeasuredPressure;

        updatePressureText();
        updateAltitude();
        updateTemperature();
        if (cleared) {
            updatePicker();
        } else {
            updatePicker();
        }
    }


    private void updatePicker() {
        // The picker shows raw plus offset, so after Reset (offset 0) it shows the raw reading.
        float v = measuredPressure + offset;
        pressurePicker.setValue(UnitSettings.scaleToDisplay(v));

        updateDisplays();
    }

    private void updateDisplays() {
        updateSeaLevelPressure();
        updateSeaLevelText();
    }

    private void updateSeaLevelText() {
        if (Float.isNaN(seaLevelPressure))
            seaLevelText.setText(UnitSettings.getMinusSign());
        else {
            seaLevelText.setText(UnitSettings.Formatters.formatPressure(seaLevelPressure));
        }
    }

    /**
     * Uses the temperature-aware formula when a temperature is known. Without an altitude, no
     * sea-level value can be derived.
     */
    private void updateSeaLevelPressure() {
        if (!Float.isNaN(altitude)) {
            if (!Float.isNaN(temperature)) {
                seaLevelPressure = PressureSensor.seaLevelPressureAt(measuredPressure + offset, altitude, temperature);
            } else {
                seaLevelPressure = PressureSensor.seaLevelPressure(measuredPressure + offset, altitude);
            }
        } else {
            seaLevelPressure = Float.NaN;
        }
    }

    private void updatePressureText() {
        String pressureStr = UnitSettings.Formatters.formatPressure(measuredPressure);
        pressureText.setText(pressureStr);
    }


    private void updateAltitude() {
        Status status = Status.getInstance();
        // An invalid goodness and a NaN altitude both count as unknown.
        if (status.mAltitudeGoodness == Status.Goodness.Invalid || Float.isNaN(status.mCurrentAltitude)) {
            altitude = Float.NaN;
            altitudeText.setText(UnitSettings.getMinusSign());
        } else{
            altitude = status.mCurrentAltitude;
            altitudeText.setText(UnitSettings.Formatters.formatAltitude(altitude));
        }
    }

    private void updateTemperature() {
        Status status = Status.getInstance();
        if (Float.isNaN(status.mPressureTemperature)) {
            temperature = Float.NaN;
            temperatureText.setText(UnitSettings.getMinusSign());
        } else{
            temperature = status.mPressureTemperature;
            temperatureText.setText(UnitSettings.Formatters.formatTemperatureKelvin(temperature));
        }
    }


    /**
     * Writes the new corrected and sea-level pressure into Status and persists the offset. It
     * shifts stored history by the change from the old offset. If the calibration is cleared but
     * none was stored, neither branch runs and only the activity is notified.
     */
    private void applyCalibration() {
        Settings set = Settings.getInstance();
        Status status = Status.getInstance();

        float newSessionOffset;

        //CLEARED
        if (cleared && set.isCalibrated()) {
            // Undoes the stored offset in the history. A stored 2.0 shifts it by -2.0, back to raw
            // values.
            newSessionOffset = -set.getCalibrationOffset();

            status.mCorrectedPressure = status.mRawMeasuredPressure;
            updateSeaLevelPressure();
            status.mSeaLevelPressure = seaLevelPressure;

            set.resetCalibration();
            Settings.getInstance().saveUnitPreferences();

            PressureStats.getInstance().applyOffset(newSessionOffset);
            PressureStats.getInstance().scheduleSave();

            if (Settings.getInstance().getLogLevel().isMediumOrAbove())
                Log.d("CalibFragment", "applyCalibration: CLEARED");

        } else if (!cleared) {
            // Only the change is applied to the history. For example, an old offset of 2.0 and a
            // new one of 3.5 shift it by 1.5.
            newSessionOffset = offset - set.getCalibrationOffset();

            status.mCorrectedPressure = status.mRawMeasuredPressure + offset;
            updateSeaLevelPressure();
            status.mSeaLevelPressure = seaLevelPressure;

            set.setCalibrationOffset(offset);
            Settings.getInstance().saveUnitPreferences();

            PressureStats.getInstance().applyOffset(newSessionOffset);
            PressureStats.getInstance().scheduleSave();

            if (Settings.getInstance().getLogLevel().isMediumOrAbove())
                Log.d("CalibFragment", String.format("applyCalibration: %.1f hPa Offset", offset));
        }
        ((MainActivity)getActivity()).onCalibrationChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        measuredPressure = Status.getInstance().mRawMeasuredPressure;
        handler = new Handler(Looper.getMainLooper());
        // Refreshes the readings every 2000 ms on the main thread until onDismiss removes the
        // callbacks.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshReadings();
                handler.postDelayed(this, 2000);
            }
        }, 2000);
        // The stored offset is the default. Saved instance state below overrides it, and so does
        // the cleared flag.
        offset = Settings.getInstance().getCalibrationOffset();

        if (savedInstanceState != null) {
            manual = savedInstanceState.getBoolean("manual");
            cleared = savedInstanceState.getBoolean("cleared");
            offset = savedInstanceState.getFloat("offset");
        } else {
            manual = false;
            // With no stored calibration, the dialog starts in the cleared state.
            cleared = !Settings.getInstance().isCalibrated();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        inflateView();
        setupViews();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog_Calibration_Colors);
        builder.setView(dialogView);
        // Back presses and outside touches do not close the dialog; only its buttons do.
        builder.setCancelable(false);

        // The null listeners are placeholders. The positive and neutral buttons get real listeners
        // in onShow, and Cancel keeps the default dismiss.
        builder.setPositiveButton(R.string.main_btn_ok, null)
                .setNeutralButton(R.string.main_btn_reset, null)
                .setNegativeButton(R.string.main_btn_cancel, null);

        dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The buttons exist only once the dialog is shown. A listener set directly on a Button
        // replaces AlertDialog's handling, which would dismiss after every click, so OK can keep
        // the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final AlertDialog d = (AlertDialog) dialog;
                Button clearButton = d.getButton(DialogInterface.BUTTON_NEUTRAL);
                clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reset only changes the pending state and the display. Nothing is saved
                        // until OK.
                        cleared = true;
                        offset = 0;
                        updatePicker();
                    }
                });
                Button positive = d.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onPositiveClick();
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // A null token removes every pending callback, which stops the refresh loop.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the pending state so that onCreate can restore it after the fragment is recreated.
        super.onSaveInstanceState(outState);
        outState.putBoolean("manual", manual);
        outState.putBoolean("cleared", cleared);
        outState.putFloat("offset", offset);
    }
}
