/*
 * Finds the ground elevation for a device location by trying an ordered list of elevation sources
 * and passing the first answer to a weakly held listener. The sources are web APIs plus an offline
 * reader of terrain files. requestElevation runs one QueryTask at a time and queues later
 * requests; each finished or cancelled task starts the next queued request. Inside a task,
 * queryAll walks the sources and querySource sends each one to its own fetch and parse methods.
 * querySource also updates a shared blacklist that keeps failing or over-quota sources out of
 * later attempts. When the offline reader must first download data, an OfflineQuery entry tracks
 * whether the online path or the later HgtReader callback delivers a value, and decides which of
 * the two reaches the listener.
 */
package com.selrovio.barometer.elevation;

import app.prefs.FileUtils;
import app.prefs.NetworkUtils;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.selrovio.barometer.R;
import com.selrovio.barometer.ApiKeys;
import com.selrovio.barometer.EventNotifier;
import com.selrovio.barometer.RegionDetector;
import com.selrovio.barometer.Settings;
import com.selrovio.utils.ARLabsApp;
import com.selrovio.utils.AsyncTask;
import com.selrovio.utils.SerializableLocation;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as HgtReader's result listener for downloads it triggers, and with
 * EventNotifier so debugLog follows settings reloads.
 */
public class ElevationWebService implements HgtReader.ElevationListener, EventNotifier.Listener
{
	/**
	 * The running task, or null when idle; the task sets it back to null itself on completion or
	 * cancellation, before it starts the next queued request.
	 */
	private QueryTask queryTask = null;
	/**
	 * Counts how many times in a row background requests have cancelled a running task;
	 * requestElevation stops cancelling after three, and only a normal completion resets it.
	 */
	private int retryCount = 0;
	/**
	 * Requests waiting for the current task: push adds at the front and startNextQuery removes
	 * from the back, so queued requests run in arrival order.
	 */
	private LinkedList<LocationRequest> pendingRequests = new LinkedList<>();
	/**
	 * Offline lookups waiting for an HgtReader download, keyed by coordinate; the map is also the
	 * lock shared by the task and onElevationResult.
	 */
	private HashMap<LatLng, OfflineQuery> offlineQueries = new HashMap<>();
	/**
	 * A request closer than this to the active or next queued location is dropped while a task
	 * runs; with 50, a new fix 30 m away is ignored.
	 */
	private float minDistance = 0;
	private boolean blacklistEnabled = true;

	/**
	 * The request most recently given to startQuery; getLastLocation and onCancelled fall back to
	 * it.
	 */
	private LocationRequest lastRequest = null;
	private HgtReader hgtReader = null;
	private boolean debugLog = false;

	private void startQuery(final LocationRequest locationRequest)
	{
		// Set before the task starts so that onCancelled can still find the request if the task is
		// cancelled before runInBackground stores it.
		lastRequest = locationRequest;

		queryTask = new QueryTask();
		queryTask.executeTask(locationRequest);
	}

	/**
	 * Held weakly so the service does not keep the listener alive; once it is collected,
	 * notifications are silently dropped.
	 */
	private WeakReference<ElevationListener> listener = new WeakReference<>(null);

	/**
	 * onElevationReceived gets a found value; onElevationFailed gets the task's restricted flag as
	 * connectionAlive and whether the request allowed downloads as tryToRetry.
	 */
	public interface ElevationListener
	{
		void onElevationReceived(ElevationData result);

		void onElevationFailed(boolean connectionAlive, boolean tryToRetry);
	}

	/**
	 * A non-null result goes to onElevationReceived and the two flags are then unused; a null
	 * result becomes onElevationFailed.
	 */
	private void notifyListener(ElevationData result, boolean connectionAlive, boolean tryToRetry)
	{
		final ElevationListener listener = this.listener.get();
		if (listener != null)
		{
			if (result != null)
			{
				listener.onElevationReceived(result);
			}
			else
			{
				listener.onElevationFailed(connectionAlive, tryToRetry);
			}
		}
	}

	public ElevationWebService()
	{
		hgtReader = new HgtReader();
		hgtReader.setResultListener(this);
		debugLog = Settings.getInstance().getLogLevel().isMediumOrAbove();
		EventNotifier.getInstance().addListener(this);
	}

	@Override
	public void onEvent(EventNotifier.Event event)
	{
		switch (event)
		{
			case Settings_Reload:
				debugLog = Settings.getInstance().getLogLevel().isMediumOrAbove();
				break;
		}
	}

	/**
	 * Called by HgtReader when a download it was asked for finishes. The OfflineQuery for that
	 * coordinate is advanced under the lock; if there is none, for example because a background
	 * request cleared the map, the result is dropped. The value reaches the listener only if the
	 * query was still pending and the status is OK.
	 */
	@Override
	public void onElevationResult(HgtReader.ElevationResult result)
	{
		final boolean resultValid = result.status == HgtReader.ResultStatus.OK;
		boolean ignoreResult = true;
		boolean cancelTask = false;
		OfflineQuery requestedOffline = null;
		// Find matching request
		synchronized (offlineQueries)
		{
			requestedOffline = offlineQueries.get(result.location);
			if (requestedOffline != null)
			{
				// Pending means Requested, Requested_FoundOnline or Requested_NotFoundOnline;
				// after Requested_FoundOnline_IgnoreOffline the offline value is discarded.
				ignoreResult = !requestedOffline.isPending();

				if (resultValid)
				{
					requestedOffline.markFoundOffline();
				}
				else
				{
					requestedOffline.markNotFoundOffline();
				}

				// Not completed after marking means this was the first of the two outcomes, so the
				// online task for this request is still running; with a valid value it is
				// cancelled below, and its finishOffline then sees FoundOffline and stays silent.
				if (!requestedOffline.isCompleted())
				{
					cancelTask = true;
				}
				else
				{
					offlineQueries.remove(result.location);
				}
			}
		}

		if (debugLog)
		{
			Log.d("ElevationWebService", String.format("onElevationResult: (%.2f,%.2f), Result: %s, Notify: %s",
					result.location.mLat, result.location.mLon, result.status.toString(), Boolean.toString(!ignoreResult)));
		}
		if (debugLog)
		{
			Log.d("ElevationWebService", String.format("mOfflinePending: %d elements", offlineQueries.size()));
		}

		if (!ignoreResult)
		{
			if (resultValid)
			{
				if (cancelTask)
				{
					queryTask.cancelTask(false);
				}

				// The offline value takes the original request's location and fix time; the
				// reader's relief value is used as vertical accuracy.
				ElevationWebService.ElevationData elevationData = new ElevationWebService.ElevationData((float) result.elevation);
				elevationData.mWebSource = ElevationWebService.Sources.OFFLINE;
				elevationData.location = new Location(requestedOffline.location);
				elevationData.mMeasureTime = requestedOffline.location.getTime();
				elevationData.mVerAccuracy = (float) result.relief;

				notifyListener(elevationData, false, false);
			}
		}
	}

	/**
	 * Handles one LocationRequest. callOnPreExecute takes a snapshot of the context, source order
	 * and connectivity, and runInBackground runs queryAll. callOnPostExecute or onCancelled then
	 * settles the offline bookkeeping, starts the next queued request and notifies the listener.
	 */
	private class QueryTask extends AsyncTask<LocationRequest, Void, ElevationData>
	{
		private LocationRequest request;
		/**
		 * Starts as "no network at start", which blocks online sources in queryAll, and is then
		 * overwritten by queryAll's summary before being passed to the listener.
		 */
		private boolean restricted = false;
		private Context context;
		Sources[] sources;

		/**
		 * Blocks a source for timeoutMin minutes. The three free Geonames sources are blocked
		 * together, so a quota failure on one also rules out the other two; premium Geonames
		 * sources are blocked one by one.
		 */
		private void blacklistSource(Sources source, int timeoutMin)
		{
			BlackList blackList = com.selrovio.barometer.Status.getInstance().mElevationSourcesBlackList;
			if (source == Sources.GEONAMES_SRTM1 || source == Sources.GEONAMES_SRTM3 || source == Sources.GEONAMES_ASTER)
			{
				blackList.mList[Sources.GEONAMES_SRTM1.ordinal()].blockFor(timeoutMin);
				blackList.mList[Sources.GEONAMES_SRTM3.ordinal()].blockFor(timeoutMin);
				blackList.mList[Sources.GEONAMES_ASTER.ordinal()].blockFor(timeoutMin);
			}
			else
			{
				BlackListEntry entry = blackList.mList[source.ordinal()];
				entry.blockFor(timeoutMin);
			}
		}

		@Override
		protected void callOnPreExecute()
		{
			super.callOnPreExecute();

			context = ARLabsApp.getAppContext();
			sources = Settings.getInstance().getElevationSources();
			restricted = !NetworkUtils.isNetworkConnected();
		}

		@Override
		protected ElevationData runInBackground(LocationRequest... params)
		{
			request = params[0];
			ElevationData result = queryAll();
			return result;
		}

		/**
		 * Starts the oldest queued request, if there is one; the queue is owned by the service, so
		 * this runs once per finished or cancelled task.
		 */
		private void startNextQuery()
		{
			if (!pendingRequests.isEmpty())
			{
				final LocationRequest locationRequest = pendingRequests.removeLast();

				startQuery(locationRequest);
			}
		}

		/**
		 * Records the online outcome in this request's OfflineQuery and returns whether this task
		 * may notify. It returns true when no offline lookup is tracked and false when the offline
		 * callback has already delivered a value. If the request does not allow retry, a found
		 * online value moves the query to IgnoreOffline, so a later offline value is not passed
		 * on.
		 */
		private boolean finishOffline(boolean found)
		{
			boolean resultNotified = true;

			// Find matching request
			synchronized (offlineQueries)
			{
				final LatLng latLng = new LatLng(request.location);
				OfflineQuery requestedOffline = offlineQueries.get(latLng);
				if (requestedOffline != null)
				{
					resultNotified = !requestedOffline.isFoundOffline();
					if (found)
					{
						requestedOffline.markFoundOnline(!request.requestConfig.allowsRetry());
					}
					else
					{
						requestedOffline.markNotFoundOnline();
					}

					if (requestedOffline.isCompleted())
					{
						offlineQueries.remove(latLng);
					}
				}
			}

			return resultNotified;
		}

		@Override
		protected void onCancelled(ElevationData result)
		{
			super.onCancelled(result);

			// The request is not set yet if the task was cancelled before it ran
			if (request == null)
			{
				request = lastRequest;
			}

			final boolean resultNotified = finishOffline((result != null));
			boolean ignoreResult = !resultNotified;

			if (debugLog)
			{
				Log.d("ElevationWebService", String.format("onCancelled: (%.2f,%.2f), Result: %s, Ignore: %s",
						request.location.getLatitude(), request.location.getLongitude(),
						((result != null) ? "Valid" : "null"), Boolean.toString(ignoreResult)));
			}
			if (debugLog)
			{
				Log.d("ElevationWebService", String.format("mOfflinePending: %d elements", offlineQueries.size()));
			}

			// Read before queryTask is reset; a request that allowed downloads is reported with
			// tryToRetry set.
			final boolean tryToRetry = request.requestConfig.allowsDownload();

			// Set to null before startNextQuery so that, with an empty queue, the service reads as
			// idle; startQuery replaces it if a request is waiting.
			queryTask = null;
			startNextQuery();

			// A cancelled task notifies only when it carries a value; a cancellation without a
			// value sends no failure.
			if (resultNotified)
			{
				if (result != null)
				{
					notifyListener(result, restricted, tryToRetry);
				}
			}
		}

		@Override
		protected void callOnPostExecute(ElevationData result)
		{
			super.callOnPostExecute(result);

			final boolean resultNotified = finishOffline((result != null));
			boolean ignoreResult = !resultNotified;

			if (debugLog)
			{
				Log.d("ElevationWebService", String.format("onPostExecute: (%.2f,%.2f), Result: %s, Notify: %s",
						request.location.getLatitude(), request.location.getLongitude(),
						((result != null) ? "Valid" : "null"), Boolean.toString(!ignoreResult)));
			}
			if (debugLog)
			{
				Log.d("ElevationWebService", String.format("mOfflinePending: %d elements", offlineQueries.size()));
			}

			// Reset only on normal completion, so cancellations that end in onCancelled keep
			// adding to the three-in-a-row limit.
			retryCount = 0;

			final boolean tryToRetry = request.requestConfig.allowsDownload();

			queryTask = null;
			startNextQuery();

			if (resultNotified)
			{
				// A null result here reaches the listener as onElevationFailed.
				notifyListener(result, restricted, tryToRetry);
			}
		}

		/**
		 * checkWindow is in milliseconds and narrows the blacklist test: a source whose block ends
		 * within checkWindow from now counts as available. After that, each source has latitude or
		 * region bounds, and NONE has no case and falls through to false. Example: at latitude 62
		 * the SRTM sources and MapQuest are rejected, while ASTER (below 83) is accepted.
		 */
		private boolean isSourceAvailable(Sources source, int checkWindow)
		{
			boolean resultBlackListed = com.selrovio.barometer.Status.getInstance().mElevationSourcesBlackList.mList[source.ordinal()].isBlacklisted(request.location, checkWindow);
			if (resultBlackListed)
			{
				return false;
			}

			final double lat = request.location.getLatitude();

			switch (source)
			{
				case GEONAMES_SRTM1:
				case GEONAMES_PREMIUM_SRTM1:
					final boolean result = (lat < 60.0 && lat > -56.0);
					return result;

				case USGS:
					boolean resultUsgs = RegionDetector.getInstance().isInSupportedRegion(request.location);
					return resultUsgs;

				case EARTHTOOLS:
					final double lon = request.location.getLongitude();
					// Two latitude/longitude boxes; for example (48, 11) lies inside the first one
					// and (40, -100) inside the second.
					boolean resultAT = (lat < 60 && lat > 35 && lon < 35 && lon > -15) ||
							(lat < 50 && lat > 20 && lon < -65 && lon > -125);
					return resultAT;

				case GEONAMES_SRTM3:
					boolean resultGNSRTM3 = (lat < 60.0 && lat > -56.0);
					return resultGNSRTM3;

				case GOOGLE:
				case GOOGLE_ANONYM:
					return true;

				case MAPQUEST:
					final boolean resultMQ = (lat < 60 && lat > -56);
					return resultMQ;

				case GEONAMES_ASTER:
				case GEONAMES_PREMIUM_ASTER:
					final boolean resultAster = (lat < 83.0 && lat > -65.0);
					return resultAster;

				case OFFLINE:
					// Offline bounds include the edges, unlike the strict bounds of the online
					// sources.
					final boolean resultOffline = (lat <= 60 && lat >= -56);
					return resultOffline;
			}

			return false;
		}

		/**
		 * Returns the index of the next usable source after i, or -1. Requests that do not allow
		 * downloads may use only the offline source. Example: with sources [GOOGLE, OFFLINE] and
		 * no download permission, nextSource(-1) skips index 0 and returns 1.
		 */
		private int nextSource(int i)
		{
			boolean foregroundRequest = request.requestConfig.allowsDownload();

			i++;
			int nextAvailableSource = -1;
			while ((nextAvailableSource == -1) && (i < sources.length))
			{
				Sources source = sources[i];
				if ((foregroundRequest || source.isOffline()) && isSourceAvailable(source, 0))
				{
					nextAvailableSource = i;
				}
				i++;
			}
			return nextAvailableSource;
		}

		/**
		 * Returns the first online source, in settings order, that passes isSourceAvailable with
		 * the given window, or -1; the offline source is never chosen here.
		 */
		private int findAvailableSource(int checkWindow)
		{
			int anySource = -1;
			int i = 0;
			while (i < sources.length)
			{
				Sources source = sources[i];
				final boolean uses = !source.isOffline();
				if (uses)
				{
					final boolean isAvailable = isSourceAvailable(sources[i], checkWindow);
					if (isAvailable)
					{
						anySource = i;
						break;
					}
				}
				i++;
			}
			return anySource;
		}

		/**
		 * Prefers an online source whose block ends within an hour, then within a day. Example:
		 * GOOGLE blocked for 12 h by QUOTA_DAY and USGS for 30 min; the first pass rejects GOOGLE
		 * and returns USGS.
		 */
		private int findFallbackSource()
		{
			int anySourceBL1h = findAvailableSource(60 * 60 * 1000); // 1 hour
			if (anySourceBL1h == -1)
			{
				anySourceBL1h = findAvailableSource(24 * 60 * 60 * 1000); // 24 hours
			}

			return anySourceBL1h;
		}

		/**
		 * Copies the options for HgtReader, keeping cache, foreground, priority and retry flags
		 * and forcing the second constructor flag to true.
		 */
		private FetchOptions copyRequest(FetchOptions fetchOptions)
		{
			return new FetchOptions(fetchOptions.usesCache(),
					true,
					fetchOptions.isForeground(),
					fetchOptions.isPriority(),
					fetchOptions.allowsRetry());
		}

		/**
		 * Walks the sources from nextSource until one returns ElevationData, the task is
		 * cancelled, or no source is left. Along the way it collects flags for Geonames and
		 * network blocking. It then recomputes restricted and may make one fallback query to an
		 * online source.
		 */
		private ElevationData queryAll()
		{
			ElevationData resultELevation = null;
			boolean blockNetworkError = false;
			boolean blockGeonamesNetworkError = false;
			int usedNetworkSources = 0;

			// Only background requests clear the map, which drops every offline lookup still
			// waiting, so their later HgtReader callbacks are ignored.
			boolean foregroundRequest = request.requestConfig.isForeground();
			if (!foregroundRequest)
			{
				synchronized (offlineQueries)
				{
					offlineQueries.clear(); // starting a new background request cancels all pending
				}
			}

			// start from the best sources that is available at the moment.
			// If it fails, try another ones
			int i = -1;
			i = nextSource(i);
			while (!isTaskCancelled() && resultELevation == null && i >= 0)
			{
				final Sources source = sources[i];
				final boolean isOffline = source.isOffline();
				if (!isOffline)
				{
					usedNetworkSources++;
				}

				QueryAnswer answer = null;

				// A blocked source still counts in usedNetworkSources but leaves answer null, so
				// no flag changes.
				boolean sourceBlocked = (source.isGeonames() && blockGeonamesNetworkError);

				if (!sourceBlocked)
				{
					sourceBlocked = (restricted && !isOffline);
				}

				if (!sourceBlocked)
				{
					answer = querySource(source);
				}

				// A null answer, from a blocked source or a parser that returned nothing, just
				// moves on to the next source.
				if (answer instanceof ElevationData)
				{
					resultELevation = (ElevationData) answer;
				}
				else if (answer instanceof QueryFail)
				{
					QueryFail failReason = (QueryFail) answer;
					boolean networkError = failReason.mReason.isNetworkError();
					if (!isOffline)
					{
						// remember whether an online source failed for a reason other than the network
						blockNetworkError = blockNetworkError || !networkError;
					}

					// after a network error on a Geonames source, skip the other Geonames sources
					blockGeonamesNetworkError = blockGeonamesNetworkError || (networkError && source.isGeonames());
				}

				if (resultELevation == null)
				{
					i = nextSource(i);
				}
			}

			// True only when at least two online sources were counted and none failed for a reason
			// other than the network. Example: GOOGLE and USGS both failing with NO_ANSWER gives
			// true, while one WRONG_ANSWER gives false.
			restricted = !blockNetworkError && (usedNetworkSources >= 2);

			if (resultELevation == null && !isTaskCancelled())
			{
				// No online source was tried yet: ask the first online source that is not blacklisted for long
				if (usedNetworkSources == 0 && request.requestConfig.allowsDownload())
				{
					int anySource = findFallbackSource();
					if (anySource >= 0)
					{
						// The fallback query is made even when restricted or a Geonames network
						// error blocked sources in the loop.
						QueryAnswer answer = querySource(sources[anySource]);
						usedNetworkSources++;

						if (answer instanceof ElevationData)
						{
							resultELevation = (ElevationData) answer;
						}
					}
				}

				if (usedNetworkSources > 0 && resultELevation == null)
				{
					// Logged only when some online source was counted; offline-only failures are
					// not logged here.
					ARLabsApp.getInstance().logFailure("Log_WebEl", "Fail_ALL");
				}
			}

			return resultELevation;
		}

		/**
		 * Runs the per-service query for one source, then handles the answer: a value gets source,
		 * location copy and time and clears the source's blacklist entry, while a failure may
		 * block the source according to its reason and is reported to analytics. EARTHTOOLS and
		 * NONE have no case here, so they return null with no blacklisting or report.
		 */
		private QueryAnswer querySource(Sources source)
		{
			QueryAnswer resultAnswer = null;
			ARLabsApp.getInstance().createEventWithParam("Log_WebEl", "Request").addParam("Elevation_Src", source.toString()).send();

			switch (source)
			{
				case OFFLINE:
					resultAnswer = queryOffline();
					break;

				case GOOGLE:
				case GOOGLE_ANONYM:
					resultAnswer = queryGoogle(source);
					break;

				case USGS:
					resultAnswer = queryUsgs();
					break;

				case GEONAMES_SRTM1:
				case GEONAMES_SRTM3:
				case GEONAMES_ASTER:
				case GEONAMES_PREMIUM_SRTM1:
				case GEONAMES_PREMIUM_ASTER:
					resultAnswer = queryOpenTopo(source);
					break;

				case MAPQUEST:
					resultAnswer = queryMapQuest();
					break;
			}

			BlackList blackList = com.selrovio.barometer.Status.getInstance().mElevationSourcesBlackList;
			BlackListEntry blackEntry = blackList.mList[source.ordinal()];

			// process answer
			if (resultAnswer instanceof ElevationData)
			{
				ElevationData elevationData = (ElevationData) resultAnswer;
				elevationData.mWebSource = source;
				elevationData.location = new Location(request.location);
				elevationData.mMeasureTime = request.location.getTime();

				// A success clears the soft-block count, the timeout and any blocked location for
				// this source.
				blackEntry.reset();
				if (debugLog)
				{
					Log.d("ElevationWebService", String.format("QueryService (%s): (%.2f,%.2f), Elevation: %.0f", source.toString(), elevationData.location.getLatitude(), elevationData.location.getLongitude(), elevationData.mAltitude));
				}
				return resultAnswer;
			}
			else if (resultAnswer instanceof QueryFail)
			{
				QueryFail failReason = (QueryFail) resultAnswer;
				QueryFailReason reason = failReason.mReason;
				if (blacklistEnabled)
				{
					switch (reason)
					{
						case NO_ANSWER:
							// Each NO_ANSWER in a row blocks the source longer; see softBlock.
							blackEntry.softBlock();
							break;

						case NO_DATA:
							// An offline miss is not blocked; an online miss blocks only queries
							// near this location, for one day.
							if (source != Sources.OFFLINE)
							{
								blackEntry.blockLocation(1, request.location);
							}
							break;

						case QUOTA_MONTH:
						case QUOTA_WEEK:
							// Durations are minutes: 24 h for monthly or weekly quota, 12 h daily,
							// 30 min hourly.
							blacklistSource(source, 60 * 24);
							break;

						case QUOTA_DAY:
							blacklistSource(source, 60 * 12);
							break;

						case QUOTA_HOUR:
							blacklistSource(source, 30);
							break;

						case SERVER_BUSY:
							blackEntry.blockFor(1);
							break;
					}
				}

				failReason.report();

				if (debugLog)
				{
					Log.d("ElevationWebService", String.format("QueryService Failed (%s): Reason: %s", source.toString(), reason.toString()));
				}
			}
			return resultAnswer;
		}

		/**
		 * Returns the response body as a String, or a QueryFail: REDIRECTED when the final host
		 * differs from the requested one, NO_ANSWER on any IOException. Callers tell the two apart
		 * with instanceof.
		 */
		private Object fetchUrl(String urlString, Sources source)
		{
			URL url = null;
			HttpURLConnection urlConnection = null;
			InputStream in = null;

			Object resultString = null;
			try
			{
				url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				in = new BufferedInputStream(urlConnection.getInputStream());
				final String mainHost = url.getHost();
				final String resHost = urlConnection.getURL().getHost();
				// After getInputStream, getURL gives the URL after any redirects HttpURLConnection
				// followed, so a changed host means the answer came from elsewhere.
				if (!mainHost.equals(resHost))
				{
					resultString = new QueryFail(QueryFailReason.REDIRECTED, source);
				}
				else
				{
					resultString = NetworkUtils.readStream(in);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// HttpURLConnection throws an IOException from getInputStream on an HTTP error
				// status, so error responses also end up as NO_ANSWER.
				resultString = new QueryFail(QueryFailReason.NO_ANSWER, source);
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
					}
				}
				if (urlConnection != null)
				{
					urlConnection.disconnect();
				}
			}
			return resultString;
		}

		private QueryAnswer queryOpenTopo(Sources source)
		{
			// Only the premium Geonames sources go on to a request; the free ones return null,
			// which queryAll skips without blacklisting.
			if (!source.isGeonamesPremium())
			{
				return null;
			}

			String sourceStr = null;
			switch (source)
			{
				case GEONAMES_SRTM1:
				case GEONAMES_PREMIUM_SRTM1:
					sourceStr = context.getResources().getString(R.string.elevation_geonames_method_srtm1);
					break;

				case GEONAMES_SRTM3:
					sourceStr = context.getResources().getString(R.string.elevation_geonames_method_srtm3);
					break;

				case GEONAMES_ASTER:
				case GEONAMES_PREMIUM_ASTER:
					sourceStr = context.getResources().getString(R.string.elevation_geonames_method_aster);
					break;
			}

			String urlString = context.getResources().getString(R.string.elevation_geonames_url);
			final String googleKey = ApiKeys.getInstance().getKey(2);
			// A null Locale turns localization off, so the coordinates are always formatted with a
			// dot as decimal separator.
			final String formatted = String.format((Locale) null, urlString, sourceStr, request.location.getLatitude(), request.location.getLongitude(), googleKey);

			Object result = fetchUrl(formatted, source);
			if (result instanceof QueryAnswer)
			{
				return (QueryAnswer) result;
			}
			else if (result instanceof String)
			{
				return parseOpenTopo((String) result, source);
			}
			return null;
		}

		/**
		 * -32768 marks "no value" and anything above -9999 counts as an elevation. srtm1 is read
		 * first and srtm3 or astergdem override it; with neither, the status value is mapped to a
		 * failure reason. Example: {"srtm3": 312} gives 312, and {"srtm3": -32768} gives NO_DATA.
		 */
		private QueryAnswer parseOpenTopo(String queryResult, Sources source)
		{
			try
			{
				JSONObject jWholeObject = new JSONObject(queryResult);

				float resultO = -32768.0f;

				if (jWholeObject.has("srtm1"))
				{
					double elevation = jWholeObject.optDouble("srtm1", -32768.0f);
					resultO = (float) elevation;
				}

				QueryFail failResult = null;

				if (jWholeObject.has("srtm3"))
				{
					double elevation = jWholeObject.optDouble("srtm3", resultO);
					resultO = (float) elevation;
				}
				else if (jWholeObject.has("astergdem"))
				{
					double elevation = jWholeObject.optDouble("astergdem", resultO);
					resultO = (float) elevation;
				}
				else
				{
					JSONObject jStatus = jWholeObject.optJSONObject("status");
					if (jStatus != null)
					{
						int value = jStatus.optInt("value", 0);
						switch (value)
						{
							case 10:
								failResult = new QueryFail(QueryFailReason.QUOTA_WEEK, source);
								break;
							case 12:
							case 14:
							case 21:
							case 23:
								failResult = new QueryFail(QueryFailReason.WRONG_ANSWER, source);
								break;

							case 13:
							case 22:
								failResult = new QueryFail(QueryFailReason.SERVER_BUSY, source);
								break;

							case 18:
								failResult = new QueryFail(QueryFailReason.QUOTA_DAY, source);
								break;
							case 20:
								failResult = new QueryFail(QueryFailReason.QUOTA_WEEK, source);
								break;

							case 19:
								failResult = new QueryFail(QueryFailReason.QUOTA_HOUR, source);
								break;

							// Unlisted status values leave failResult null, which ends as NO_DATA
							// below.
							default:
								break;
						}
					}
				}

				if (resultO > -9999)
				{
					return new ElevationData(resultO);
				}

				if (failResult != null)
				{
					return failResult;
				}

				return new QueryFail(QueryFailReason.NO_DATA, source);
			}
			catch (JSONException e)
			{
				QueryFail result = new QueryFail(QueryFailReason.WRONG_ANSWER, source);
				e.printStackTrace();
				return result;
			}
		}

		private QueryAnswer queryGoogle(Sources source)
		{
			String urlString = context.getResources().getString(source == Sources.GOOGLE_ANONYM ? R.string.elevation_googleapi_anonym_url : R.string.elevation_googleapi_url);
			final String googleKey = ApiKeys.getInstance().getKey(0);
			String fullRequest = String.format((Locale) null, urlString, request.location.getLatitude(), request.location.getLongitude(), googleKey);

			Object result = fetchUrl(fullRequest, source);
			if (result instanceof QueryAnswer)
			{
				return (QueryAnswer) result;
			}
			else if (result instanceof String)
			{
				return parseGoogle((String) result, source);
			}
			return null;
		}

		/**
		 * Returns ElevationData for status OK, a QueryFail for OVER_QUERY_LIMIT, REQUEST_DENIED or
		 * unparsable JSON, and null for any other status.
		 */
		private QueryAnswer parseGoogle(String queryResult, Sources source)
		{
			try
			{
				JSONObject jWholeObject = new JSONObject(queryResult);
				// A missing status is treated as REQUEST_DENIED.
				String status = jWholeObject.optString("status", "REQUEST_DENIED");
				if ("OK".equals(status))
				{
					JSONArray jArray = jWholeObject.getJSONArray("results");
					JSONObject jResultsObject = jArray.getJSONObject(0);
					float altitude = (float) jResultsObject.getDouble("elevation");

					// A negative elevation is raised to 0 unless RegionDetector reports the
					// location as a mixed region.
					if ((altitude < 0) && !RegionDetector.getInstance().isInMixedRegion(request.location))
					{
						altitude = 0;
					}

					// The reported resolution becomes the horizontal accuracy, 0 when absent.
					float accuracy = (float) jResultsObject.optDouble("resolution", 0);

					return new ElevationData(altitude, accuracy);
				}
				else
				{
					if ("OVER_QUERY_LIMIT".equals(status))
					{
						final BlackList blackList = com.selrovio.barometer.Status.getInstance().mElevationSourcesBlackList;

						// The first time over quota counts as busy server, the next one as daily quota
						QueryFailReason reason;
						if (!blackList.mGoogleServiceJustOverQuota)
						{
							reason = QueryFailReason.SERVER_BUSY;
							blackList.mGoogleServiceJustOverQuota = true;
						}
						else
						{
							// SERVER_BUSY blocks for one minute in querySource, QUOTA_DAY for 12
							// hours.
							reason = QueryFailReason.QUOTA_DAY;
						}

						QueryFail result = new QueryFail(reason, source);
						return result;
					}
					else if ("REQUEST_DENIED".equals(status))
					{
						QueryFail result = new QueryFail(QueryFailReason.WRONG_ANSWER, source);
						result.reportFull(request.location, queryResult);
						return result;
					}
				}
			}
			catch (JSONException e)
			{
				QueryFail result = new QueryFail(QueryFailReason.WRONG_ANSWER, source);
				result.reportFull(request.location, queryResult);
				e.printStackTrace();
				return result;
			}

			return null;
		}

		private QueryAnswer queryUsgs()
		{
			String urlString = context.getResources().getString(R.string.elevation_usgsapi_url);
			final String formatted = String.format((Locale) null, urlString, request.location.getLatitude(), request.location.getLongitude());

			Object result = fetchUrl(formatted, Sources.USGS);
			if (result instanceof QueryAnswer)
			{
				return (QueryAnswer) result;
			}
			else if (result instanceof String)
			{
				return parseUsgs((String) result);
			}
			else
			{
				return null;
			}
		}

		/**
		 * The elevation must sit under USGS_Elevation_Point_Query_Service then Elevation_Query; a
		 * missing structure is WRONG_ANSWER and -32768 or below -9999 is NO_DATA. Any exception,
		 * not only JSON errors, becomes WRONG_ANSWER.
		 */
		private QueryAnswer parseUsgs(String queryResult)
		{
			try
			{
				JSONObject jWholeObject = new JSONObject(queryResult);
				JSONObject jObjectMain = jWholeObject.optJSONObject("USGS_Elevation_Point_Query_Service");
				JSONObject jResults = null;
				if (jObjectMain != null)
				{
					jResults = jObjectMain.optJSONObject("Elevation_Query");
				}

				if (jResults != null)
				{
					float altitude = (float) jResults.optDouble("Elevation", -32768);
					if (altitude > -9999)
					{
						return new ElevationData(altitude);
					}
					else
					{
						QueryFail result = new QueryFail(QueryFailReason.NO_DATA, Sources.USGS);
						result.reportWithLocation(request.location);
						return result;
					}
				}
				else
				{
					QueryFail result = new QueryFail(QueryFailReason.WRONG_ANSWER, Sources.USGS);
					result.reportFull(request.location, queryResult);
					return result;
				}
			}
			catch (Exception e)
			{
				QueryFail result = new QueryFail(QueryFailReason.WRONG_ANSWER, Sources.USGS);
				e.printStackTrace();
				return result;
			}
		}

		private QueryAnswer queryMapQuest()
		{
			String urlString = context.getResources().getString(R.string.elevation_mapquest_url);
			String key = ApiKeys.getInstance().getKey(5);
			final String formatted = String.format((Locale) null, urlString, request.location.getLatitude(), request.location.getLongitude(), key);

			Object result = fetchUrl(formatted, Sources.MAPQUEST);
			if (result instanceof QueryAnswer)
			{
				return (QueryAnswer) result;
			}
			else if (result instanceof String)
			{
				return parseMapQuest((String) result);
			}
			else
			{
				return null;
			}
		}

		/**
		 * A missing elevationProfile array makes getJSONArray throw, and a missing height makes
		 * getDouble throw, so both become WRONG_ANSWER through the catch. An empty array is
		 * reported with the full reply.
		 */
		private QueryAnswer parseMapQuest(String queryResult)
		{
			try
			{
				JSONObject jWholeObject = new JSONObject(queryResult);
				JSONArray jArray = jWholeObject.getJSONArray("elevationProfile");
				JSONObject jResultsObject = jArray.optJSONObject(0);

				QueryFail result = null;
				if (jResultsObject != null)
				{
					float height = (float) jResultsObject.getDouble("height");
					if (height > -9999)
					{
						return new ElevationData(height);
					}
					else
					{
						result = new QueryFail(QueryFailReason.NO_DATA, Sources.MAPQUEST);
						result.reportWithLocation(request.location);
					}
				}

				if (result == null)
				{
					result = new QueryFail(QueryFailReason.WRONG_ANSWER, Sources.MAPQUEST);
					result.reportFull(request.location, queryResult);
				}
				return result;
			}
			catch (JSONException e)
			{
				QueryFail result = new QueryFail(QueryFailReason.WRONG_ANSWER, Sources.MAPQUEST);
				e.printStackTrace();
				return result;
			}
		}

		/**
		 * Maps the HgtReader status to a value or failure reason. Downloading registers an
		 * OfflineQuery so that the later callback can deliver the value.
		 */
		private QueryAnswer queryOffline()
		{
			HgtReader.ElevationResult result = null;

			// Because onElevationResult takes the same lock, a callback arriving on another thread
			// cannot search the map before the Downloading entry is put.
			synchronized (offlineQueries)
			{
				result = hgtReader.requestElevation(request.location, copyRequest(request.requestConfig));
				if (debugLog)
				{
					Log.d("ElevationWebService", String.format((Locale) null, "HgtReader.getElevation: (%.2f,%.2f), Result: %s",
							request.location.getLatitude(), request.location.getLongitude(), result.status.toString()));
				}
				if (debugLog)
				{
					Log.d("ElevationWebService", String.format("mOfflinePending: %d elements", offlineQueries.size()));
				}

				switch (result.status)
				{
					case OK:
						ElevationData data = new ElevationData((float) result.elevation);
						data.mVerAccuracy = (float) result.relief;
						return data;

					case FailRetry:
						return new QueryFail(QueryFailReason.RETRY, Sources.OFFLINE);

					case Downloading:
						// set offline pending and wait for a listener callback
						offlineQueries.put(new LatLng(request.location), new OfflineQuery(request.location));
						return new QueryFail(QueryFailReason.DOWNLOADING, Sources.OFFLINE);

					case NoValue:
						return new QueryFail(QueryFailReason.NO_DATA, Sources.OFFLINE);

					case Fail:
						// A reader failure counts as SERVER_BUSY, so querySource does not block
						// the offline source unless blacklisting treats it as such.
						return new QueryFail(QueryFailReason.SERVER_BUSY, Sources.OFFLINE);
				}
			}

			return null;
		}
	}

//-------------------------------------------------------------------------------------------------------------------------------

	public Location getLastLocation()
	{
		// While a task runs, returns the location of the next queued request, or the current one
		// when the queue is empty; null when idle.
		return queryTask == null ? null :
				(pendingRequests.isEmpty() ? lastRequest.location : pendingRequests.getLast().location);
	}

	public boolean isQuerying()
	{
		return queryTask != null;
	}

	public void setListener(ElevationListener listener)
	{
		this.listener = new WeakReference<ElevationListener>(listener);
	}

	public void setMinDistance(float distance)
	{
		minDistance = distance;
	}

	/**
	 * Starts a task at once when idle. Otherwise the request is dropped when within minDistance of
	 * getLastLocation. A foreground request is queued behind the running task; a background
	 * request cancels a running task (at most three times in a row), clears the queue and waits as
	 * the only pending request.
	 */
	public void requestElevation(Location location, FetchOptions requestConfig)
	{
		if (queryTask != null) // Some active request
		{
		    // getLastLocation is non-null here because a non-null queryTask means startQuery has
		    // already set lastRequest.
		    final float locDiff = getLastLocation().distanceTo(location);
			final boolean locationChanged = locDiff >= minDistance;
			if (!locationChanged) // The new request has overlapping location with the old one
			{
				return;
			}

			if (requestConfig.isForeground())
			{
				// Let the current task to complete, order the needed new one

				// Make a copy of location
				pendingRequests.push(new LocationRequest(new Location(location), requestConfig));
			}
			else
			{
				// If running, cancel the task, at most 3 times in a row
				if (queryTask.getTaskStatus() == AsyncTask.Status.RUNNING && ++retryCount <= 3)
					queryTask.cancelTask(false);

				// Clear the pending queue
				pendingRequests.clear();
				// Make a copy of location
				pendingRequests.push(new LocationRequest(new Location(location), requestConfig));
			}
		}
		else
		{
			// Order the needed one
			// Make a copy of location
			startQuery(new LocationRequest(new Location(location), requestConfig));
		}
	}

	public static class LocationRequest
	{
		public Location location;
		public FetchOptions requestConfig;

		public LocationRequest(Location loc, FetchOptions config)
		{
			location = loc;
			requestConfig = config;
		}
	}

	/**
	 * mTimeout blocks the whole source until that time, and mBlackListLocation blocks only queries
	 * near one spot until mBlackListTimeout. mSoftCount drives softBlock's escalation. All times
	 * are epoch milliseconds.
	 */
	public static class BlackListEntry implements Serializable
	{
		private static final long serialVersionUID = 0L;

		public long mSoftCount = 0;
		public long mTimeout = 0;

		public SerializableLocation mBlackListLocation = null;
		public long mBlackListTimeout = 0;

		/**
		 * Block lengths for consecutive calls are 1, 5 and 60 minutes, then 24 hours from the
		 * fourth call on. Example: with mSoftCount at 3 the count becomes 4, no branch matches,
		 * and the block is 1440 minutes.
		 */
		void softBlock()
		{
			int minutes = 24 * 60;
			if (mSoftCount < 4)
			{
				mSoftCount++;
				if (mSoftCount == 1)
				{
					minutes = 1;
				}
				else if (mSoftCount == 2)
				{
					minutes = 5;
				}
				if (mSoftCount == 3)
				{
					minutes = 60;
				}
			}

			mTimeout = System.currentTimeMillis() + (minutes * 60 * 1000L);
		}

		void reset()
		{
			mSoftCount = 0;
			mTimeout = 0;
			mBlackListLocation = null;
			mBlackListTimeout = 0;
		}

		/**
		 * Clears an expired location block first. The source is blocked when its timeout lies more
		 * than timeWindow beyond now, or when a live location block is closer than 3000 by
		 * distanceToLocation.
		 */
		boolean isBlacklisted(Location location, int timeWindow)
		{
			final long now = System.currentTimeMillis();

			// Delete outdated location
			if (mBlackListLocation != null && mBlackListTimeout <= now)
			{
				mBlackListLocation = null;
			}

			// Proceed with location check
			if ((mTimeout > (now + timeWindow)) ||
					(mBlackListLocation != null && location != null && mBlackListLocation.distanceToLocation(location) < 3000))
			{
				return true;
			}

			return false;
		}

		/**
		 * With a null location, the whole source is blocked for the given days instead of one
		 * spot.
		 */
		void blockLocation(int days, Location location)
		{
			if (location != null)
			{
				mBlackListLocation = new SerializableLocation(location);
				mBlackListTimeout = System.currentTimeMillis() + (days * 60 * 60 * 24 * 1000L);
			}
			else
			{
				mTimeout = System.currentTimeMillis() + (days * 60 * 60 * 24 * 1000L);
			}
		}

		void blockFor(int minutes)
		{
			mTimeout = System.currentTimeMillis() + (minutes * 60 * 1000L);
		}

		/**
		 * Returns an empty string when neither a future timeout nor a blocked location is set.
		 */
		String describe()
		{
			final long now = System.currentTimeMillis();

			String result = "";
			if ((mTimeout - now) > 0)
			{
				result += String.format((Locale) null, " Timeout: %d sec.", (mTimeout - now) / 1000);
			}
			if (mBlackListLocation != null)
			{
				result += String.format((Locale) null, " Location: (%.6f,%.6f)", mBlackListLocation.mLatitude, mBlackListLocation.mLongitude);
			}

			if (!result.isEmpty())
			{
				result = "BLACKLISTED [" + result + " ]";
			}

			return result;
		}
	}

	/**
	 * One entry per Sources value, indexed by ordinal, so adding or reordering Sources changes
	 * which entry belongs to which source.
	 */
	public static class BlackList implements Serializable
	{
		private static final long serialVersionUID = 1;

		public BlackListEntry[] mList;
		/**
		 * Set by parseGoogle on the first OVER_QUERY_LIMIT so a repeat is treated as a daily
		 * quota.
		 */
		public boolean mGoogleServiceJustOverQuota = false;

		public BlackList()
		{
			int sourcesCount = Sources.values.length;
			mList = new BlackListEntry[sourcesCount];

			for (int i = 0; i < sourcesCount; i++)
			{
				mList[i] = new BlackListEntry();
			}

			mGoogleServiceJustOverQuota = false;
		}

		public String describe()
		{
			String result = "";
			for (int i = 0; i < Sources.values.length; i++)
			{
				String curDesc = mList[i].describe();
				if (curDesc != null && !curDesc.isEmpty())
				{
					result += "\n    " + Sources.values[i].toString() + " " + curDesc;
				}
			}

			if (result.isEmpty())
			{
				result = "NONE";
			}

			return result;
		}
	}

	public enum QueryFailReason
	{
		NONE,
		NO_ANSWER,
		REDIRECTED,
		WRONG_ANSWER,
		NO_DATA,
		SERVER_BUSY,
		QUOTA_HOUR,
		QUOTA_DAY,
		QUOTA_WEEK,
		QUOTA_MONTH,
		DOWNLOADING,
		RETRY;

		/**
		 * Only NO_ANSWER and REDIRECTED count as network errors; queryAll uses this to decide
		 * whether an online failure was about the network.
		 */
		boolean isNetworkError()
		{
			return
					this == QueryFailReason.NO_ANSWER ||
							this == QueryFailReason.REDIRECTED;
		}
	}

	/**
	 * An elevation answer; mAltitudeValid is false for NaN and for a deserialized entry without a
	 * location.
	 */
	public static class ElevationData implements QueryAnswer
	{
		public Sources mWebSource = Sources.NONE;

		public float mAltitude;
		public boolean mAltitudeValid = false;
		public float mHorAccuracy;
		public float mVerAccuracy;

		// Location that was sent as the query
		public transient Location location = null;
		public long mMeasureTime; // time of the measurement

		ElevationData()
		{
		}

		ElevationData(float altitude)
		{
			mAltitude = altitude;
			mHorAccuracy = 0;
			mVerAccuracy = 0;
			mAltitudeValid = !Float.isNaN(altitude);
		}

		ElevationData(float altitude, float horAccuracy)
		{
			mAltitude = altitude;
			mHorAccuracy = horAccuracy;
			mVerAccuracy = 0;
			mAltitudeValid = !Float.isNaN(altitude);
		}

		/**
		 * Must read fields in the same order writeObject writes them; the source is stored by
		 * ordinal, so reordering Sources changes what stored data reads back as.
		 */
		private void readObject(ObjectInputStream ois) throws IOException
		{
			mWebSource = Sources.values[ois.readInt()];

			mAltitudeValid = ois.readBoolean();
			mAltitude = ois.readFloat();
			mHorAccuracy = ois.readFloat();
			mVerAccuracy = ois.readFloat();

			location = (Location) FileUtils.readParcelable(ois, Location.class.getClassLoader());
			if (location == null)
			{
				mAltitudeValid = false;
			}

			mMeasureTime = ois.readLong();
		}

		private void writeObject(ObjectOutputStream oos) throws IOException
		{
			oos.writeInt(mWebSource.ordinal());

			oos.writeBoolean(mAltitudeValid);
			oos.writeFloat(mAltitude);
			oos.writeFloat(mHorAccuracy);
			oos.writeFloat(mVerAccuracy);

			FileUtils.writeParcelable(oos, location);

			oos.writeLong(mMeasureTime);
		}

		/**
		 * Returns "Invalid" unless the altitude is valid; location age is counted from the
		 * location's time up to now, in seconds.
		 */
		public String describe()
		{
			if (mAltitudeValid)
			{
				Format df = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);
				String alt = String.format((Locale) null, "%.0f m", mAltitude);
				String accX = String.format((Locale) null, "%.0f m", mHorAccuracy);
				String accY = String.format((Locale) null, "%.0f m", mVerAccuracy);
				String loc = (location != null) ? location.toString() : "null";
				String locTime = (location != null) ? df.format(location.getTime()) : "";
				String measTime = df.format(mMeasureTime);
				String age;
				if (location != null)
				{
					final long now = System.currentTimeMillis();
					String str = String.format((Locale) null, "%.0f sec.", (now - location.getTime()) / 1000.0f);
					age = str;
				}
				else
				{
					age = "";
				}

				return String.format("\n    Altitude: %s" +
								"\n    Accuracy: h:%s v:%s" +
								"\n    Location: %s" +
								"\n    Location time: %s" +
								"\n    Measure time: %s" +
								"\n    Location age: %s" +
								"\n    Source: %s",
						alt, accX, accY, loc, locTime, measTime, age, mWebSource.toString());
			}

			return "Invalid";
		}
	}

	/**
	 * A failed source answer; the report methods send one analytics event, and the location or
	 * full reply variants also record a Crashlytics non-fatal.
	 */
	public static class QueryFail implements QueryAnswer
	{
		QueryFailReason mReason = QueryFailReason.NONE;
		Sources mSource = Sources.NONE;
		boolean mAnalyticsTold = false;

		QueryFail(QueryFailReason reason, Sources source)
		{
			mReason = reason;
			mSource = source;
		}

		/**
		 * Sends the analytics event at most once for each instance, however many report methods
		 * are called.
		 */
		void reportOnce()
		{
			if (!mAnalyticsTold)
			{
				ARLabsApp.getInstance().createEvent("Log_WebEl").addIndexedParam("event_type", mReason.toString()).addParam("Elevation_Src", mSource.toString()).send();
			}
			mAnalyticsTold = true;
		}

		/**
		 * Adds the source and reason, the location and the raw reply as log lines before recording
		 * a generic exception, so they show up with it.
		 */
		void logException(Location atLocation, String reply)
		{
			String exString = "Exc_" + mSource.toString() + "_" + mReason.toString();
			FirebaseCrashlytics cInstance = FirebaseCrashlytics.getInstance();
			cInstance.log(exString);
			if (atLocation != null)
			{
				cInstance.log(String.format((Locale) null, "Location (@%.5f,%.5f)", atLocation.getLatitude(), atLocation.getLongitude()));
			}
			if (reply != null)
			{
				cInstance.log("ANSWER: " + reply);
			}
			cInstance.recordException(new Exception("Log_WebEl"));
		}

		void report()
		{
			reportOnce();
		}

		void reportWithLocation(Location location)
		{
			reportOnce();
			logException(location, null);
		}

		void reportFull(Location location, String answer)
		{
			reportOnce();
			logException(location, answer);
		}
	}

	public interface QueryAnswer extends Serializable
	{
	}

	/**
	 * Ordinals index BlackList entries and are written by ElevationData serialization.
	 */
	public enum Sources
	{
		NONE,
		GOOGLE,
		GOOGLE_ANONYM,
		USGS,
		GEONAMES_SRTM1,
		GEONAMES_SRTM3,
		GEONAMES_ASTER,
		GEONAMES_PREMIUM_SRTM1,
		GEONAMES_PREMIUM_ASTER,
		MAPQUEST,
		EARTHTOOLS,
		OFFLINE;

		/**
		 * Cached once so that callers do not create a new array on each values() call.
		 */
		public final static Sources[] values = values();

		boolean isGeonames()
		{
			return isGeonamesFree() || isGeonamesPremium();
		}

		boolean isGeonamesFree()
		{
			return (this == GEONAMES_SRTM1) || (this == GEONAMES_SRTM3) || (this == GEONAMES_ASTER);
		}

		boolean isGeonamesPremium()
		{
			return (this == GEONAMES_PREMIUM_ASTER) || (this == GEONAMES_PREMIUM_SRTM1);
		}

		public String getCode()
		{
			switch (this)
			{
				case NONE:
					return "N";
				case USGS:
					return "U";
				case GEONAMES_SRTM1:
					return "GN1";
				case GEONAMES_SRTM3:
					return "GN3";
				case GEONAMES_ASTER:
					return "GNA";
				case GEONAMES_PREMIUM_SRTM1:
					return "GNP1";
				case GEONAMES_PREMIUM_ASTER:
					return "GNPA";
				case MAPQUEST:
					return "MQ";
				case GOOGLE:
					return "G";
				case GOOGLE_ANONYM:
					return "GA";
				case EARTHTOOLS:
					return "AT";
				case OFFLINE:
					return "O";
				default:
					return "";
			}
		}

		boolean isOffline()
		{
			return this == OFFLINE;
		}
	}

//-------------------------------------------------------------------------------------------------------------------------------

	private static class OfflineQuery
	{
		/**
		 * From Requested, the first outcome, offline or online, moves to the matching Requested_*
		 * state; any second outcome moves to Completed. Completed entries are then removed from
		 * offlineQueries.
		 */
		public enum OfflineQueryStatus
		{
			Requested,
			Requested_FoundOffline,
			Requested_NotFoundOffline,
			Requested_FoundOnline,
			Requested_FoundOnline_IgnoreOffline,
			Requested_NotFoundOnline,
			Completed
		}

		final Location location;
		OfflineQueryStatus status = OfflineQueryStatus.Requested;

		OfflineQuery(Location location)
		{
			this.location = location;
		}

		/**
		 * Pending means the offline value should still be passed on when it arrives.
		 */
		boolean isPending()
		{
			return (status == OfflineQueryStatus.Requested) || (status == OfflineQueryStatus.Requested_NotFoundOnline) || (status == OfflineQueryStatus.Requested_FoundOnline);
		}

		boolean isCompleted()
		{
			return status == OfflineQueryStatus.Completed;
		}

		boolean isFoundOffline()
		{
			return status == OfflineQueryStatus.Requested_FoundOffline;
		}

		void markFoundOffline()
		{
			status = (status == OfflineQueryStatus.Requested) ? OfflineQueryStatus.Requested_FoundOffline : OfflineQueryStatus.Completed;
		}

		void markFoundOnline(boolean ignore_offline)
		{
			status = (status == OfflineQueryStatus.Requested) ? (ignore_offline ? OfflineQueryStatus.Requested_FoundOnline_IgnoreOffline : OfflineQueryStatus.Requested_FoundOnline) : OfflineQueryStatus.Completed;
		}

		void markNotFoundOffline()
		{
			status = (status == OfflineQueryStatus.Requested) ? OfflineQueryStatus.Requested_NotFoundOffline : OfflineQueryStatus.Completed;
		}

		void markNotFoundOnline()
		{
			status = (status == OfflineQueryStatus.Requested) ? OfflineQueryStatus.Requested_NotFoundOnline : OfflineQueryStatus.Completed;
		}
	}

	static Sources[] offlineOnly = new Sources[]{Sources.OFFLINE};
}
