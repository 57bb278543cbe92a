/*
 * Turns Wi-Fi and cell scans into network location fixes for registered listeners. Adding or
 * removing a listener rebuilds one repeating timer whose period is the smallest listener interval,
 * and each tick posts startLocationRequest to the handler thread. A request rescans, may answer
 * from the last result, waits up to about two seconds for a fresh cell scan, and builds a query
 * string of cell, Wi-Fi and optional GPS data. If the hotspots barely changed it reuses the last
 * fix; otherwise it runs a pooled HotspotLocationTask on a single-thread executor. Results return
 * through onSuccessLocation or onFailLocation, which post to the handler to smooth, record and
 * deliver them.
 */
package com.norbelix.mobile.lbs.location.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.norbelix.mobile.lbs.location.IQHLocationListener;
import com.norbelix.mobile.lbs.location.QHLocation;
import com.norbelix.mobile.lbs.location.QHLocationClientOption;
import com.norbelix.mobile.lbs.location.offline.OfflineLocationManager;
import com.norbelix.mobile.lbs.util.LocationFilter;
import com.norbelix.mobile.lbs.util.QHCircleArray;
import com.norbelix.mobile.lbs.util.QHStorageUtil;
import com.norbelix.mobile.lbs.util.QHUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public final class QHHotspotManager {

	/**
	 * Milliseconds; onListenerChanged overwrites it with the smallest listener interval, and
	 * queryCache uses it as the cache window for timer-driven requests.
	 */
	private long scanInterval = 3 * 1000;
	static String logTag = "qhLocation";
	private static String defaultUrl = "http://api.map.service.example/local";
	private static String storageTag = "360location";
		
	private Context context;
	private String logPath = "";			
	private QHWifiMonitor wifiMonitor;
	private CellLocationMonitor cellMonitor;
	private Location gpsLocation = null;
	/**
	 * Gates timer ticks, request starts and result delivery; close and enable(false) clear it, so
	 * late task results are dropped.
	 */
	boolean running = false;
	/**
	 * Zero after a success; a non-zero value makes queryCache and noChanged replay this error
	 * instead of a location.
	 */
	private int lastErrorCode = 0;
	/**
	 * elapsedRealtime of the last request whose parameters built successfully; queryCache measures
	 * its window from here.
	 */
	private long lastRequestTime;
	/**
	 * elapsedRealtime of the last request actually handed to the executor; noChanged reuses old
	 * results only within its interval of this time.
	 */
	private long lastSendTime;
	
	/**
	 * When false, setUserInfo sends the user id and key as plain request headers.
	 */
	static boolean signEnabled = true;
	boolean urlChanged = false;
	String serverUrl;
	HashMap<String, String> requestHeaders = new HashMap<String, String>();
	
	OfflineLocationManager offlineManager;
	boolean offlineAllowed = true;
	private boolean needAddress = true;
	private List<InnNetworkLocationListener> listeners = new ArrayList<InnNetworkLocationListener>();
	Handler handler;
	private String deviceId = "";
	int requestCount = 0;
	/**
	 * Holds the last 10 filtered fixes; filter compares the new fix with one about 20 s old to
	 * estimate speed.
	 */
	private QHCircleArray locationHistory = new QHCircleArray(10);
	/**
	 * A single thread, so at most one HotspotLocationTask runs at a time; sendTask flags the
	 * previous one as cancelled.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(1);
	private HotspotLocationTask runningTask;
	private String separator = "+";
	/**
	 * Reset tasks kept for reuse; entries are added only inside handler-posted runnables from
	 * onEndTask.
	 */
	private List<HotspotLocationTask> taskPool = new LinkedList<HotspotLocationTask>();
		
	private Timer timer = new Timer();
	private TimerTask timerTask;								//定时器
	private LocationFilter locationFilter = new LocationFilter();
	public static boolean usingFilter = true;
	/**
	 * Hotspot keys of the last request that went to the executor; noChanged compares new scans
	 * against these and lastCell.
	 */
	private List<String> lastWifi = new ArrayList<String>();
	private List<String> lastCell = new ArrayList<String>();
	private boolean batterySaving = false;
	/**
	 * Speed in m/s from filter; each reuse in noChanged divides it by 3, and it is compared with
	 * noChanged's speed limit and the 0.1 threshold in onGetLocation.
	 */
	private float speed = 2;
	private QHLocation lastLocation;
	/**
	 * lastFixTime minus lastMovingTime is how long the device has looked stationary, which widens
	 * the cache window in queryCache.
	 */
	private long lastFixTime;
	private long lastMovingTime = 0;
	
	/**
	 * Set when a waiter is posted and reset to 0 when doLocationRequest runs, so new starts are
	 * refused for 5 s while a scan wait is pending.
	 */
	private long lastStartTime = 0;

	//初始化
	public QHHotspotManager(Context context) {

		// The log path is set before the monitors are created, and the cell monitor comes first
		// because its device id becomes part of the Wi-Fi monitor's identity and logTag.
		this.serverUrl = defaultUrl;
		this.context = context;
		
		//路径设置
		logPath = QHStorageUtil.findSuitableTagPath(context, storageTag, 0);
		QHUtil.setLogPath(logPath);
		if (QHUtil.sDebug)
			Log.d("qhLocation", "log data path:" + logPath);
		
		String tag = "log_";
		cellMonitor = new CellLocationMonitor(context, tag);
		
		String identity = tag + cellMonitor.getDeviceId();
		wifiMonitor = new QHWifiMonitor(context, identity);
		logTag = "qhLocation_" + identity;

		//离线定位
		offlineManager = new OfflineLocationManager(context);
		offlineManager.setSotrePath(logPath);
		deviceId = cellMonitor.getDeviceId();

		// The no-argument Handler binds to the constructing thread's Looper, so all posted work,
		// including timer ticks, runs on that thread.
		handler = new Handler();
		start();
		
		SignatureUtil.init(context);
	}

	private void start() {
		
		running = true;
		wifiMonitor.start();
		cellMonitor.start();
	}

	//销毁
	public final void close() {
		// After this the Timer and executor accept no new work, and timerTask is left set, so the
		// manager is not meant to be restarted; each step's exception is caught so the remaining
		// monitors still stop.
		try {
			running = false;
			try {
				timer.cancel();
				executor.shutdown();
				listeners.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}	
			cellMonitor.stop();
			wifiMonitor.stop();
			offlineManager.close();
			QHUtil.log("qhLocation", "HotspotManager stop");
			
			QHUtil.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Enables or disables the hotspot provider. Will request location
	 * updates as long as the provider is enabled.
	 */
	public final void enable(boolean enable) {
		// Enabling restarts the monitors and reschedules from the current listeners; disabling
		// keeps the listeners, so a later enable(true) resumes them.
		if (enable) {
			running = true;
			
			cellMonitor.start();
			wifiMonitor.start();
			
			onListenerChanged();
		} else {
			cellMonitor.stop();
			wifiMonitor.stop();
			
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}

			running = false;
		}
	}
	
	/**
	 * Rebuilds the one repeating timer from the listener set. With intervals 5000 and 3000 ms, one
	 * of them offline-enabled and neither needing an address, scanInterval becomes 3000,
	 * offlineAllowed true and needAddress false. With no listeners the monitors stop and no timer
	 * is scheduled.
	 */
	private void onListenerChanged() {
		try {
			
			if (!running)
				return;
			
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
			
			if (listeners.size() == 0) {
				cellMonitor.stop();
				wifiMonitor.stop();
				return;
			}
			wifiMonitor.start();
			cellMonitor.start();
			
			// Starting at Integer.MAX_VALUE lets a single listener contribute its own interval.
			long span = Integer.MAX_VALUE;
			boolean isOffline = false, needAddress = false;
			for (InnNetworkLocationListener l : listeners) {
				if (l.interval < span) {
					span = l.interval;
				}
				
				if (l.offlineEnabled) {
					isOffline = true;
				}
				
				if (l.needAddress) {
					needAddress = true;
				}
			}
			
			//选择最短的定位时间
			this.scanInterval = span;
			
			offlineAllowed = isOffline;
			this.needAddress = needAddress;
			
			// The timer thread only posts to the handler, so the request itself runs on the
			// handler's thread alongside the result callbacks.
			timerTask = new TimerTask() {
				@Override
				public void run() {					
					if (!running)
						return;
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								if (QHUtil.sDebug) {
									QHUtil.log("qhLocation", requestCount + "start request");
								}
								startLocationRequest(null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					
				}
			};
			
			try {
				// The zero delay starts a request right after a listener change, though
				// startLocationRequest's 5 s guard can drop it.
				timer.scheduleAtFixedRate(timerTask, 0, scanInterval);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void requestLocationUpdates(long minTime, InnNetworkLocationListener listener,
			QHLocationClientOption option) {
		
		// Intervals below the network minimum are raised to it before being stored on the
		// listener.
		if (minTime < QHLocationClientOption.MIN_SCAN_SPAN_NETWORK) {
				minTime = QHLocationClientOption.MIN_SCAN_SPAN_NETWORK;
		}
		listener.interval = minTime;
		listener.offlineEnabled = option.isEnableOfflineLocation();
		listener.needAddress = option.getNeedAddress();
		listener.errorCode = 0;
		// The list allows duplicates, so adding the same listener twice gives it two entries;
		// removeLocationUpdates takes out one at a time.
		this.listeners.add(listener);
		
		if (QHUtil.sDebug) {
			QHUtil.log("qhLocation", "network location add:" + listener + ", size=" + listeners.size());
		}
		
		onListenerChanged();
	}

	public final void removeLocationUpdates(InnNetworkLocationListener listener) {
		
		this.listeners.remove(listener);
		
		if (QHUtil.sDebug) {
			QHUtil.log("qhLocation", "network location remove:" + listener + ", size=" + listeners.size());
		}
		onListenerChanged();
	}

	/**
	 * Requests an estimated location using the currently
	 * visible access points.
	 */
	public final void requestLocation(InnNetworkLocationListener listener, long timeout) {
		// The listener is not added to listeners; passing it to startLocationRequest skips the
		// cache and sends any error or result only to it.
		listener.interval = timeout;
		
		try {
			startLocationRequest(listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronized with fetchGps because GPS updates may arrive on another thread; the fix is
	 * copied into a field the manager owns.
	 */
	public final synchronized void setGpsLocationInfo(Location gpsLocation) {
		//无效点不使用
		if (gpsLocation.getLatitude() == 0 && gpsLocation.getLongitude() == 0)
			return;
		
		if (this.gpsLocation == null) {
			this.gpsLocation = new Location(gpsLocation);
		} else {
			this.gpsLocation.set(gpsLocation);
		}
	}
	
	@SuppressLint("NewApi")
	private synchronized void fetchGps(HotspotLocationTask task) {
		// Copies the last GPS fix into the task as a reference point if it is under 8 s old. It is
		// marked reliable when moving faster than 2 km/h (1 m/s gives 3.6 km/h) or accuracy is
		// under 50 m; unreliable coordinates are still copied but not sent.
		if (gpsLocation == null)
			return;
		
		long span = 0;
		// Elapsed-realtime nanos exist only from API 17; older devices compare wall-clock times
		// instead, and abs() tolerates clock skew in either direction.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {	
			long now = SystemClock.elapsedRealtime();
			long fixTime = gpsLocation.getElapsedRealtimeNanos() / QHUtil.MILLI_TO_NANO;
			span = Math.abs(now - fixTime);			
		} else {
			long now = System.currentTimeMillis();
			long fixTime = gpsLocation.getTime();
			span = Math.abs(now - fixTime);		
		}
		
		//time too long, do not use
		if (span > 8000) {
			return;
		}
		
		boolean reliable = false;
		if (gpsLocation.hasSpeed()) {
			float speedKmh = gpsLocation.getSpeed() * 3.6f;
			if (speedKmh > 2)
				reliable = true;
		}
			
		if (gpsLocation.hasAccuracy() && gpsLocation.getAccuracy() < 50) {
			reliable = true;
		}
		
		task.referenceLatitude = gpsLocation.getLatitude();
		task.referenceLongitude = gpsLocation.getLongitude();
		task.hasReference = reliable;
	}

	public final void setUserInfo(String userID, String accessKey, String url) {
		if (accessKey != null && accessKey.length() > 0) {
			SignatureUtil.instance.init(context, accessKey);
		}
		
		if (!signEnabled) {
			requestHeaders.put("Http-Qid", userID);
			requestHeaders.put("Http-Qid64", accessKey);
		}
		
		// A custom URL also gets the default Host header; a null URL restores the default
		// endpoint.
		if (url != null) {
			this.serverUrl = url;
			this.urlChanged = false;
			requestHeaders.put("Host", "api.map.service.example");
		} else {
			this.serverUrl = defaultUrl;
			urlChanged = false;
		}
		
		this.separator = "+";
	}
	
	private boolean isNetActive() {
		if (wifiMonitor.isConnected())
			return true;
		
		if (cellMonitor.isNetworkAvailable())
			return true;
		
		return false;
	}
	
	/**
	 * Treats any state without a connected Wi-Fi network as battery-saving mode, which loosens
	 * noChanged's reuse limits.
	 */
	private boolean saveBattery() {
		
		if (!wifiMonitor.isConnected())
			return true;
		
		return false;
	}
	
	// checks whether the ratio of common elements to distinct elements exceeds the limit
	private boolean like(List<String> l1, List<String> l2, float limit) {

		// Two nulls, or two empty lists, count as similar; one null or one empty list never does.
		if (l1 == null || l2 == null) {
			return l1 == l2;
		}

		if (l1.size() == 0 || l2.size() == 0) {
			return l1.size() == l2.size();
		}
		
		Set<String> s = new HashSet<String>();
		for (String s1 : l1) {
			s.add(s1);
		}

		for (String s1 : l2) {
			s.add(s1);
		}
		
		// Elements in both lists are counted as total size minus distinct count, and the ratio is
		// this shared count over the union. For {a,b,c} and {b,c,d}: union 4, shared 3+3-4=2,
		// ratio 0.5, below a 0.57 limit. Duplicates inside one list raise the shared count.
		int num = l1.size() + l2.size() - s.size();
		float ratio = (float) num / s.size();

		if (ratio > limit) {
			return true;
		}

		return false;
	}
	
	
	/**
	 * Replays the last location or error without rescanning when the previous request was recent.
	 * The window is the listener's interval (or scanInterval), 15 s after an error, and 13000 ms
	 * once the device has looked stationary for more than 18 s.
	 */
	private boolean queryCache(long now, InnNetworkLocationListener listener) {

		if (lastLocation != null || lastErrorCode != 0) {

			long rate = scanInterval;
			if (listener != null)
				rate = listener.interval;
			long span = rate;
			if (lastErrorCode != 0) {
				// have an 15s limit
				span = 15 * 1000;
			} else {
				long t = lastFixTime - lastMovingTime;

				if (t > 18 * 1000) {
					if (t > 13000)
						t = 13000;

					span = t;
				}
			}
			
			// The 700 ms margin lets a tick land slightly early and still refresh. With a 3000 ms
			// window and the last request 2000 ms ago, 2000 < 2300 hits the cache.
			if (now - lastRequestTime < span - 700) {
				if (QHUtil.sDebug) {
					QHUtil.log("qhLocation", "request hit cache, span:" + span + ",speed:" + speed);
				}

				if (lastLocation != null) {
					// Timestamps are refreshed so listeners see the replayed fix as current.
					lastLocation.setTime(System.currentTimeMillis());
					lastLocation.setElapsedRealtimeNanos(QHUtil.elapsedRealtimeNanos());
					sendLocation(lastLocation, listener);
				} else if (listener != null) {
					onFailLocation(lastErrorCode, listener);
				}

				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Reuses the last result when little time has passed, speed is low and the scanned cells and
	 * Wi-Fi largely match the last sent request. Defaults are 120 s, under 2.5 m/s and a 0.57
	 * ratio; without Wi-Fi they become 600 s, 8 m/s and 0.55.
	 */
	private boolean noChanged(long now, InnNetworkLocationListener listener, HotspotLocationTask task) {
		
		if (lastLocation != null || lastErrorCode != 0) {
			float ratio = 0.57f, wifiRatio = ratio;
			float speedLimit = 2.5f;
			long interval = 120 * 1000;		//2MIN
			
			batterySaving = saveBattery();		//省电模式
			if (batterySaving) {
				speedLimit = 8;
				ratio = 0.55f;
				wifiRatio = ratio;
				interval = 600 * 1000;			//10min
			}
			
			if (lastLocation != null) {
				if (lastLocation.getType() == QHLocation.eLocation_Type_Offline) {
					// An offline fix is trusted for a quarter as long, 30 s normally or 150 s in
					// battery-saving mode.
					interval /= 4;
				}
			}
			// Without a location and with an error other than ErrorNoData, the last error is
			// replayed for only 15 s.
			if (lastLocation == null && lastErrorCode != IQHLocationListener.ErrorNoData) {
				interval = 15 * 1000;
			}
			
			if (now - lastSendTime < interval
					&& speed < speedLimit) {
				
				if (task.cellInfos != null && task.cellInfos.size() > 0) {
					// When cells are present the Wi-Fi bar is lowered, 0.57 × 0.7 ≈ 0.40, since
					// cells already had to match.
					wifiRatio = ratio * 0.7f;
				}
	 			
				boolean shouldUseLast = false;
				boolean cellSimilar = like(task.cellInfos, lastCell, ratio);
				if (cellSimilar) {
					boolean wifiSimilar = like(task.wifiBssids, lastWifi, wifiRatio);
					shouldUseLast = cellSimilar && wifiSimilar;
				}

				if (shouldUseLast) {
					if (QHUtil.sDebug) {
						QHUtil.log(logTag, requestCount + ": wifi no changed");
					}
					
					if(lastLocation != null) {
						lastLocation.setTime(System.currentTimeMillis());
						lastLocation.setElapsedRealtimeNanos(QHUtil.elapsedRealtimeNanos());
						//take speed effect
						speed = speed / 3;
						lastLocation.setSpeed(speed);
						
						try {
							this.filter(lastLocation);
						} catch (Exception e) {
							e.printStackTrace();
						}
						this.sendLocation(lastLocation, listener);
						this.onGetLocation(lastLocation);
					} else if (listener != null) {
						this.onFailLocation(lastErrorCode, listener);
					}
					
					return true;
				}
			}
		}

		// The baselines change only when the request goes to the network, so later scans are
		// compared with the last sent request, not the last reused one.
		lastCell.clear();
		lastCell.addAll(task.cellInfos);
		lastWifi.clear();
		lastWifi.addAll(task.wifiBssids);
		
		return false;
	}

	/**
	 * Flags the previous task as cancelled and snapshots the query string into requestParams
	 * before execution; taskId records requestCount so results can be matched to their request in
	 * logs.
	 */
	private void sendTask(HotspotLocationTask task, InnNetworkLocationListener listener) {
		
		if (runningTask != null) {
			//取消上次正在运行的操作
			runningTask.cancelled = true;
			runningTask = null;
		}
		
		//禁止修改task.requestBuffer
		task.requestParams = task.requestBuffer.toString();
		if (QHUtil.sDebug) {
			QHUtil.log("qhLocation", requestCount + ": param:" + task.requestParams);
		}
		
		task.taskId = requestCount;
		task.cancelled = false;
		task.listener = listener;
		executor.execute(task);
		runningTask = task;
	}

	private void doLocationRequest(InnNetworkLocationListener listener) {
		
		try {
			// Clearing lastStartTime releases the 5 s start guard now that the scan wait is over.
			lastStartTime = 0;
			long now = SystemClock.elapsedRealtime();
			
			//irrespective of Wifi Enabled, we update tower info
			try {
				cellMonitor.forceUpdate(false);
				wifiMonitor.forceUpdate(true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			HotspotLocationTask task = makeNewLocationTask();
			
			// Must run before the parameters are built, since buildRequestLocationParam reads the
			// task's reference fields.
			this.fetchGps(task);
			boolean hasHotspot = this.buildRequestLocationParam(task.requestBuffer
					, task.referenceLatitude, task.referenceLongitude, task.hasReference
					, task.wifiBssids, task.cellInfos);
			
			// With no cell or Wi-Fi data the request fails as client error 1 and lastRequestTime
			// is left unchanged.
			if (!hasHotspot) {
				if (QHUtil.sDebug) {
					QHUtil.log(logTag, requestCount + ": build param fail:" + task.requestBuffer.toString());
				}
				
				sendError(1, listener);
				return;
			}

			lastRequestTime = now;
			//filter, in case wifi not changed
			if (noChanged(now, listener, task)) {
				return;
			}

			PositionedCell servingCell = cellMonitor.getPositionedCell();
			// A serving cell with known coordinates (not 0,0) is attached as a fallback position
			// for the task.
			if (servingCell != null && servingCell.valid
						&& (servingCell.latitude != 0 || servingCell.longitude != 0)) {
				task.fallbackLatitude = servingCell.latitude;
				task.fallbackLongitude = servingCell.longitude;
				task.useFallback = true;
			}
			
			sendTask(task, listener);
			lastSendTime = now;
		} catch (Exception e) {
			e.printStackTrace();
			if (listener != null) {
				sendError(4, listener);
			}
			
			QHUtil.log("qhLocation", requestCount + ": error" + e.getMessage());
		}
	}
	
	/**
	 * Only cell scan freshness decides; stale Wi-Fi results are merely logged in debug builds.
	 */
	private boolean scanResultValid(long age) {
		
		if (QHUtil.sDebug) {
			if (wifiMonitor.isScanAvailable()) {
				if (!wifiMonitor.isScanFresh(age)) {
					Log.d("qhLocation", "wifi ScanResult not Valid");
				}
			}
		}
		
		if (cellMonitor.isScanFresh(age)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * A null listener means a timer tick (cache allowed, broadcast delivery); a non-null one is a
	 * one-shot request. Errors go only to an explicit listener: 7 when stopped, 2 with no network
	 * and offline off, 8 on an exception.
	 */
	final void startLocationRequest(final InnNetworkLocationListener listener) {
		
		if (!running) {
			if (listener != null) {
				sendError(7, listener);
			}
			return;
		}
		
		try {
			final long now = SystemClock.elapsedRealtime();
			//防止短时间内连续发送多个请求
			if (now - lastStartTime < 5000) {
				if (QHUtil.sDebug) {
					QHUtil.log("qhLocation", requestCount + "pending");
				}
				return;
			}
			
			wifiMonitor.scanWifi();
			cellMonitor.refreshLocation();
			
			//使用缓存，加快处理速度
			if (listener == null && queryCache(now, listener)) {
				return;
			}
			
			final long age = 15 * 1000;			//在15s内的wifi结果有效
			requestCount++;
						
			boolean active = isNetActive();
			if (!offlineAllowed && !active) {
				//no net
				if (QHUtil.sDebug) {
					QHUtil.log(logTag, requestCount + ": net inactive" );
				}
				
				if (listener != null) {
					sendError(2, listener);
				}
				return;
			}
						
			// Polls every 200 ms until the cell scan is fresher than 15 s or 2 s have passed. If
			// it never becomes fresh, about ten polls run before the request proceeds anyway.
			final Runnable waiter = new Runnable() {
				@Override
				public void run() {
					
					try {
						//等待wifi扫描结果
						if (scanResultValid(age) 
								|| (SystemClock.elapsedRealtime() - now > 2000)) {
							if (QHUtil.sDebug) {
								QHUtil.log("qhLocation", requestCount +
										":wait scanTime:" + (SystemClock.elapsedRealtime() - now));
							}
							doLocationRequest(listener);
						} else {
							handler.postDelayed(this, 200);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			
			lastStartTime = now;
			handler.post(waiter);
			
		} catch (Exception e) {
			e.printStackTrace();
			
			if (listener != null) {
				sendError(8, listener);
			}
			
			QHUtil.log("qhLocation", requestCount + ": error" + e.getMessage());
		}
	}
	
	/**
	 * Writes the key, then each entry's signal key joined by the separator, so two Wi-Fi entries
	 * give "&wf=" k1 "+" k2; an empty list writes nothing, not even the key.
	 */
	private void addHotspotInfo(String key, StringBuilder mHotspotInfo, List<ScanEntry> list) {
		
		if (list == null || list.size() == 0)
			return;
		
		mHotspotInfo.append(key);
	
		for (int i = 0; i < list.size(); i++) {
			ScanEntry spot = list.get(i);
			if (i != 0) {
				mHotspotInfo.append(this.separator);		//分割
			}
			
			mHotspotInfo.append(spot.getSignalKey());
		}
	}
	
	private void addHotspotId(List<String> mHotspotInfo, List<ScanEntry> list) {
		
		if (list == null || list.size() == 0)
			return;
		
		for (int i = 0; i < list.size(); i++) {
			ScanEntry spot = list.get(i);
			
			mHotspotInfo.add(spot.getKey());
		}
	}
	
	/**
	 * Unlike addHotspotInfo, wraps each signal key in single quotes with no separator between
	 * entries.
	 */
	private void addHotspotNames(String key, StringBuilder mHotspotName, List<ScanEntry> list) {
		
		if (list == null || list.size() == 0)
			return;
		
		mHotspotName.append(key);
		for (int i = 0; i < list.size(); i++) {
			ScanEntry spot = list.get(i);
			
			mHotspotName.append('\'').append(spot.getSignalKey()).append('\'');
		}
	}	
	
	/**
	 * Appends version, time, local IP and device id, then cell and Wi-Fi data to the buffer and
	 * fills the two key lists used by noChanged. It returns false without the gps and ad fields
	 * when no hotspot was found, leaving partial text in the buffer.
	 */
	private final boolean buildRequestLocationParam(StringBuilder mRequestParam, 
			double latitude, double longitude, boolean gps, List<String> wifiList, List<String> cellList) 
			throws UnsupportedEncodingException {
		
		boolean hasHotspot = false;
		long now = SystemClock.elapsedRealtime();

		// 请求构造
		mRequestParam.append("v=").append(QHUtil.getVersion());
		mRequestParam.append("&t=").append(System.currentTimeMillis());

		String ip = cellMonitor.getLocalIp();
		if (ip != null && !ip.isEmpty()) {
			mRequestParam.append("&ip=").append(ip);
		}
		if (deviceId != null && deviceId.length() > 0) {
			mRequestParam.append("&ie=").append(deviceId);
		}
		
		String tmp = "";
		if (cellMonitor != null) {
			
			boolean cellResult = false;				
			if (cellMonitor.hasLocation()) {
				cellResult = true;
			
				tmp = cellMonitor.getLocationString();
				if (tmp != null && tmp.length() > 0) {
					mRequestParam.append("&bt=").append(tmp);
					hasHotspot = true;
				}
				
				tmp = cellMonitor.getCellKey();
				if (tmp != null && tmp.length() > 0) {
					cellList.add(tmp);
				}
			} 
			
			List<ScanEntry> list = cellMonitor.getResults(now);
			if (list != null && list.size() > 0) {
				hasHotspot = true;
				this.addHotspotId(cellList, list);
				
				// Neighbouring cells start the bt field only if the serving cell did not;
				// otherwise they are appended after a separator.
				if (!cellResult) {
					addHotspotInfo("&bt=", mRequestParam, list);
				} else {
					addHotspotInfo(this.separator, mRequestParam, list);
				}
			}
		}
		
		if (wifiMonitor != null) {
			tmp = wifiMonitor.getWifiFingerprint();
			if (tmp != null && tmp.length() > 0) {
				mRequestParam.append("&wm=").append(tmp);
				hasHotspot = true;
			} 
			
			List<ScanEntry> list = wifiMonitor.getResults(now);
			if (list != null && list.size() > 0) {
				hasHotspot = true;
				this.addHotspotId(wifiList, list);

				addHotspotInfo("&wf=", mRequestParam, list);
			}
		}

		if (!hasHotspot) {
			return false;
		}
		
		if (gps) {
			mRequestParam.append("&gps=").append(latitude).append(",").append(longitude);
		}
		// needAddress here is the merged flag from onListenerChanged, true if any listener asked
		// for an address.
		if (needAddress) {
			mRequestParam.append("&ad=1");
		} else {
			mRequestParam.append("&ad=0");
		}
		
		return true;
	}
	
	final void sendError(int errorCode, InnNetworkLocationListener listener) {
		// Client error codes are offsets from ErrorClient; this class uses 1, 2, 4, 7 and 8.
		onFailLocation(IQHLocationListener.ErrorClient + errorCode, listener);
	}
	
	/**
	 * Records the error for later cache replays even when it goes to one listener; a null listener
	 * broadcasts it to every registered listener on the handler thread.
	 */
	final void onFailLocation(final int errorCode, final InnNetworkLocationListener listener) {
		if (!running)
			return;

		lastErrorCode = errorCode;
		if (errorCode == IQHLocationListener.ErrorNoData && QHUtil.sDebug) {
			QHUtil.log("qhLocation", "locationOutService");
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (listener != null) {
						listener.onError(errorCode);
					} else {
						for (int i = 0; i < listeners.size(); i++) {
							InnNetworkLocationListener ll = listeners.get(i);

							ll.onError(errorCode);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * lastMovingTime is updated only while speed exceeds 0.1 m/s (or on the first fix), so the gap
	 * to lastFixTime measures how long the device has been still.
	 */
	private void onGetLocation(QHLocation location) {
		long now = SystemClock.elapsedRealtime();
		
		if (speed > 0.1f || lastMovingTime == 0) {			
			lastMovingTime = now;
		}
		lastFixTime = now;
		if (QHUtil.sDebug) {
			QHUtil.log("qhLocation", "lastSpeed:" + speed);
		}
	}
	
	/**
	 * An explicit listener always receives the fix. With several listeners each is skipped if
	 * served less than its interval minus 1000 ms ago: with 5000 ms and a delivery 3500 ms ago,
	 * 3500 < 4000 skips it. A lone listener is never throttled.
	 */
	private void sendLocation(QHLocation location, InnNetworkLocationListener listener) {
		long now = SystemClock.elapsedRealtime();
		
		if (listener != null) {
			listener.onNetworkLocationChanged(location);
		} else if (listeners.size() == 1) {
			//only one Listener
			
			InnNetworkLocationListener ll = listeners.get(0);
			ll.onNetworkLocationChanged(location);
			
			ll.lastDeliveryTime = now;
		} else {
			for (int i = 0; i < listeners.size(); i++) {
				InnNetworkLocationListener ll = listeners.get(i);
					
				if (now - ll.lastDeliveryTime < ll.interval - 1000) {
					if (QHUtil.sDebug)
						Log.d("qhLocation", "discart success location:" + listener);
					
					continue;
				}
				
				ll.onNetworkLocationChanged(location);
				ll.lastDeliveryTime = now;
			} // end of for
		}
	}

	/**
	 * lastErrorCode is cleared on the calling thread at once; the rest runs on the handler thread
	 * so it is ordered with requests and cache reads.
	 */
	final void onSuccessLocation(final QHLocation location, final int taskId, final InnNetworkLocationListener listener) {
		if (!running)
			return;

		lastErrorCode = 0;
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// lastLocation is filled from location before filter runs, while listeners
					// receive the filtered coordinates.
					if (lastLocation == null) {
						lastLocation = new QHLocation(location);
					} else {
						lastLocation.set(location);
					}
					
					try {
						filter(location);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if (QHUtil.sDebug) {
						StringBuilder sb = new StringBuilder();
						sb.append("\r\n   ==>filter:").append(taskId).append("[")
								.append(String.format("%.5f", location.getLatitude())).append(',')
								.append(String.format("%.5f", location.getLongitude())).append("]");
						
						QHUtil.dump(logTag, sb.toString());
					}
					
					sendLocation(location, listener);
					onGetLocation(location);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}
	
	/**
	 * Reuses a pooled task when one is available; the pool is only filled on the handler thread,
	 * where this runs.
	 */
	private HotspotLocationTask makeNewLocationTask() {
		//current thread
		HotspotLocationTask task = null;
		if (taskPool.size() > 0) { 
			task = taskPool.remove(0);
		}
		
		if (task == null) {
			task = new HotspotLocationTask(this);
		} 
		
		return task;
	}
	
	/**
	 * The reset and return to the pool are posted to the handler so taskPool and the task's fields
	 * change only on that thread.
	 */
	final void onEndTask(final HotspotLocationTask task) {	
		//reuse, for alloc mem
		try {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						task.reset();
						taskPool.add(task);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("NewApi")
	private void filter(QHLocation location) {
		if (usingFilter) {
			try {
				int time = (int) (location.getTime() / 1000);
				double lat = location.getLatitude();
				double lng = location.getLongitude();
			
				LocationFilter.DPPoint p = this.locationFilter.Filt(time, lat, lng);
				if (p != null) {
					location.setLongitude(p.lng);
					location.setLatitude(p.lat);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		QHLocation last = locationHistory.getTimeAgo(20 * 1000);
		
		if (last == null) {
			locationHistory.add(location);
			return;
		}
		
		//reset speed, take filtered effect
		
		float speed = 2;
		if (last != null) {	
			float distance = 0;
			long span = location.getElapsedRealtimeNanos() - last.getElapsedRealtimeNanos();
			// Elapsed nanoseconds become whole seconds by integer division, so speed is metres per
			// second: 60 m over 20 s gives 3 m/s.
			span = (span / QHUtil.MILLI_TO_NANO) / 1000;		//S
			distance = last.distanceTo(location);				//M
			speed = distance / span;
		}
	
		location.setSpeed(speed);
		// The new speed feeds noChanged's speed limit and onGetLocation's movement check.
		this.speed = speed;
		locationHistory.add(location);
	}
	
}
