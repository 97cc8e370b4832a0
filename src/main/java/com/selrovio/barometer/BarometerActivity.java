/*
 * Shows a barometer screen: pressure readings arrive from a MeasureProvider through
 * onMeasureUpdate, are smoothed into the pressure field, converted to the chosen unit and drawn as
 * text, while a handler-driven animation turns the hand image through rotateHand. onCreate
 * restores hand motion, the trend tracker and the stats timer from the saved Bundle, applies the
 * stored unit and wires the listeners. onResume registers sensor listeners and restarts the
 * presenter and animation; onPause undoes both. onSaveInstanceState and onStop write back the same
 * Bundle keys and preference keys that onCreate and setupAds read.
 */
package com.selrovio.barometer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrovio.barometerfree.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class BarometerActivity extends Activity implements MeasureListener {

	public static final boolean isFreeBuild = "free".equals("free");
    private static boolean interstitialEnabled = false;
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    private MenuController menuController = new MenuController(this);

	private ImageView backgroundImage;
	private ImageView handImage;
	private FrameLayout barometerFrame;
	private Matrix handMatrix;

	/**
	 * Hand motion state, starting at -180 with no speed in onCreate; it is saved and restored so
	 * the hand keeps moving across a recreation.
	 */
	float handAngle;
	float handSpeed;
	float handAcceleration;
	/**
	 * Smoothed reading in the sensor's own unit; 0 means no reading yet, and the text and trend
	 * code treat it that way.
	 */
	float pressure;
	boolean hasValidPressure;
	private int unitIndex;
	/**
	 * Last value written to the pressure text, in the selected unit and rounded; onMeasureUpdate
	 * compares against it to decide whether to redraw.
	 */
	private float displayedPressure;
	private float conversionFactor;
	private String pressureFormat;
	/**
	 * Smallest displayed change, 0.1 raised to the unit's decimal count, so 2 decimals gives 0.01.
	 */
	private float roundingStep;

	private SensorManager sensorManager;
	private Sensor linearAccelSensor;
	private Sensor gyroSensor;

	long lastStatsUpdate;
	MeasureProvider presenter;
	UsageTracker tracker;

	HandAnimationHandler updateHandler;
    long lastFrameTime;
	long lastGyroTime;
	long lastAccelTime;

    TrendStats trendTracker;

	Handler uiHandler = new StatsHandler(this);

	private SensorListener accelListener = new SensorListener(this);

	private SensorListener gyroListener = new SensorListener(this);

	private UnitSelectionListener unitSelectionListener = new UnitSelectionListener(this);

    void rotateHand(float angle) {
        // The frame and background are looked up again here rather than reusing the fields set in
        // onCreate.
        backgroundImage = (ImageView) findViewById(R.id.barom_background);
        barometerFrame = (FrameLayout) findViewById(R.id.barometer_frame);

        float hw = handImage.getDrawable().getIntrinsicWidth();
        float hh = handImage.getDrawable().getIntrinsicHeight();

        float h = barometerFrame.getHeight();
        float w = barometerFrame.getWidth();

        // The scale fits the background's intrinsic size to the frame's shorter side, e.g. a
        // 800x1200 frame with a 400-pixel-wide background gives s = 800 / 400 = 2, so the hand
        // grows by the same factor as the dial.
        float s;
        if (h < w) {
            s = h / backgroundImage.getDrawable().getIntrinsicHeight();
        } else {
            s = w / backgroundImage.getDrawable().getIntrinsicWidth();
        }

        // The post* calls apply in order, so the rotation happens about the hand's own center
        // before scaling and centering in the frame.
        handMatrix.reset();
        //moving the hand's center to the origin
        handMatrix.postTranslate(-hw / 2.0f, -hh / 2.0f);
        //rotating
        handMatrix.postRotate(angle);
        //scaling with change of screen orientation
        handMatrix.postScale(s, s);
        //translating to the center
        handMatrix.postTranslate(w / 2.0F, h / 2.0F);
        handImage.setImageMatrix(handMatrix);

        handImage.setVisibility(View.VISIBLE);
    }

    void applyUnit(int unitIndex) {
        this.unitIndex = unitIndex;
        Resources resources = getResources();
        TypedArray factors = resources.obtainTypedArray(R.array.measure_conversion_factor);
        TypedArray decimals = resources.obtainTypedArray(R.array.measure_decimals);
        TypedArray unitNames = resources.obtainTypedArray(R.array.measure_unit_array);
        // Missing entries fall back to a factor of 1.0 and 1 decimal.
        conversionFactor = factors.getFloat(unitIndex, 1.0f);
        int roundPos = decimals.getInteger(unitIndex, 1);
        roundingStep = (float)Math.pow(0.1, roundPos);

        // With 1 decimal and a unit name U this builds "%.1f U ▼", which later receives the
        // converted pressure.
        pressureFormat = String.format("%%.%df %s %s", roundPos, unitNames.getString(unitIndex), "\u25BC" );
        factors.recycle();
        decimals.recycle();
        unitNames.recycle();
        //"pressureFormat" is a formatting string
        //Here I call it twice, because it passes two levels of parsing
    }

    private void setupAds(Bundle savedInstanceState) {

        // The interstitial is only requested on a fresh start, not when the activity is recreated
        // from a saved state.
        if (isFreeBuild && interstitialEnabled && (savedInstanceState==null)) {
            interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.arlabs_admob_intersitial1_id));

            interstitialAd.setAdListener(new InterstitialAdListener(this));

            AdRequest request = new AdRequest.Builder()
                    .addTestDevice("E5654622E3A8BCFC8ADE75504E501FA6")
                    .addTestDevice("36A17CD476CC0A4494F16F234DBD057C")
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .build();
            interstitialAd.loadAd(request);
        }

        AdView banner = (AdView)findViewById(R.id.banner);
        if (banner != null) {
            if (isFreeBuild) {
                com.google.a.a.b.a extras = new com.google.a.a.b.a();
                extras.a(65000);
                AdRequest.Builder request = new AdRequest.Builder()
                        .addTestDevice("E5654622E3A8BCFC8ADE75504E501FA6")
                        .addTestDevice("36A17CD476CC0A4494F16F234DBD057C")
                        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                        .addNetworkExtras(extras);

                // Reads the location string that onStop writes under the same key and passes it to
                // the Location constructor.
                SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
                String locationString = preferences.getString("com.arlabs-mobile.barometer.last_location", null);
                if (locationString != null) {
                    Location location = new Location(locationString);
                    request.setLocation(location);
                }
                banner.loadAd(request.build());
            } else {
                // A banner present in a non-free build is hidden instead of loaded.
                banner.setVisibility(View.GONE);
            }
        }
    }

    private void setLevelIcon(ImageView icon, Status.Goodness value) {
        // Invalid maps to 1, Approximated to 2, Accurate to 3, and any other value keeps level 0.
        int level = 0;
        switch (value){
            case Invalid:level=1; break;
            case Approximated: level=2; break;
            case Accurate:level=3; break;
        }
        icon.setImageLevel(level);
    }

    final void updatePressureText(){
        TextView pressureTxt = (TextView)findViewById(R.id.pressureText);
        if (pressure != 0) {
            // Converts and snaps to the rounding step, e.g. 1013.27 with factor 1 and step 0.1
            // gives round(10132.7) * 0.1 = 1013.3.
            displayedPressure = pressure * conversionFactor;
            displayedPressure = Math.round(displayedPressure * (1.0f/roundingStep)) * roundingStep;
            pressureTxt.setText( String.format(pressureFormat, displayedPressure));
        } else {
            pressureTxt.setText("-");
        }
    }

    final void updateTrendIcons() {
        boolean hasTrend = (trendTracker != null) && trendTracker.available;
        float value = 0.0f;
        // Combines how far the pressure sits from 1010 in units of 15 with half the trend, e.g.
        // pressure 1025 and trend 0.4 give 1.0 + 0.2 = 1.2, which selects level 0.
        if (hasValidPressure) value += (pressure - 1010.0f)/15.0f;
        if (hasTrend) value += (trendTracker.trend/2.0f);

        ImageView meteo = (ImageView)findViewById(R.id.image_meteo);
        // The weather icon is hidden only when neither a valid pressure nor a trend is known.
        if (!hasValidPressure && !hasTrend) {
            meteo.setVisibility(View.INVISIBLE);
        } else {
            //level from 0 (highest value) to 4 (lowest value)
            int level = (value < -0.7f)?4:((value<-0.3f)?3:((value<0.3f)?2:((value<0.7f)?1:0)));
            meteo.setVisibility(View.VISIBLE);
            meteo.setImageLevel(level);        }

        // This level belongs to the trend arrow and is separate from the weather icon level above.
        int level = 0;
        if (hasTrend) {
            //level from 1 to 5 for trend values from -1.0 to +1.0, 0 when no trend is known
            //[-1.0, -0.6)->1, [-0.6, -0.25)->2, [-0.25, 0.25]->3, (0.25, 0.6]->4, (0.6, 1.0]->5
            level = (trendTracker.trend < -0.6f)?1:((trendTracker.trend<-0.25f)?2:((trendTracker.trend>0.6f)?5:((trendTracker.trend >0.25f)?4:3)));
        }
        ImageView trend = (ImageView)findViewById(R.id.image_trend);
        trend.setImageLevel(level);
    }

	private void checkPlayServices() {
		// Starts non-zero so that an exception from the availability check still leads to the
		// error dialog; 0 is the success result.
		int res = 1;
		try {
			res = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		} catch (Exception ex) {
		}
		if(res != 0) {
			GooglePlayServicesUtil.getErrorDialog(res, this, 1001, new PlayServicesCancelListener(this)).show();
		}
	}

    public void showInterstitial() {
        // Assumes interstitialAd was created in setupAds; it is only created on the free,
        // interstitial-enabled, fresh-start path.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

	@Override
	public void onMeasureUpdate(MeasureData metrics) {
		TextView altitudeText = (TextView) findViewById(R.id.altitudeText);
		String altitudeString;
		if (metrics.altitudeAccuracy == Status.Goodness.Invalid) {
			altitudeString = "-";
		} else {
			altitudeString = String.format("%.0f m.", metrics.altitude);
		}
		// Text is only set when it changed, avoiding a relayout on every measurement.
		if (!altitudeString.equals(altitudeText.getText())) {
			altitudeText.setText(altitudeString);
		}

		TextView locText = (TextView)findViewById(R.id.locationText);
		String locationString;
		if (metrics.locationAccuracy == Status.Goodness.Invalid) {
			if (metrics.searchingLocation) {
				locationString = "-";
			} else {
				locationString = getResources().getString(R.string.error_noposition);
			}
		} else {
			locationString = metrics.locationName;
		}
		if (!locationString.equals(locText.getText())) {
			locText.setText(locationString);
		}

		setLevelIcon((ImageView)findViewById(R.id.location_icon), metrics.locationAccuracy);
		setLevelIcon((ImageView)findViewById(R.id.altitude_icon), metrics.altitudeAccuracy);

        // While a location search or update runs, the spinner replaces the renew button, so
        // exactly one of the two is visible.
        boolean searchingLocation = metrics.searchingLocation || metrics.updatingLocation;
        View loadB = findViewById(R.id.location_searching);
        loadB.setVisibility(searchingLocation?View.VISIBLE:View.INVISIBLE);
        View renewButton = findViewById(R.id.renew_button);
        renewButton.setVisibility(searchingLocation?View.INVISIBLE:View.VISIBLE);
        View altLoadB = findViewById(R.id.altitude_searching);
        altLoadB.setVisibility(metrics.searchingAltitude?View.VISIBLE:View.INVISIBLE);

        // A jump of more than 0.5 replaces the value outright (this also covers the first reading,
        // since pressure starts at 0). Smaller changes are blended with weight 0.05, e.g. 1013.0
        // and 1013.4 give 1013.0*0.95 + 1013.4*0.05 = 1013.02.
        if (Math.abs(metrics.pressure - pressure) > 0.5f) {
            pressure = metrics.pressure;
        } else {
            pressure = pressure*0.95f + metrics.pressure*(1.0f - 0.95f);
        }
		hasValidPressure = (pressure!=0.0f) && metrics.pressureValid;

		//Animating to display new value
		if (pressure != 0.0f && Math.abs(pressure * conversionFactor - displayedPressure) > roundingStep*0.6f) {
            updatePressureText();
			// Posts one animation frame 20 ms ahead unless one is already queued, so repeated
			// updates do not start parallel frame chains.
			if (!updateHandler.hasMessages(1)) {
                lastFrameTime = SystemClock.uptimeMillis();
                updateHandler.sendEmptyMessageAtTime(1, lastFrameTime + 20);
            }
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barometer);

        // The action bar is styled but hidden; tapping the container lets menuController show it.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_background_color)));
        actionBar.hide();
        View controlsView = findViewById(R.id.container);
        controlsView.setOnClickListener(menuController);

		backgroundImage = (ImageView) findViewById(R.id.barom_background);
		barometerFrame = (FrameLayout) findViewById(R.id.barometer_frame);
		handImage = (ImageView) findViewById(R.id.barom_hand);
		handMatrix = new Matrix();

		handAngle = -180;
		handSpeed = 0;
		handAcceleration = 0;
        pressure = 0;
        hasValidPressure = false;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        unitIndex = preferences.getInt("com.selrovio.barometer.current_unit", 0);
		lastStatsUpdate = 0;
        trendTracker = null;

        // Keys here must match those written in onSaveInstanceState, including the "hand_hangle"
        // spelling.
        if (savedInstanceState != null) {
            handAngle = savedInstanceState.getFloat("com.selrovio.barometer.hand_hangle");
            handSpeed = savedInstanceState.getFloat("com.selrovio.barometer.hand_speed");
            handAcceleration = savedInstanceState.getFloat("com.selrovio.barometer.hand_acceleration");
            lastStatsUpdate = savedInstanceState.getLong("com.selrovio.barometer.last_stats_update");
            trendTracker = new TrendStats(savedInstanceState);
        } else {
            trendTracker = new TrendStats();
        }

        // Must run before any pressure text is drawn, because it sets conversionFactor,
        // roundingStep and pressureFormat.
        applyUnit(unitIndex);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		// Either sensor may be absent and stay null; onResume and onPause check for that before
		// registering or unregistering.
		linearAccelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        lastFrameTime = SystemClock.uptimeMillis();
        updateHandler = new HandAnimationHandler(this);
        handImage.setVisibility(View.INVISIBLE);

        presenter = new MeasureProvider(this, savedInstanceState);
		presenter.setListener(this);
		tracker = new UsageTracker(this);

		// Clears any pending stats message before scheduling exactly one. On a fresh start it
		// fires after 5 s; otherwise it fires relative to lastStatsUpdate on the uptimeMillis
		// clock that sendEmptyMessageAtTime uses.
		uiHandler.removeMessages(0);
		if (lastStatsUpdate == 0) {
            uiHandler.sendEmptyMessageDelayed(0, 5000);
        } else {
            uiHandler.sendEmptyMessageAtTime(0, lastStatsUpdate + 600000);
        }
        // 10 minutes

        Spinner spinner = (Spinner) findViewById(R.id.pressure_spinner);
        spinner.setSelection(unitIndex);
        spinner.setOnItemSelectedListener(unitSelectionListener);

        View pressText = findViewById(R.id.pressureText);
        pressText.setOnClickListener(new PressureClickListener(this));

        View locText = findViewById(R.id.locationText);
        locText.setOnClickListener(new LocationClickListener(this));

        View loadB = findViewById(R.id.location_searching);
        loadB.setVisibility(View.INVISIBLE);
        View altLoadB = findViewById(R.id.altitude_searching);
        altLoadB.setVisibility(View.INVISIBLE);
        View renewButton = findViewById(R.id.renew_button);
        renewButton.setVisibility(View.INVISIBLE);
        // The renew button and the location text share the same click behaviour.
        renewButton.setOnClickListener(new LocationClickListener(this));

        // After recreation the views are filled at once from the presenter's restored data instead
        // of waiting for the next measurement.
        if (savedInstanceState != null) {
            onMeasureUpdate(presenter.getData());
        }
        updateTrendIcons();

        setupAds(savedInstanceState);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.barometer, menu);
		return true;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a press toggles the menu, so holding the key does not toggle
        // repeatedly.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
            menuController.toggle();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The custom menu is hidden before any item is handled.
        menuController.hide();
		switch (item.getItemId()) {
		case R.id.action_about: {

            AboutDialog.newInstance().show(getFragmentManager(), "about");
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    @Override
    protected void onPause() {
        super.onPause();
        presenter.pause();
        if (linearAccelSensor != null) { sensorManager.unregisterListener(accelListener); }
        if (gyroSensor != null) { sensorManager.unregisterListener(gyroListener); }
    }

	@Override
	protected void onResume() {
		super.onResume();
		checkPlayServices();
        // Both sensor timestamps are zeroed before the listeners are registered again.
        lastGyroTime = lastAccelTime = 0;

        if (linearAccelSensor != null) { sensorManager.registerListener(accelListener, linearAccelSensor, SensorManager.SENSOR_DELAY_GAME); }
        if (gyroSensor != null) { sensorManager.registerListener(gyroListener, gyroSensor, SensorManager.SENSOR_DELAY_GAME); }

		presenter.resume();

        lastFrameTime = SystemClock.uptimeMillis();
        // Restarts the animation loop that onPause's callers leave idle; unlike onMeasureUpdate,
        // this does not check for an already queued frame.
        updateHandler.sendEmptyMessageAtTime(1, lastFrameTime + 20);
	}

    @Override
    protected void onSaveInstanceState(Bundle outputState) {
        super.onSaveInstanceState(outputState);
        if (outputState != null) {
            outputState.putFloat("com.selrovio.barometer.hand_hangle", handAngle);
            outputState.putFloat("com.selrovio.barometer.hand_speed", handSpeed);
            outputState.putFloat("com.selrovio.barometer.hand_acceleration", handAcceleration);
            outputState.putLong("com.selrovio.barometer.last_stats_update", lastStatsUpdate);
            // Trend and presenter state are written into the same Bundle that their constructors
            // read in onCreate.
            if (trendTracker != null) { trendTracker.saveState(outputState); }

            if (presenter != null) { presenter.saveState(outputState); }
        }
    }

	@Override
	protected void onStop() {
		super.onStop();
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Persists the unit under the key onCreate reads. The location goes under the key setupAds
		// reads, and only when the presenter has one, so an older saved value is kept otherwise.
		editor.putInt("com.selrovio.barometer.current_unit", unitIndex);
		Location location = presenter.getData().location;
		if (location != null) {
			editor.putString("com.arlabs-mobile.barometer.last_location", location.toString());
		}
		// commit writes synchronously, so the preferences are stored before the tracker is
		// stopped.
		editor.commit();

		tracker.stop();
	}

}
