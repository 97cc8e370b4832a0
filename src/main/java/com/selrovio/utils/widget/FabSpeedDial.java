/*
 * The mini buttons sit in a vertical column that is added above the main button and hidden with
 * GONE; whether the dial is open depends only on that column's visibility. setMenu just stores the
 * menu, and setup builds one row per item (a label, then a mini button); setup must run again
 * after the menu changes. Background colours go onto the buttons that setup made, so they must be
 * set after setup, and a later setup drops them.
 */
package com.selrovio.utils.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A floating action button that opens a column of mini buttons, one per item of its SpeedDialMenu,
 * above it. Tapping the main button opens or closes the column; tapping a mini button reports the
 * item (numbered from 1 in menu order) and closes the column.
 */
public class FabSpeedDial extends LinearLayout {
    public interface MenuItemClickListener {
        void onMenuItemClick(FloatingActionButton miniFab, TextView label, int itemId);
    }

    private final FloatingActionButton mainFab;
    private final LinearLayout itemsLayout;
    private final List<FloatingActionButton> miniFabs = new ArrayList<>();
    private SpeedDialMenu menu;
    private MenuItemClickListener listener;

    public FabSpeedDial(Context context) {
        this(context, null);
    }

    public FabSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(VERTICAL);
        itemsLayout.setGravity(Gravity.END);
        itemsLayout.setVisibility(GONE);
        // The column is added before the main button, so in this vertical layout it appears above
        // it.
        addView(itemsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mainFab = new FloatingActionButton(context);
        mainFab.setOnClickListener(v -> {
            if (isOpen())
                close();
            else
                itemsLayout.setVisibility(VISIBLE);
        });
        addView(mainFab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public FloatingActionButton getMainFab() {
        return mainFab;
    }

    public void setMenu(SpeedDialMenu menu) {
        this.menu = menu;
    }

    /**
     * Builds the mini buttons from the menu.
     */
    public void setup() {
        // Clearing first lets setup run again without doubling the rows or the button list.
        itemsLayout.removeAllViews();
        miniFabs.clear();
        // Without a menu the column stays empty, and opening shows nothing.
        if (menu == null)
            return;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Ids count from 1 in menu order: the third item reports 3.
            final int itemId = i + 1;
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            final TextView label = new TextView(getContext());
            label.setText(item.getTitle());
            final FloatingActionButton miniFab = new FloatingActionButton(getContext());
            miniFab.setSize(FloatingActionButton.SIZE_MINI);
            miniFab.setImageDrawable(item.getIcon());
            miniFab.setOnClickListener(v -> {
                if (listener != null)
                    listener.onMenuItemClick(miniFab, label, itemId);
                close();
            });
            row.addView(label);
            row.addView(miniFab);
            itemsLayout.addView(row);
            miniFabs.add(miniFab);
        }
    }

    private boolean isOpen() {
        return itemsLayout.getVisibility() == VISIBLE;
    }

    public void close() {
        itemsLayout.setVisibility(GONE);
    }

    /**
     * One background per mini button, in menu order.
     */
    public void setMiniFabBackgroundColorList(ArrayList<ColorStateList> colors) {
        // Stops at the shorter list: extra colours are ignored, and buttons beyond the list keep
        // their tint.
        for (int i = 0; i < miniFabs.size() && i < colors.size(); i++)
            miniFabs.get(i).setBackgroundTintList(colors.get(i));
    }

    public void setOnMenuItemClickListener(MenuItemClickListener listener) {
        this.listener = listener;
    }
}
