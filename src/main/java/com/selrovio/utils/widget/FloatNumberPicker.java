/*
 * All state sits in fields, and every setter that affects the display calls refresh, which
 * rewrites the text, the bar's max and progress, and the tick labels. Values lie on a grid of
 * editStep counted from minValue, and the bar's progress is the index on that grid. The listener
 * hears only user changes from the buttons or a dragged bar, never setValue or the other setters.
 */
package com.selrovio.utils.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Picks a decimal value between a minimum and a maximum, in edit steps: the buttons − and + move by
 * one edit step, « and » by the larger num step, and the bar below slides over the whole range,
 * with its tick labels under it. Changes made by the user are reported to the listener.
 */
public class FloatNumberPicker extends LinearLayout {
    public interface OnValueChangedListener {
        void onStartTrackingTouch(FloatNumberPicker picker, float value);

        void onValueChange(FloatNumberPicker picker, float oldValue, float newValue);
    }

    private final TextView valueText;
    private final SeekBar seekBar;
    private final LinearLayout ticksLayout;
    private String measureUnit = "";
    private float numStep = 1f;
    private float editStep = 0.1f;
    private float minValue = 0f;
    private float maxValue = 100f;
    /**
     * Two ticks label only the ends of the range; 0 shows no labels.
     */
    private int ticksCount = 2;
    private float value = 0f;
    private OnValueChangedListener listener;

    public FloatNumberPicker(Context context) {
        this(context, null);
    }

    public FloatNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Each button's direction is -1 or +1; big picks numStep instead of editStep.
        row.addView(stepButton("«", -1, true));
        row.addView(stepButton("−", -1, false));
        valueText = new TextView(context);
        valueText.setGravity(Gravity.CENTER);
        valueText.setTextSize(20);
        row.addView(valueText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        row.addView(stepButton("+", 1, false));
        row.addView(stepButton("»", 1, true));
        addView(row);

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // refresh sets the progress itself, which calls back with fromUser false; without
                // this check, every setValue would be reported as a user change.
                if (fromUser)
                    changeValue(minValue + progress * editStep);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // The value before the drag is reported, so the listener can keep the starting
                // point.
                if (listener != null)
                    listener.onStartTrackingTouch(FloatNumberPicker.this, value);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        addView(seekBar);

        ticksLayout = new LinearLayout(context);
        addView(ticksLayout);
        // Runs last because refresh uses valueText, seekBar and ticksLayout, which are all created
        // above.
        refresh();
    }

    private Button stepButton(String text, final int direction, final boolean big) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(v -> {
            // Each press reports a start, even when the value is already at a limit and won't
            // change.
            if (listener != null)
                listener.onStartTrackingTouch(this, value);
            // Example: » with numStep 1 moves 1013.3 to 1014.3; − with editStep 0.1 moves it to
            // 1013.2.
            changeValue(value + direction * (big ? numStep : editStep));
        });
        return button;
    }

    private void changeValue(float newValue) {
        float oldValue = value;
        setValue(newValue);
        // setValue has already clamped and rounded, so a press at the limit leaves value unchanged
        // and reports nothing.
        if (listener != null && value != oldValue)
            listener.onValueChange(this, oldValue, value);
    }

    public void setMeasureUnit(String unit) {
        measureUnit = unit;
        refresh();
    }

    public void setNumStep(float step) {
        // No refresh, since numStep isn't shown anywhere.
        numStep = step;
    }

    public void setEditStep(float step) {
        editStep = step;
        refresh();
    }

    public void setMinValue(float min) {
        // Changing the range neither clamps nor re-rounds the current value; call setValue
        // afterwards to bring it back onto the grid.
        minValue = min;
        refresh();
    }

    public void setMaxValue(float max) {
        maxValue = max;
        refresh();
    }

    public void setTicksCount(int count) {
        ticksCount = count;
        refresh();
    }

    /**
     * Rounds to the edit step and keeps the value inside the range.
     */
    public void setValue(float newValue) {
        float clamped = Math.max(minValue, Math.min(maxValue, newValue));
        // Example: minValue 950, maxValue 1050, editStep 0.1 and a new value of 1013.27: (1013.27
        // − 950) / 0.1 = 632.7, which rounds to 633, so the value becomes 1013.3.
        value = minValue + Math.round((clamped - minValue) / editStep) * editStep;
        refresh();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    private String format(float v) {
        // Gives the decimals the step needs: 0.1 needs 1 and 1 needs 0. Because the float 0.01f
        // lies just under 0.01, its −log10 is slightly above 2; subtracting 1e-6 keeps the result
        // at 2 decimals instead of 3. Steps above 1 give a negative count, which becomes 0.
        int decimals = Math.max(0, (int) Math.ceil(-Math.log10(editStep) - 1e-6));
        return String.format(Locale.getDefault(), "%." + decimals + "f", v);
    }

    private void refresh() {
        valueText.setText(format(value) + " " + measureUnit);
        // The max is at least 1, so the bar stays usable when minValue equals maxValue.
        seekBar.setMax(Math.max(1, Math.round((maxValue - minValue) / editStep)));
        seekBar.setProgress(Math.round((value - minValue) / editStep));
        ticksLayout.removeAllViews();
        for (int i = 0; i < ticksCount; i++) {
            TextView tick = new TextView(getContext());
            // Ticks are spread evenly: 950 to 1050 with 3 ticks gives 950, 1000 and 1050. A single
            // tick shows minValue.
            float tickValue = ticksCount > 1 ? minValue + i * (maxValue - minValue) / (ticksCount - 1) : minValue;
            tick.setText(format(tickValue));
            // The first label is aligned to the start and the last to the end, so they sit under
            // the ends of the bar.
            tick.setGravity(i == 0 ? Gravity.START : (i == ticksCount - 1 ? Gravity.END : Gravity.CENTER));
            ticksLayout.addView(tick, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
