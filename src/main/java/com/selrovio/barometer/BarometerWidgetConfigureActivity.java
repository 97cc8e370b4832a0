package com.selrovio.barometer;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selrovio.barometer.receivers.BridgeJobService;

/**
 * Widget setup/settings activity
 */
public class BarometerWidgetConfigureActivity extends AppCompatActivity {

    /**
     * Stays INVALID unless the launching intent carries a widget id, in which case onCreate
     * finishes at once.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * A launch without the "settings" extra is a new placement from the host.
     */
    boolean isNewWidget = true;

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishConfiguration(true);
        }
    };
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishConfiguration(false);
        }
    };

    private void finishConfiguration(boolean ok) {
        // It is the responsibility of the configuration activity to update the app widget
        if (ok || !isNewWidget) {
            Settings.getInstance().reloadPreferences();
            BridgeJobService.scheduleForced("intent_widgetrequest");

            // Trigger update of the widget
            Intent updateIntent = new Intent(getApplicationContext(), BarometerWidget.class);
            updateIntent.setAction("com.selrovio.barometer.APPWIDGET_UPDATE");
            sendBroadcast(updateIntent);
        }

        // Only a confirmed new placement returns RESULT_OK. Any other exit keeps the
        // RESULT_CANCELED set in onCreate, so the host drops an unconfirmed widget.
        if (isNewWidget && ok) {
            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
        }

        // Finished, close
        finish();
    }

    static void releaseWidget(Context context, int appWidgetId) {
    }

    @Override
    public void onBackPressed() {
        // Back counts as cancel.
        finishConfiguration(false);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        Settings.getInstance();
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);
        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            isNewWidget = !extras.getBoolean("settings", false);
        }

        // If they gave us an intent without the widget id, just bail.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        setContentView(R.layout.widget_configure_activity);
        findViewById(R.id.buttonDone).setOnClickListener(okListener);
        // An existing widget cannot be cancelled, so only Done is offered.
        if (isNewWidget) {
            findViewById(R.id.buttonCancel).setOnClickListener(cancelListener);
        }
        else {
            findViewById(R.id.buttonCancel).setVisibility(View.GONE);
        }

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finishConfiguration(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
