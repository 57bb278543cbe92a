/*
 * Runs one LocationManager in the service and exposes it to other processes through a binder that
 * maps caller-chosen string keys to InnLocationAdapter objects. Binder calls register, unregister,
 * trigger a one-off request or set user info; each forwards to the manager, which queues the work
 * on its own handler thread. Adapters carry the manager's callbacks back to the remote
 * InnLocationListener. A screen on/off receiver on the application context forwards each event to
 * enableNetLocation. onDestroy queues the manager's teardown and then unregisters that receiver.
 */
package com.norbelix.mobile.lbs.location;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.norbelix.mobile.lbs.util.QHUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocationService extends Service {
  /**
   * Built in onCreate; if its constructor throws, this stays null and onBind hands out null.
   */
  private LocationServiceBinder binder = null;
  /**
   * Null when the manager constructor threw in onCreate. Binder methods test for that, while
   * onDestroy and the screen receiver rely on their surrounding try blocks.
   */
  private LocationManager locationManager = null;
  private ActionScreenReceiver screenReceiver = null;

  /**
   * Bridges manager callbacks to a listener in another process. A RemoteException, e.g. from a
   * dead caller, makes the strategy unregister itself. Before the manager sets client, such
   * failures are only logged.
   */
  static final class InnLocationAdapter implements IQHLocationListener {
    /**
     * Set by LocationManager when a request registers this adapter and reset to null by its
     * remove, so a failure after removal only logs.
     */
    public LocationStrategy client;
    /**
     * Replaced when the same key registers again and nulled on unregister. Each callback copies it
     * to a local first so the null check and the call see the same object.
     */
    public InnLocationListener listener;

    public InnLocationAdapter(InnLocationListener listener) {
      this.listener = listener;
    }

    /**
     * Only RemoteException is caught here and in the callbacks below; any other exception from the
     * listener reaches the caller.
     */
    public final void onReceiveLocation(QHLocation location) {
      try {
        InnLocationListener listener = this.listener;
        if (null != listener)
          listener.onReceiveLocation(location);
      } catch (RemoteException e) {
        e.printStackTrace();
        if (null != client)
          client.unregisterListener();
      }
    }

    public final void onReceiveCompass(float azimuth) {
      try {
        InnLocationListener listener = this.listener;
        if (null != listener)
          listener.onReceiveCompass(azimuth);
      } catch (RemoteException e) {
        e.printStackTrace();
        if (null != client)
          client.unregisterListener();
      }
    }

    public final void onProviderStatusChanged(String provider, int status) {
      try {
        InnLocationListener listener = this.listener;
        if (null != listener)
          listener.onProviderStatusChanged(provider, status);
      } catch (RemoteException e) {
        e.printStackTrace();
        if (null != client)
          client.unregisterListener();
      }
    }

    public final void onProviderServiceChanged(final String provider,
        final boolean enabled) {
      try {
        InnLocationListener listener = this.listener;
        if (null != listener)
          listener.onProviderServiceChanged(provider, enabled);
      } catch (RemoteException e) {
        e.printStackTrace();
        if (null != client)
          client.unregisterListener();
      }
    }

    public final void onGpsSatelliteStatusChanged(final int satelliteCount) {
      try {
        InnLocationListener listener = this.listener;
        if (null != listener)
          listener.onGpsSatelliteStatusChanged(satelliteCount);
      } catch (RemoteException e) {
        e.printStackTrace();
        if (null != client)
          client.unregisterListener();
      }
    }

    public final void onLocationError(int errorCode) {
      try {
        InnLocationListener listener = this.listener;
        if (null != listener)
          listener.onLocationError(errorCode);
      } catch (RemoteException e) {
        e.printStackTrace();
        if (null != client)
          client.unregisterListener();
      }
    }
  }

  public class LocationServiceBinder extends ILocationService.Stub {
    private LocationService service;
    /**
     * Concurrent map because binder methods can run on several binder threads at the same time.
     */
    private Map<String, InnLocationAdapter> listenerMap;

    public LocationServiceBinder() {

      listenerMap = new ConcurrentHashMap<String, InnLocationAdapter>();
      service = LocationService.this;
    }

    /**
     * Without a manager the call does nothing: the key is not stored and the listener is never
     * registered.
     */
    public void registerInnLocationListener(
        QHLocationClientOption option, String key,
        InnLocationListener listener) throws RemoteException {
      if (null != service.locationManager) {
        // An existing adapter for the key is reused and takes the new listener, so the manager
        // sees the same adapter object and replaces that key's strategy.
        InnLocationAdapter adapter = listenerMap.get(key);
        if (null == adapter) {
          adapter = new InnLocationAdapter(listener);
          listenerMap.put(key, adapter);
        }
        adapter.listener = listener;
        service.locationManager.requestLocationUpdates(option, adapter);
      }
    }

    public void unregisterInnLocationListener(String key)
        throws RemoteException {
      InnLocationAdapter adapter = null;

      if (null != service.locationManager) {
        adapter = listenerMap.get(key);
        if (null != adapter) {
          // removeUpdates only queues the removal, so the key leaves this map before the manager
          // has stopped the strategy.
          service.locationManager.removeUpdates(adapter);
          listenerMap.remove(key);
          // Callbacks already queued for this adapter then see a null listener and become no-ops.
          adapter.listener = null;
        }
      }
    }

    /**
     * An unknown key or a missing manager skips the request entirely.
     */
    public int requestLocation(String key) throws RemoteException {
      InnLocationAdapter adapter = null;

      if (null != service.locationManager) {
        adapter = listenerMap.get(key);
        if (null != adapter) {
          service.locationManager.doLocation(adapter);
        }
      }
      // Always 2; the result of doLocation is not passed on.
      return 2;
    }

    public void setUserInfo(String userID, String accessKey, String url,
        boolean debug) throws RemoteException {
      if (null != service.locationManager) {
        service.locationManager.setUserInfo(userID, accessKey, url);
      }
      // Applied even when no manager exists.
      QHUtil.sDebug = debug;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    if (QHUtil.sDebug)
      Log.d("qhLocation", "onBind()" + binder);
    return binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Context app = this.getApplicationContext();

    try {
      this.binder = new LocationServiceBinder();
      // Built with the constructor rather than makeInstance, so this manager is separate from the
      // makeInstance singleton. If construction fails the field stays null; binder calls check for
      // that.
      this.locationManager = new LocationManager(app);
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      screenReceiver = new ActionScreenReceiver();

      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_SCREEN_ON);
      filter.addAction(Intent.ACTION_SCREEN_OFF);
      // Registered on the application context, so onDestroy must unregister from that same
      // context.
      app.registerReceiver(screenReceiver, filter);
    } catch (Exception e) {
      if (QHUtil.sDebug)
        Log.d("qhLocation", "registerReceiver error:" + e.getMessage());
    }
    Log.d("qhLocation", "onCreate()");
  }

  @Override
  public void onDestroy() {
    if (QHUtil.sDebug)
      Log.d("qhLocation", "begin onDestroy()");
    super.onDestroy();
    try {
      // destory queues teardown on the manager's thread and returns at once; a null manager throws
      // here and is only printed.
      locationManager.destory();

    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      Context app = this.getApplicationContext();
      // Fails if registration failed in onCreate or screenReceiver is null; the error is logged in
      // debug mode only.
      app.unregisterReceiver(screenReceiver);
    } catch (Exception e) {
      if (QHUtil.sDebug)
        Log.d("qhLocation", "unregisterReceiver error:" + e.getMessage());
    }

    Log.d("qhLocation", "onDestroy()");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    // The system does not recreate the service after killing it; bound clients must bind again.
    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    if (QHUtil.sDebug)
      Log.d("qhLocation", "onUnbind()");
    return super.onUnbind(intent);
  }

  public class ActionScreenReceiver extends BroadcastReceiver {

    private LocationService service;

    public ActionScreenReceiver() {
      service = LocationService.this;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        // Only the two actions in the filter are handled; a null action or a null manager throws
        // and is caught below.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
          service.locationManager.enableNetLocation(true);
          if (QHUtil.sDebug)
            Log.d("qhLocation", "ActionScreenReceiver()--ON");
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
          service.locationManager.enableNetLocation(false);
          if (QHUtil.sDebug)
            Log.d("qhLocation", "ActionScreenReceiver()--OFF");
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
