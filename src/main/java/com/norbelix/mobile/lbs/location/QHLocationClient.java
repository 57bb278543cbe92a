/*
 * Client facade that starts and binds a location service, keeps local IQHLocationListener objects
 * and relays service callbacks to them. Binding is asynchronous: start issues bindService, and
 * only onServiceConnected stores the ILocationService, pushes user info and, if listeners exist,
 * registers a RemoteLocationListener keyed by a random clientId; otherwise
 * registerLocationListener registers later. When a handler exists, callbacks arriving on other
 * threads are posted to it so listeners run on the constructing thread. All shared state is
 * guarded by one static LOCK, and stop clears the listeners, unregisters, unbinds, and stops the
 * service only when the option's killProcess is set.
 */
package com.norbelix.mobile.lbs.location;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.norbelix.mobile.lbs.util.QHUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 
 * <pre>
 * 
 * 使用方法
 * 
 *    1.用以下语句创建QHLocationClient对象.
 * QHLocationClient client = new QHLocationClient(context);
 *    
 *    2.注册地址服务的监听.
 * client.registerLocationListener(new IQHLocationListener() {
 * 
 *  &#064;Override
 *  public void onReceiveLocation(final QHLocation loc) {
 *      Log.d(&quot;demo&quot;, &quot;loc:&quot; + loc);
 *  }
 * 
 * });
 *    
 *    3.设置定位需要的请求参数.
 * QHLocationClientOption option = new QHLocationClientOption();
 * client.setLocOption(option);
 * 
 * 
 *    4.启动服务.请在切换到后台时，调用stop()停止服务.切换到前台时，调用start().
 * client.start();
 * 
 *    5.一次性请求定位.如需规定获取GPS定位的超时时间，可设置options中的timeout属性.
 * client.requestLocation();
 * 
 *    6.在退出应用程序时，请调用stop().
 * client.stop();
 * 
 * </pre>
 */
public final class QHLocationClient implements CompassListener {

	/**
	 * 通过GPS更新的地址.
	 */
	public static final String GPS_PROVIDER = "gps";
	/**
	 * 通过网络更新的地址.
	 */
	public static final String NETWORK_PROVIDER = "network";
	/**
	 * Provider status codes; LocationStrategy passes 2 and 0 to onProviderStatusChanged for GPS.
	 */
	public static final int PROVIDER_OUT_OF_SERVICE = 0;
	public static final int PROVIDER_TEMPORARILY_UNAVAILABLE = 1;
	public static final int PROVIDER_AVAILABLE = 2;

	private Context mContext = null;
	private ILocationService locationService = null;
	private LocationServiceConnection serviceConnection = null;
	private boolean started = false;

	private Handler handler;
	private QHLocationClientOption locOption = null;

	/**
	 * Built from the last location delivered through RemoteLocationListener; null until one
	 * arrives.
	 */
	private QHLocation lastLocation = null;

	private String userId = null;
	private String accessKey = null;
	private String serviceUrl;
	// 客户端标识
	private String clientId;

	/**
	 * Read and changed only under LOCK; the same listener may be added twice.
	 */
	private List<IQHLocationListener> listeners = new ArrayList<IQHLocationListener>();
	private RemoteLocationListener remoteListener = null;

	/**
	 * Static, so one lock serialises every client instance in the process.
	 */
	private static Object LOCK = new Object();

	public QHLocationClient(Context context) {
		this(context, new QHLocationClientOption());
	}

	public QHLocationClient(Context context, QHLocationClientOption option) {
		try {
			// Uses the calling thread's looper when it has one; otherwise handler stays null and
			// callbacks are delivered on whatever thread they arrive.
			Looper looper = Looper.myLooper();
			if (looper != null) {
				init(context, option, new Handler());
			} else {
				init(context, option, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public QHLocationClient(Context context, QHLocationClientOption option,
			Looper looper) {

		try {
			init(context, option, new Handler(looper));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void init(Context context, QHLocationClientOption option,
			Handler handler) {
		this.mContext = context;
		if (handler != null) {
			this.handler = handler;
		} else {
			this.handler = null;
		}

		// Fresh per instance; the service sees register, unregister and requestLocation under this
		// id.
		clientId = UUID.randomUUID().toString();

		// At construction nothing is registered yet, so this only stores the option.
		setLocOption(option);
	}

	/**
	 * With no handler every thread counts as the target thread, so callbacks are never posted.
	 */
	private boolean isUiThread() {
		if (handler == null) {
			return true;
		}

		return Thread.currentThread().equals(handler.getLooper().getThread());
	}

	/**
	 * Binder stub whose callbacks are forwarded to the local listeners on the handler's thread.
	 */
	final class RemoteLocationListener extends InnLocationListener.Stub {
		private QHLocationClient client;

		private RemoteLocationListener() {
			client = QHLocationClient.this;
		}

		private void notifyLocation(QHLocation location) {
			synchronized (QHLocationClient.LOCK) {

				try {

					// lastLocation is replaced with a new QHLocation built from the delivered one
					// before the fan-out.
					if (location != null)
						client.lastLocation = new QHLocation(location);
					else {
						client.lastLocation.set(location);
					}

					// Each listener's exception is caught on its own so the rest still get the
					// fix; the loop holds LOCK, so register and unregister wait for it.
					for (int i = 0; i < client.listeners.size(); ++i) {

						IQHLocationListener l = client.listeners.get(i);
						try {
							l.onReceiveLocation(location);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public final void onReceiveLocation(final QHLocation location)
				throws RemoteException {
			if (client.isUiThread()) {
				notifyLocation(location);
			} else {

				// The final parameter is captured so the posted runnable delivers the same value
				// on the handler thread.
				client.handler.post(new Runnable() {

					@Override
					public void run() {
						notifyLocation(location);
					}
				});
			}

		}

		private void notifyCompass(float direction) {
			synchronized (QHLocationClient.LOCK) {
				try {
					for (int i = 0; i < client.listeners.size(); ++i) {

						IQHLocationListener l = client.listeners.get(i);
						try {
							l.onReceiveCompass(direction);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public final void onReceiveCompass(final float direction)
				throws RemoteException {
			if (client.isUiThread()) {
				notifyCompass(direction);
			} else {

				client.handler.post(new Runnable() {

					@Override
					public void run() {
						notifyCompass(direction);
					}
				});
			}
		}

		void notifyGpsServiceChanged(boolean enable) {
			synchronized (QHLocationClient.LOCK) {
				try {
					for (int i = 0; i < client.listeners.size(); ++i) {

						IQHLocationListener l = client.listeners.get(i);
						try {
							// The provider argument is dropped; changes are always reported under
							// GPS_PROVIDER.
							l.onProviderServiceChanged(GPS_PROVIDER, enable);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public final void onProviderServiceChanged(String provider, final boolean enable)
				throws RemoteException {

			if (client.isUiThread()) {
				notifyGpsServiceChanged(enable);
			} else {

				// Named runnables carry the values to the handler thread and call back into the
				// notify methods.
				client.handler.post(new ProviderServiceChangedRunnable(this,
						provider, enable));
			}
		}

		void notifyProviderStatus(int status) {
			synchronized (QHLocationClient.LOCK) {
				try {
					for (int i = 0; i < client.listeners.size(); ++i) {
						IQHLocationListener l = client.listeners.get(i);
						try {
							// Status is always reported under GPS_PROVIDER, whatever provider the
							// service named.
							l.onProviderStatusChanged(GPS_PROVIDER, status);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public final void onProviderStatusChanged(String provider, final int status)
				throws RemoteException {

			if (client.isUiThread()) {
				notifyProviderStatus(status);
			} else {

				client.handler.post(new ProviderStatusChangedRunnable(this,
						provider, status));
			}

		}

		private void notifyGpsSatellites(int satellites) {
			synchronized (QHLocationClient.LOCK) {
				try {
					for (int i = 0; i < client.listeners.size(); ++i) {

						IQHLocationListener l = client.listeners.get(i);
						try {
							l.onGpsSatelliteStatusChanged(satellites);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public final void onGpsSatelliteStatusChanged(final int satellite)
				throws RemoteException {
			if (client.isUiThread()) {
				notifyGpsSatellites(satellite);
			} else {

				client.handler.post(new Runnable() {

					@Override
					public void run() {
						notifyGpsSatellites(satellite);
					}
				});
			}
		}

		private void notifyLocationError(int errorNum) {
			synchronized (QHLocationClient.LOCK) {
				try {
					for (int i = 0; i < client.listeners.size(); ++i) {

						IQHLocationListener l = client.listeners.get(i);
						try {
							l.onLocationError(errorNum);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public final void onLocationError(final int errorNum)
				throws RemoteException {

			if (client.isUiThread()) {
				notifyLocationError(errorNum);
			} else {

				client.handler.post(new Runnable() {

					@Override
					public void run() {
						notifyLocationError(errorNum);
					}
				});
			}

		}

	}

	/**
	 * Registers once per connection: it needs a connected service and returns if remoteListener is
	 * already set; remoteListener is assigned before the remote call, so a failed call still
	 * counts as registered.
	 */
	private void registerRemote() {

		synchronized (QHLocationClient.LOCK) {
			if (remoteListener != null) {
				return;
			}

			if (locationService == null) {
				return;
			}

			try {
				remoteListener = new RemoteLocationListener();
				locationService.registerInnLocationListener(locOption,
						clientId, remoteListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * remoteListener is cleared even if the remote call failed or the service is gone.
	 */
	private void unregisterRemote() {

		synchronized (QHLocationClient.LOCK) {

			if (remoteListener == null) {
				return;
			}

			try {
				if (locationService != null) {
					locationService.unregisterInnLocationListener(clientId);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			remoteListener = null;
		}
	}

	final class LocationServiceConnection implements ServiceConnection {
		private QHLocationClient client;

		private LocationServiceConnection() {
			client = QHLocationClient.this;
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (QHLocationClient.LOCK) {
				try {

					// If asInterface yields null, nothing else is set up for this connection.
					client.locationService = ILocationService.Stub
							.asInterface(service);

					if (client.locationService != null) {

						// User info is pushed only here, so setUserInfo or setTestUrl after
						// connecting take effect on the next connection.
						if (client.serviceUrl != null
								|| client.accessKey != null) {
							try {
								client.locationService.setUserInfo(client.userId,
										client.accessKey, client.serviceUrl,
										QHUtil.sDebug);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						// With no listeners yet, registration waits for registerLocationListener.
						if (client.listeners.size() > 0) {
							client.registerRemote();
						}

						if (QHUtil.sDebug) {
							Log.d("qhLocation", "Example location service is running, version:"
									+ client.getVersion());
						}

					}

					if (QHUtil.sDebug) {
						Log.d("qhLocation", "onServiceConnected():" + client.userId
								+ "," + name
								+ ","
								+ client.locationService);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {

			synchronized (QHLocationClient.LOCK) {
				if (QHUtil.sDebug) {
					Log.d("qhLocation", "onServiceDisconnected():" + name + "," + client.locationService);
				}

				client.locationService = null;
				// The service's registrations died with it, so the next connection registers again.
				client.remoteListener = null;
			}
		}

	}

	/**
	 * Looks for a running service whose class name matches exactly.
	 */
	private boolean isServiceRunning(String nameCls) {
		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningServiceInfo> serviceList = am
				.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo service : serviceList) {

			if (nameCls.equals(service.service.getClassName())) {
				return true;
			}

		}

		return false;
	}

	public final void start() {
		start(LocationService.class);
	}

	/**
	 * Starts the service only if it is not already running and binds once; a null ComponentName
	 * from startService means the service was not found, which is logged after the try.
	 */
	public final void start(Class<?> service) {

		synchronized (QHLocationClient.LOCK) {

			if (mContext == null) {
				return;
			}

			if (started) {
				return;
			}

			boolean serviceNotFound = false;

			try {

				Intent intent = new Intent(mContext, service);

				if (!isServiceRunning(service.getName())) {

					ComponentName componentName = mContext
							.startService(intent);

					if (componentName == null) {
						serviceNotFound = true;
					}

				}

				if (serviceConnection == null) {
					serviceConnection = new LocationServiceConnection();
					mContext.bindService(intent, serviceConnection,
							Context.BIND_AUTO_CREATE);
				}

				if (listeners.size() > 0) {
					startDeviceDirect();
				}

				// Set only if nothing above threw, so a failed start can be tried again.
				started = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (serviceNotFound) {
				Log.e("qhLocation", "service not found:"
						+ service + ".");
			}
		}
	}

	private void startDeviceDirect() {

	}

	private void stopDeviceDirect() {

	}

	public final void stop() {
		stop(LocationService.class);
	}

	/**
	 * Listeners are cleared, so after stop they must be registered again; the service itself is
	 * stopped only when killProcess is set.
	 */
	public final void stop(Class<?> service) {
		synchronized (QHLocationClient.LOCK) {
			if (!started) {
				return;
			}

			try {

				listeners.clear();
				unregisterRemote();

				if (serviceConnection != null && mContext != null) {
					mContext.unbindService(serviceConnection);
					serviceConnection = null;

					// Cleared here because unbinding does not call onServiceDisconnected.
					locationService = null;
				}

				if (locOption.killProcess && mContext != null) {
					try {
						Intent intent = new Intent(mContext, service);
						mContext.stopService(intent);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Left true if anything above threw.
				started = false;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds the listener, duplicates included, and registers remotely if connected and not yet
	 * registered.
	 */
	public final void registerLocationListener(IQHLocationListener listener) {

		synchronized (QHLocationClient.LOCK) {
			if (listener != null) {
				try {
					listeners.add(listener);

					registerRemote();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	public final void unregisterLocationListener(IQHLocationListener listener) {

		synchronized (QHLocationClient.LOCK) {
			if (listener != null) {
				try {
					// Removes one occurrence; the remote registration is dropped only when none
					// remain.
					listeners.remove(listener);

					if (listeners.size() == 0) {
						unregisterRemote();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * When already registered, registering again under the same clientId hands the new option to
	 * the service.
	 */
	public final void setLocOption(QHLocationClientOption option) {

		synchronized (QHLocationClient.LOCK) {
			this.locOption = option;

			try {
				if (remoteListener != null && locationService != null) {

					try {
						locationService.registerInnLocationListener(option,
								clientId, remoteListener);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final QHLocationClientOption getLocOption() {
		return locOption;
	}

	/**
	 * Returns 1 when not connected, 2 when not registered or when the remote call throws,
	 * otherwise the service's own result.
	 */
	public final int requestLocation() {
		synchronized (QHLocationClient.LOCK) {
			if (locationService == null) {
				return 1;
			}

			if (remoteListener == null) {
				return 2;
			}

			int res = 2;

			try {
				res = locationService.requestLocation(clientId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return res;
		}
	}

	public final boolean isStarted() {
		return started;
	}

	public final QHLocation getLastKnownLocation() {
		return lastLocation;
	}

	public final String getVersion() {
		return QHUtil.getVersion();
	}

	public final void setDebug(boolean debug) {
		// A static flag shared by every client and by the strategy's logging.
		QHUtil.sDebug = debug;
	}

	public final void setUserInfo(String userId, String accessKey) {
		synchronized (QHLocationClient.LOCK) {
			this.userId = userId;
			this.accessKey = accessKey;
		}
	}

	/**
	 * The URL reaches the service only in onServiceConnected.
	 */
	public final void setTestUrl(boolean isTest) {
		if (isTest) {
			serviceUrl = "http://api.test.example/local";
		} else {
			serviceUrl = null;
		}
	}

	/**
	 * Fans out directly on the calling thread without posting to the handler.
	 */
	@Override
	public final void onCompassDirectionChanged(float direction) {
		synchronized (QHLocationClient.LOCK) {
			for (int i = 0; i < listeners.size(); ++i) {

				IQHLocationListener listener = listeners.get(i);
				try {
					listener.onReceiveCompass(direction);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

}
