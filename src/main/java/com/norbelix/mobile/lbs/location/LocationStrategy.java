/*
 * Merges fixes from the platform GPS provider and from a hotspot-based network source into one
 * stream for an IQHLocationListener, picking per location mode which fix to pass on. In interval
 * mode the constructor starts continuous updates at once; otherwise requestLocation fires a single
 * GPS request with a timeout plus one network request, and the first delivered fix ends the GPS
 * request. GPS callbacks run on the looper of handler, which is bound to the constructing thread,
 * and both Timer tasks post their work onto that handler. In Fused mode, GPS validity and a
 * stationary detector re-tune both scan periods, while stop clears running so those rescheduling
 * paths return early.
 */
package com.norbelix.mobile.lbs.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.norbelix.mobile.lbs.location.net.InnNetworkLocationListener;
import com.norbelix.mobile.lbs.location.net.QHHotspotManager;
import com.norbelix.mobile.lbs.util.QHUtil;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class LocationStrategy {

	private final Context context;
	private final LocationManager locationManager;
	private final IQHLocationListener listener;

	private final android.location.LocationManager systemLocationManager;
	private CompassSensor directionSensor = null;
	
	Handler handler;
	
	/**
	 * Latest network fix, created on the first one and then overwritten in place with set, so
	 * listeners may receive the same object again.
	 */
	private QHLocation bestLocation = null;
	/**
	 * Latest GPS fix after coordinate conversion, reused across fixes; it stays null until the
	 * first accepted GPS fix, which several mode rules test.
	 */
	private QHLocation gpsLocation = null;
	/**
	 * Last compass heading, -1 until a reading arrives; copied into network fixes as bearing when
	 * device direction is wanted.
	 */
	private float compass = -1f;
	/**
	 * Base periods; the constructor adds options.getScanSpan() to each, so a scan span of 5000
	 * gives gps 35000, static 15000, fused 35000, network 25000, interval 20000 and hotspot 13000.
	 */
	private int gpsScanSpan = 30000;
	private int staticScanSpan = 10000;
	private int fusedScanSpan = 30000;
	private int networkScanSpan = 20000;
	private int intervalScanSpan = 15000;
	private int hotspotScanSpan = 8000;
	/**
	 * While true, network errors are withheld from the listener; changes go through setGpsValid,
	 * which reschedules, except the direct reset in requestLocation.
	 */
	private boolean gpsValid = false;
	
	/**
	 * Set only by the interval-mode constructor and cleared by stop; it gates rescheduling, static
	 * detection and fix bookkeeping.
	 */
	private boolean running = false;
	private boolean staticMode = false;
	/**
	 * Elapsed-realtime nanos of the start of the current still period and of the previous fix;
	 * zero means not yet seen.
	 */
	private long staticStartNanos = 0;
	private long lastFixNanos = 0;
	/**
	 * Period of the last GPS registration, used by updateGpsFix to decide when GPS counts as out
	 * of service.
	 */
	private long lastGpsSpan = 0;
	
	private QHLocationClientOption options;
	
	private boolean pendingFlag = false;
	
	private QHHotspotManager hotspotManager;

	/**
	 * 0 before any report, 1 after a GPS fix was reported, 2 after out of service was reported;
	 * each change is reported once.
	 */
	private int dispatchState = 0;
	/**
	 * Milliseconds of the last GPS fix, starting at construction so a GPS that never fixes still
	 * times out.
	 */
	private long lastFixTime = SystemClock.elapsedRealtime();
	/**
	 * Shared by the static check and the single-shot timeout; cancelling it in stop ends both.
	 */
	private Timer timer = new Timer();
	
	/**
	 * Coordinates of the last dispatched fix, shared by every instance of this class.
	 */
	static double lastLatitude;
	static double lastLongitude;
	
	private GpsTimeoutTask timeoutTask;
	
	private LocationListener gpsListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			try {
				QHUtil.log("qhLocation", "onReceiveGpsLoc");
				LocationStrategy.this.onGpsLocation(location);
				// Runs even when onGpsLocation rejects the fix, so any location callback ends a
				// single-shot request; in interval mode it does nothing.
				stopGpsForSingleShot();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (QHUtil.sDebug) {
				QHUtil.log("qhLocation", "onProviderDisabled--disable" + provider);
			}
			try {
				
				if (listener != null)
					listener.onProviderServiceChanged("gps", false);
				// Marking GPS invalid re-tunes Fused scheduling and lets network errors through
				// again.
				LocationStrategy.this.setGpsValid(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (QHUtil.sDebug) {
				QHUtil.log("qhLocation", "onProviderEnabled--enable" + provider);
			}
			
			try {
				if (listener != null)
					listener.onProviderServiceChanged("gps", true);

				LocationStrategy.this.setGpsValid(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			try {
				switch (status) {

				// Only OUT_OF_SERVICE and AVAILABLE change validity; TEMPORARILY_UNAVAILABLE is
				// just logged.
				case LocationProvider.OUT_OF_SERVICE:
					QHUtil.log("qhLocation", "onStatusChanged--当前GPS状态为服务区外状态");
					LocationStrategy.this.setGpsValid(false);
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					QHUtil.log("qhLocation", "onStatusChanged--当前GPS状态为暂停服务状态");
					break;
				case LocationProvider.AVAILABLE:
					QHUtil.log("qhLocation", "onStatusChanged--当前GPS状态为可见状态");
					LocationStrategy.this.setGpsValid(true);
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};
	
	private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
		private GpsStatus gpsStatus = null;
		private int lastUsedCount = -1;

		public void onGpsStatusChanged(int event) {
			try {
				// The first call allocates a GpsStatus, later calls refill the same object.
				if (gpsStatus == null) {
					gpsStatus = systemLocationManager.getGpsStatus(null);
				} else {
					systemLocationManager.getGpsStatus(gpsStatus);
				}

				switch (event) {
				case GpsStatus.GPS_EVENT_FIRST_FIX: {
					QHUtil.log("qhLocation", "GPS第一次定位");
					break;
				}
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
					int limit = gpsStatus.getMaxSatellites();
					Iterable<GpsSatellite> satellites = gpsStatus
							.getSatellites();

					Iterator<GpsSatellite> it = satellites.iterator();
					int count = 0;
					int all = 0;
					// all counts every satellite visited, count only those used in the fix.
					while (it.hasNext() && count <= limit) {
						GpsSatellite gpsSatellite = it.next();
						if (gpsSatellite.usedInFix()) {
							count++;
						}

						all++;
					}

					// Reports only when the used count changes; lastUsedCount starts at -1, so the
					// first event always reports, even zero.
					if (count != lastUsedCount) {
						lastUsedCount = count;
						try {
							if (listener != null)     
								listener.onGpsSatelliteStatusChanged(count);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					QHUtil.log("qhLocation", "GpsSatelliteStatusChanged:" + count + "/" + all);

					break;
				}
				case GpsStatus.GPS_EVENT_STARTED:
					QHUtil.log("qhLocation", "GPS定位启动");
					break;

				case GpsStatus.GPS_EVENT_STOPPED:
					QHUtil.log("qhLocation", "GPS定位结束");
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	
	private CompassListener compassListener = new CompassListener() {

		@Override
		public void onCompassDirectionChanged(float direction) {
			try {
				// Stored before the listener check so network fixes get the heading even without a
				// listener.
				compass = direction;
				if (listener != null)
					listener.onReceiveCompass(direction);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	
	private InnNetworkLocationListener networkListener = new InnNetworkLocationListener() {
		
		@Override
		public void onNetworkLocationChanged(QHLocation location) {
			try {
				if (listener == null) {
					return;
				}
				
				// A fix at exactly 0,0 is treated as no fix and changes nothing.
				if (location.getLongitude() == 0 && location.getLatitude() == 0) {
					return;
				}
				
				if (bestLocation == null) {
					bestLocation = new QHLocation(location);
				} else {
					bestLocation.set(location);
				}
				
				boolean positive = false;
				
				// Decides whether the network fix reaches the listener; in Fused and
				// Hight_Accuracy it wins when GPS is missing, older by more than the isFresherThan
				// window, or coarser than 100 with the network fix finer, e.g. GPS accuracy 150
				// against network 40.
				switch (options.getLocationMode()) {
				case Fused: {
					if (gpsLocation == null) {
						positive = true;
						break;
					}
					
					if (isFresherThan(bestLocation, gpsLocation)) {
						positive = true;
					} else if (gpsLocation.getAccuracy() > 100 && bestLocation.getAccuracy() < gpsLocation.getAccuracy()) {
						positive = true;
					}
					
					break;
				}
				case Battery_Saving: {
					// Battery_Saving passes every network fix.
					positive = true;
					break;
				}
				case Device_Sensors: {
					// Device_Sensors passes network fixes only until the first GPS fix exists.
					if (gpsLocation == null)
						positive = true;
					break;
				}
				case Hight_Accuracy: {
					if (gpsLocation == null) {
						positive = true;
						break;
					}
					
					if (isFresherThan(bestLocation, gpsLocation)) {
						positive = true;
					} else if (gpsLocation.getAccuracy() > 100 && bestLocation.getAccuracy() < gpsLocation.getAccuracy()) {
						positive = true;
					}
					
					break;
				}
				default:
					break;
				}
				
				if (options.isNeedDeviceDirect()) {
					// A heading of -1 is written if no compass reading has arrived yet.
					bestLocation.setBearing(compass);
				}
				
				if (positive) {
					dispatchLocation(bestLocation);
				}
				
				// Runs whether or not the fix was dispatched, so network fixes also feed
				// stationary detection.
				updateStaticMode(bestLocation);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		@Override
		public void onError(int errorCode) {
			try {
				if (listener == null) {
					return;
				}
				
				// Network errors are hidden while GPS is believed to work.
				if (gpsValid) {
					return;
				}
				
				listener.onLocationError(errorCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	};
	
	/**
	 * Registers the GPS listener on handler's looper; it does nothing unless running and GPS is
	 * enabled in the options, and remove first drops the current registration.
	 */
	private void requestGpsUpdates(long minTime, boolean remove) {
		
		if (!running) {
			return;
		}
		
		if (!options.isOpenGps())
			return;
		
		if (remove) {
			systemLocationManager.removeUpdates(gpsListener);
			QHUtil.log("qhLocation", "unregister gps");
		}
		
		// Periods below MIN_SCAN_SPAN_SENSOR are raised to it.
		if (minTime < QHLocationClientOption.MIN_SCAN_SPAN_SENSOR) {
			minTime = QHLocationClientOption.MIN_SCAN_SPAN_SENSOR;
		}
		
		try {
			// Minimum distance 0, so only time throttles updates.
			systemLocationManager.requestLocationUpdates("gps", minTime, 0, gpsListener, handler.getLooper());
		} catch (Exception e) {
			e.printStackTrace();
			QHUtil.log("qhLocation", "unsupport gps");
		}
		
		// Recorded even if the request threw, and read by updateGpsFix for its out-of-service
		// threshold.
		this.lastGpsSpan = minTime;
		QHUtil.log("qhLocation", "register gps");
	}
	
	private void requestNetworkUpdates(long time) {
		if (!running) {
			return;
		}
		
		// Removing first lets the same listener be registered again with the new period.
		hotspotManager.removeLocationUpdates(networkListener);
		hotspotManager.requestLocationUpdates(time, networkListener, options);
	}
	
	public LocationStrategy(Context context, QHLocationClientOption options, IQHLocationListener listener, QHHotspotManager hotspotManager, LocationManager manager) {
		this.context = context;
		this.options = options;
		this.hotspotManager = hotspotManager;
		this.locationManager = manager;
		this.listener = listener;
		this.systemLocationManager = (android.location.LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
		
		// Every base period is offset by the configured scan span; see the example at the fields.
		gpsScanSpan += options.getScanSpan();
		staticScanSpan += options.getScanSpan();
		fusedScanSpan += options.getScanSpan();
		networkScanSpan += options.getScanSpan();
		intervalScanSpan += options.getScanSpan();
		hotspotScanSpan += options.getScanSpan();
		
		// A no-argument Handler binds to the constructing thread's looper, and Android throws if
		// that thread has none.
		handler = new Handler();
		
		// Outside interval mode nothing is registered here and running stays false; work starts
		// only in requestLocation.
		if (options.isIntervalMode()) {
			
			running = true;
			
			try {
				if (options.isNeedDeviceDirect()) {
					directionSensor = new CompassSensor(context);
					// The sample period is multiplied by 1000 before the sensor starts.
					directionSensor.sensorDelay = options.getDirectSamplePeriod() * 1000;
					directionSensor.start(compassListener);
				}
				
				// Each mode picks GPS and network periods: Battery_Saving uses gpsScanSpan and the
				// raw scan span, Device_Sensors the raw span and networkScanSpan, Fused
				// gpsScanSpan and hotspotScanSpan, Hight_Accuracy the raw span for both.
				switch (options.getLocationMode()) {
				case Battery_Saving: {

					if (options.isOpenGps()) {
						requestGpsUpdates(gpsScanSpan, false);
					}
					
					hotspotManager.requestLocationUpdates(options.getScanSpan(), networkListener, options);
					break;
				}
				case Device_Sensors: {
					
					if (options.isOpenGps()) {
						requestGpsUpdates(options.getScanSpan(), false);
						
						// Satellite-count reporting is set up only in Device_Sensors mode.
						systemLocationManager.addGpsStatusListener(gpsStatusListener);
						
						// staticCheckTask is already set here because field initializers run
						// before the constructor body; a TimerTask can be scheduled once, and only
						// one branch schedules it.
						timer.schedule(staticCheckTask, options.getScanSpan(), options.getScanSpan());
					}
					
					hotspotManager.requestLocationUpdates(networkScanSpan, networkListener, options);
					
					break;
				}
				case Fused: {
					
					if (options.isOpenGps()) {
						requestGpsUpdates(gpsScanSpan, false);
						
						timer.schedule(staticCheckTask, intervalScanSpan, intervalScanSpan);
					}
					
					hotspotManager.requestLocationUpdates(hotspotScanSpan, networkListener, options);
					break;
				}
				case Hight_Accuracy: {
					
					if (options.isOpenGps()) {
						requestGpsUpdates(options.getScanSpan(), false);
					}
					
					hotspotManager.requestLocationUpdates(options.getScanSpan(), networkListener, options);
					
					break;
				}
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		if (QHUtil.sDebug) {
			Log.d("qhLocation", "locationt start:" + SystemClock.elapsedRealtime());
		}
	}
	
	/**
	 * Does nothing if the value is unchanged, so repeated provider callbacks do not reschedule.
	 */
	private void setGpsValid(boolean valid) {
		if (gpsValid == valid) {
			return;
		}
		gpsValid = valid;
		
		if (QHUtil.sDebug) {
			Log.d("qhLocation", "mGpsCurrentValid:" + gpsValid);
		}
		
		adjustScanSchedule();
	}
	
	/**
	 * In Fused mode only, re-registers both sources from two flags: still gives network
	 * fusedScanSpan and GPS staticScanSpan if valid or gpsScanSpan if not; moving without GPS
	 * gives network the faster hotspotScanSpan and GPS gpsScanSpan; moving with GPS gives network
	 * fusedScanSpan and GPS the raw scan span. With scan span 5000, a still device with valid GPS
	 * polls GPS every 15000 and network every 35000.
	 */
	private void adjustScanSchedule() {
		try {
			if (!running) {
				return;
			}
			
			if (options.getLocationMode() != QHLocationClientOption.LocationMode.Fused)
				return;

			if (staticMode) {
				requestNetworkUpdates(fusedScanSpan);
				if (gpsValid) {
					requestGpsUpdates(staticScanSpan, true);
				} else {
					requestGpsUpdates(gpsScanSpan, true);
				}
			} else {
				if (!gpsValid) {
					requestNetworkUpdates(hotspotScanSpan);
					
					requestGpsUpdates(gpsScanSpan, true);
				} else {
					requestNetworkUpdates(fusedScanSpan);
					
					requestGpsUpdates(options.getScanSpan(), true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Periodic no-fix tick that lets updateGpsFix notice that GPS has gone silent.
	 */
	private TimerTask staticCheckTask = new StaticModeCheckTask(this);
	
	/**
	 * Static mode is entered when speed is below 0.1 and more than 30 s have passed since the last
	 * movement. It is never entered on the first fix (lastFixNanos still 0).
	 */
	private void updateStaticMode(QHLocation loc) {
		try {
			if (!running) {
				return;
			}
			
			boolean modeChanged = false;
			boolean isStaticMode = false;
			
			// The first fix opens the still period.
			if (staticStartNanos == 0) {
				staticStartNanos = loc.getElapsedRealtimeNanos();
			}
			
			// Worked trace: a first fix at time T only records T; a second fix at T+31 s with
			// speed 0 makes the mode static, while one at T+20 s does not.
			if (lastFixNanos != 0 && 
					loc.getSpeed() < 0.1F && 
					(loc.getElapsedRealtimeNanos() - staticStartNanos) > (30000L * QHUtil.MILLI_TO_NANO)) {
				isStaticMode = true;
			}
		
			
			if (staticMode != isStaticMode) {
				staticMode = isStaticMode;
				modeChanged = true;
				
				if (QHUtil.sDebug) {
					Log.d("qhLocation", "mIsStaticMode:" + staticMode);
				}
			}
			
			// Rescheduling happens only on a mode change, not on every fix.
			if (modeChanged) {
				adjustScanSchedule();
			}
			
			lastFixNanos = loc.getElapsedRealtimeNanos();
			
			// Only a reported speed above 0.1 restarts the still period; a fix without speed, or
			// at exactly 0.1, leaves it running.
			if (loc.hasSpeed() && loc.getSpeed() > 0.1F) {
				staticStartNanos = loc.getElapsedRealtimeNanos();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Ends a single-shot GPS request after options.getTimeout() if no fix did so first.
	 */
	final class GpsTimeoutTask extends TimerTask{
		
		private boolean cancelled = false;

		@Override
		public boolean cancel() {
			// The flag stops a runnable that run already posted, which super.cancel cannot recall.
			cancelled = true;
			return super.cancel();
		}

		@Override
		public void run() {
			// run executes on the Timer thread, so the stop is posted to handler to run on the
			// same thread as the GPS callbacks.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						if (cancelled)
							return;
						
						stopGpsForSingleShot();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
		}
		
	}
	
	public final void stop() {

		// Cleared first so rescheduling and fix bookkeeping bail out while teardown proceeds.
		running = false;

		try {
			// Inner try so a failure with the sensor, timer or network source still lets GPS be
			// unregistered.
			try {
				if (options.isNeedDeviceDirect()) {
					if (directionSensor != null)
						directionSensor.stop();
				}
				
				// A cancelled Timer accepts no new tasks, so this instance cannot schedule a
				// timeout or check again.
				timer.cancel();
				
				hotspotManager.removeLocationUpdates(networkListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			systemLocationManager.removeUpdates(gpsListener);
			systemLocationManager
					.removeGpsStatusListener(gpsStatusListener);
			
			if (QHUtil.sDebug) {
				QHUtil.log("qhLocation", "unregister gps");
				Log.d("qhLocation", "locationt close:" + SystemClock.elapsedRealtime());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Listeners are dropped only after every unregistration above has used them.
		gpsListener = null;
		networkListener = null;
		compassListener = null;

	}
	
	public final void unregisterListener() {
		locationManager.remove(listener);
	}

	/**
	 * In single-shot mode, ends the GPS request and cancels its timeout; interval mode keeps GPS
	 * running.
	 */
	private void stopGpsForSingleShot() {
		if (options.isIntervalMode()) {
			return;
		}
		systemLocationManager.removeUpdates(gpsListener);
		QHUtil.log("qhLocation", "removeUpdates gps for IntervalMode");
		
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
	}
	
	/**
	 * One-shot request: GPS as a single update with a timeout, or the recent last known fix, then
	 * always one network request; returns 0 in every case.
	 */
	public final int requestLocation() {
		try {
			if (options.isOpenGps()) {
				// Interval mode, or an older platform, takes the last-known path instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !options.isIntervalMode()) {
					systemLocationManager.requestSingleUpdate(
							"gps", gpsListener, handler.getLooper());
					
					// Cancelling the previous timeout leaves only the newest one pending.
					if (timeoutTask != null) {
						timeoutTask.cancel();
					}
					
					timeoutTask = new GpsTimeoutTask();
					timer.schedule(timeoutTask, options.getTimeout());
					
				} else {
					//检查一下上次保存的gps信息
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						Location location = systemLocationManager.getLastKnownLocation("gps");
						
						if (location != null) {
							// The fix's elapsed nanos are turned into milliseconds to compare with
							// SystemClock.elapsedRealtime; e.g. a fix at 95000 read at 100000 is
							// 5000 old and is used.
							long time = location.getElapsedRealtimeNanos() / QHUtil.MILLI_TO_NANO;
							//十秒钟内获取的gps有效
							if (SystemClock.elapsedRealtime() - time < 10000) {
								onGpsLocation(location);
							}
						}
					}
				}
					
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Resets validity without rescheduling, so network errors are reported again until the next
		// GPS fix proves it (updateGpsFix).
		gpsValid = false;
		
		// Always issued, with 5000L as argument, whether or not GPS was requested.
		hotspotManager.requestLocation(networkListener, 5000L);
		
		return 0;
	}
	
	/**
	 * Validates a platform GPS fix, converts it, copies it into gpsLocation and dispatches it if
	 * the mode rules allow.
	 */
	private final void onGpsLocation(Location loc) {
		
		if (loc == null) {
			return;
		}
		
		// Fixes at exactly 0,0 or 1,1 are dropped before anything is updated.
		if (loc.getLongitude() == 0 && loc.getLatitude() == 0) {
			return;
		}
		
		if (loc.getLongitude() == 1 && loc.getLatitude() == 1) {
			return;
		}
		
		// The network source receives the raw WGS84 fix, before conversion.
		hotspotManager.setGpsLocationInfo(loc);

			double latitude = loc.getLatitude();
			double longitude = loc.getLongitude();

				double[] coords = null;

				// WGS84坐标转换为GCJ02坐标
				if (InnLooperThread.nativeProjectWgs84ToGcj02(coords = new double[] {loc.getLongitude(), loc.getLatitude(), loc.getLongitude(), loc.getLatitude() }) ) {
					longitude = coords[2];
					latitude = coords[3];
				}
			
			if (gpsLocation == null) {
				gpsLocation = new QHLocation("gps");
				gpsLocation.setType(QHLocation.eLocation_Type_Gps);
			}
			gpsLocation.setStatus(QHLocation.eLocation_Status_Ok);
			gpsLocation.setTime(loc.getTime());
			
			// Prefers the fix's own elapsed time, falling back to the current one when that is
			// unavailable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				try {
					gpsLocation.setElapsedRealtimeNanos(loc.getElapsedRealtimeNanos());
				} catch (Exception e) {
					gpsLocation.setElapsedRealtimeNanos(QHUtil.elapsedRealtimeNanos());
				}
			} else {
				gpsLocation.setElapsedRealtimeNanos(QHUtil.elapsedRealtimeNanos());
			}
			
			gpsLocation.setLongitude(longitude);
			gpsLocation.setLatitude(latitude);
			// Optional values absent from this fix keep their previous values.
			if (loc.hasAccuracy()) {
				gpsLocation.setAccuracy(loc.getAccuracy());
			}
			if (loc.hasAltitude()) {
				gpsLocation.setAltitude(loc.getAltitude());
			}
			if (loc.hasBearing()) {
				gpsLocation.setBearing(loc.getBearing());
			}
			if (loc.hasSpeed()) {
				gpsLocation.setSpeed(loc.getSpeed());
			}
			
			try {
				if (gpsLocation == null) {
					return;
				}
				
				if (gpsLocation.getLongitude() == 0 && gpsLocation.getLatitude() == 0) {
					return;
				}
				
				// Counts the fix before deciding dispatch, which can mark GPS valid and
				// reschedule.
				updateGpsFix(true);
				
				boolean positive = false;
				
				// Outside Device_Sensors, GPS wins when no network fix exists, it is newer beyond
				// the isFresherThan window, its accuracy is at most 100, or it beats the network
				// fix; e.g. GPS 150 against network 80 is held back unless newer.
				switch (options.getLocationMode()) {
					case Fused:
					case Battery_Saving:
					case Hight_Accuracy: {
						if (bestLocation == null) {
							positive = true;
							break;
						}
					
						if (isFresherThan(gpsLocation, bestLocation)) {
							positive = true;
							break;
						}
						
						if (gpsLocation.getAccuracy() <= 100) {
							positive = true;
							break;
						}
						
						if (bestLocation.getAccuracy() > gpsLocation.getAccuracy()) {
							positive = true;
						}
						break;
					}
					case Device_Sensors: {
						positive = true;
						break;
					}
				}
				
				
				if (positive) {
					dispatchLocation(gpsLocation);
				}
				
				// Feeds stationary detection whether or not the fix was dispatched.
				updateStaticMode(gpsLocation);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	private void dispatchLocation(QHLocation loc) {
		if (loc == null) {
			return;
		}
		
		try {
			if (listener != null) {
				// Any delivered fix, GPS or network, ends a single-shot GPS request.
				stopGpsForSingleShot();
				listener.onReceiveLocation(loc);
			}

			// Recorded even when there is no listener.
			lastLatitude = loc.getLatitude();
			lastLongitude = loc.getLongitude();
		} catch (Exception e) {
			// A listener failure is reported as error 40011; a failure in that report is ignored.
			try {
				listener.onLocationError(40011);
			} catch (Exception e1) {
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * Called with true on each GPS fix and with false on each static-check tick; it drives
	 * dispatchState and GPS validity.
	 */
	final void updateGpsFix(boolean valid) {
		if (!running)
			return;
		
		if (!valid) {
			long now = SystemClock.elapsedRealtime();
			// Out of service after a silence of lastGpsSpan plus 10000 ms, e.g. 45000 ms when GPS
			// was registered at 35000.
			if (now - lastFixTime >= (lastGpsSpan + 10000)) {
				if (dispatchState != 2) {
					dispatchState = 2;
					dispatchGpsServiceStatus(false);
				}
			}
			
			// Only Device_Sensors with a known GPS fix re-sends it, once per tick while out of
			// service.
			if (dispatchState != 2
					|| options.getLocationMode() != QHLocationClientOption.LocationMode.Device_Sensors
					|| gpsLocation == null)
				return;
			
			QHLocation loc = new QHLocation("gps");
			// A copy carries the out-of-service status so the cached gpsLocation keeps Ok.
			loc.set(gpsLocation);
			loc.setStatus(QHLocation.eLocation_Status_OutOfService);

			if (listener != null) {
				try {
					listener.onReceiveLocation(loc);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return;
		}
		
		lastFixTime = SystemClock.elapsedRealtime();
		
		// Reports GPS available only on the change from state 0 or 2.
		if (dispatchState != 1) {
			dispatchState = 1;
			dispatchGpsServiceStatus(true);
		}
		// Validity also comes back after requestLocation reset it while the latch stayed on.
		setGpsValid(true);
	}

	/**
	 * Updates GPS validity in every mode but tells the listener about provider status only in
	 * Device_Sensors.
	 */
	private void dispatchGpsServiceStatus(boolean on) {
		QHUtil.log("qhLocation", "dispatchGpsServiceStatusChanged:" + on);
		
		setGpsValid(on);
		
		if (options.getLocationMode() != QHLocationClientOption.LocationMode.Device_Sensors
				|| listener == null)
			return;
		
		if (on) {
			try {
				listener.onProviderStatusChanged("gps", QHLocationClient.PROVIDER_AVAILABLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				listener.onProviderStatusChanged("gps", QHLocationClient.PROVIDER_OUT_OF_SERVICE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
	}

	/**
	 * True when newLoc is later than oldLoc by more than twice options.getInterval() plus 8000 ms;
	 * with an interval of 1000 the window is 10000 ms, so 10000 ms later is not fresher and 10001
	 * ms later is.
	 */
	private boolean isFresherThan(QHLocation newLoc, QHLocation oldLoc) {
		if (oldLoc == null)
			return true;

		long intervalMills = (options.getInterval() << 1) + 8000L;
		long intervalNanos = intervalMills * QHUtil.MILLI_TO_NANO;
		
		if (newLoc.getElapsedRealtimeNanos() > oldLoc
				.getElapsedRealtimeNanos() + intervalNanos) {
			return true;
		}

		return false;
	}
}
