/*
 * Loads a native library and runs one shared manager that pairs each registered location listener
 * with a LocationStrategy and forwards work to it. Most public calls check the handler and then
 * post a Runnable, so map updates, strategy start and stop, and hotspot manager calls run one at a
 * time on the handler's thread, in the order they were posted. The first posted task, onStart,
 * builds the map and the hotspot manager, so tasks queued after it find them ready. destory posts
 * stop, which stops every strategy, closes the hotspot manager, quits the thread and clears the
 * singleton so makeInstance can build a new one.
 */
package com.norbelix.mobile.lbs.location;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.norbelix.mobile.lbs.location.net.QHHotspotManager;
import com.norbelix.mobile.lbs.util.QHStorageUtil;
import com.norbelix.mobile.lbs.util.QHUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LocationManager {

  static {

    String path = null;
    String lib = "qhapplocation";

    // A non-empty lib path makes the loader try that directory's file, for example
    // <libPath>/libqhapplocation.so; if the path is empty or the file is absent, the library is
    // found by name on the normal search path.
    if (QHStorageUtil.getLibPath().length() > 0) {
      path = QHStorageUtil.getLibPath() + "/lib" + lib + ".so";
    }
    if (path != null && new File(path).exists()) {
      System.load(path);
      if (QHUtil.sDebug)
        Log.d("qhLocation", "LocationManager=======>" + path);
    } else {
      System.loadLibrary(lib);
      if (QHUtil.sDebug)
        Log.d("qhLocation", "LocationManager=======>" + lib);
    }
  }

  /**
   * Guards creation and clearing of the shared instance.
   */
  private static Object lock = new Object();
  /**
   * When true, each manager gets its own HandlerThread; when false, the Handler binds to the
   * calling thread's Looper, which that thread must already have.
   */
  private static boolean useLooperThread = true;

  private final Context context;
  private Handler handler;

  private HandlerThread handlerThread;
  private static LocationManager instance = null;
  /**
   * Keyed by the caller's own listener, never the LooperListenerProxy wrapper, so removeUpdates
   * and doLocation find an entry with the same object the caller passed.
   */
  private Map<IQHLocationListener, LocationStrategy> clientMap;

  private QHHotspotManager hotspotManager = null;

  /**
   * Starts true and is reset from option.workOnScreenOff on each request; while it is true,
   * enableNetLocation does nothing.
   */
  private boolean netLocationDisabled = true;

  private void startLooper() {
    handlerThread = new HandlerThread("innLooperThread");
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
  }

  /**
   * Returns the existing instance whatever context is passed; a null context yields null only when
   * no instance exists yet.
   */
  public static LocationManager makeInstance(Context context) {
    synchronized (lock) {
      if (instance == null) {
        if (null == context)
          return null;

        instance = new LocationManager(context);
      }
      return instance;
    }
  }

  /**
   * Clears the singleton only if it is still this object, so stopping an old manager cannot wipe
   * out a newer one.
   */
  private static void clearInstance(LocationManager self) {
    if (self != instance)
      return;
    synchronized (lock) {
      instance = null;
    }
  }

  LocationManager(Context context) {
    this.context = context;
    try {
      if (useLooperThread)
        startLooper();
      else
        handler = new Handler();
      if (QHUtil.sDebug)
        Log.d("qhLocation", "new LocationManager");
      // Posted rather than called directly so the map and hotspot manager are built on the handler
      // thread, ahead of any task queued later.
      handler.post(new Runnable() {
        public final void run() {
          onStart();
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onStart() {
    try {
      clientMap = new HashMap<IQHLocationListener, LocationStrategy>();
      hotspotManager = new QHHotspotManager(this.context);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void stop() {

    try {
      try {
        if (QHUtil.sDebug)
          Log.d("qhLocation", "will destoryed");
        // Each strategy is stopped before the map is cleared; a failure here is caught so the
        // hotspot manager and thread are still torn down.
        for (Map.Entry<IQHLocationListener, LocationStrategy> entry : clientMap
            .entrySet()) {
          LocationStrategy client = entry.getValue();
          if (null != client) {
            client.stop();
          }
        }
        clientMap.clear();
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (null != hotspotManager) {
        hotspotManager.close();
        hotspotManager = null;
      }
      if (null != handlerThread) {
        // Quitting the looper drops any tasks still queued behind this one.
        handlerThread.quit();
        handlerThread = null;
      }
      if (QHUtil.sDebug)
        Log.d("qhLocation", "did destoryed");
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Runs even if teardown threw, so the next makeInstance creates a fresh manager.
    clearInstance(this);
  }

  private boolean checkValid() {
    // stop sets handlerThread to null, so calls made after destory return early instead of
    // posting.
    if (null == handlerThread || null == handler) {
      return false;
    }
    return true;
  }

  public void destory() {
    try {
      if (!checkValid())
        return;
      // If posting throws, the catch below runs stop directly on the calling thread.
      handler.post(new Runnable() {
        public final void run() {
          stop();
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      stop();
    }
  }

  void enableNetLocation(final boolean enable) {
    handler.post(new Runnable() {
      public final void run() {
        try {
          // Read when the task runs, so the outcome follows the workOnScreenOff of the latest
          // request processed before it.
          if (netLocationDisabled)
            return;
          if (null != hotspotManager)
            hotspotManager.enable(enable);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  @Deprecated
  public void requestLocationUpdates(QHLocationClientOption option,
      IQHLocationListener listener) {
    requestLocationUpdates(option, listener, null);
  }

  public void requestLocationUpdates(final QHLocationClientOption option,
      final IQHLocationListener listener, final Looper looper) {
    try {
      if (!checkValid())
        return;
      // Thrown on the caller's thread but caught below, which logs it and destroys the whole
      // manager.
      if ((null == option) || (null == listener)) {
        throw new NullPointerException("option=" + option + ",listener="
            + listener);
      }

      handler.post(new Runnable() {
        public final void run() {
          try {
            // Registering the same listener again stops and replaces its old strategy, so one
            // listener never has two strategies at once.
            if (clientMap.containsKey(listener)) {

              if (QHUtil.sDebug)
                Log.d("qhLocation",
                    "Requested location updates with a listener that is already in use. Removing.");
              LocationStrategy client = clientMap.remove(listener);
              if (null != client) {
                client.stop();
              }
            }

            IQHLocationListener realListener = listener;
            // With a looper, the strategy receives a proxy that reposts every callback to that
            // looper's thread.
            if (null != looper) {
              realListener = new LooperListenerProxy(listener, looper);
            }
            // The last request wins: one listener's option sets this flag for the whole manager.
            netLocationDisabled = option.workOnScreenOff;
            LocationStrategy client = new LocationStrategy(context, option,
                realListener, hotspotManager,LocationManager.this);

            clientMap.put(listener, client);

            int updates = clientMap.size();

            if (QHUtil.sDebug)
              Log.d("qhLocation", "registerLocationListener:" + updates);
            // Gives the adapter a direct link to its own strategy; remove clears that link.
            if (listener instanceof LocationService.InnLocationAdapter) {
              LocationService.InnLocationAdapter inn = (LocationService.InnLocationAdapter) listener;
              inn.client = client;
            }
            // Only non-interval options trigger an immediate request here.
            if (!option.isIntervalMode()) {
              client.requestLocation();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      destory();
    }
  }

  /**
   * Forwards each callback by posting it to a Handler on the given Looper, so the wrapped listener
   * runs on that thread; the arguments are captured as finals and passed on unchanged.
   */
  static final class LooperListenerProxy
    implements
      IQHLocationListener {
    public IQHLocationListener listener;
    private Handler handler;

    public LooperListenerProxy(IQHLocationListener listener, Looper looper) {
      this.listener = listener;
      this.handler = new Handler(looper);
    }

    public final void onReceiveLocation(final QHLocation location) {
      handler.post(new Runnable() {
        public final void run() {
          listener.onReceiveLocation(location);
        }
      });
    }

    public final void onReceiveCompass(final float azimuth) {
      handler.post(new Runnable() {
        public final void run() {
          listener.onReceiveCompass(azimuth);
        }
      });
    }

    public final void onProviderStatusChanged(final String provider,
        final int status) {
      handler.post(new Runnable() {
        public final void run() {
          listener.onProviderStatusChanged(provider, status);
        }
      });
    }

    public final void onProviderServiceChanged(final String provider,
        final boolean enabled) {
      handler.post(new Runnable() {
        public final void run() {
          listener.onProviderServiceChanged(provider, enabled);
        }
      });
    }

    public final void onGpsSatelliteStatusChanged(final int satelliteCount) {
      handler.post(new Runnable() {
        public final void run() {
          listener.onGpsSatelliteStatusChanged(satelliteCount);
        }
      });
    }

    public final void onLocationError(final int errorCode) {
      handler.post(new Runnable() {
        public final void run() {
          listener.onLocationError(errorCode);
        }
      });
    }
  }

  /**
   * Called from removeUpdates' posted task on the handler thread; returns false for an unknown
   * listener or on any exception.
   */
  boolean remove(IQHLocationListener listener) {
    try {
      LocationStrategy client = clientMap.remove(listener);

      if (null == client) {
        return false;
      }
      int updates = clientMap.size();
      if (QHUtil.sDebug)
        Log.d("qhLocation", "unregisterLocationListener:" + updates);

      client.stop();
      if (listener instanceof LocationService.InnLocationAdapter) {
        LocationService.InnLocationAdapter inn = (LocationService.InnLocationAdapter) listener;
        inn.client = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  public void removeUpdates(final IQHLocationListener listener) {

    try {
      if (!checkValid())
        return;
      handler.post(new Runnable() {
        public final void run() {
          try {
            if (remove(listener)) {
              return;
            }
            if (QHUtil.sDebug)
              Log.d("qhLocation", "Wasn't uregistered in this instance, at "
                  + listener);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      destory();
    }
  }

  /**
   * Returns -1 once the manager is torn down, 2 if posting failed, and otherwise 0, which only
   * means the request was queued; an unregistered listener is silently ignored.
   */
  public int doLocation(final IQHLocationListener listener) {
    try {
      if (!checkValid())
        return -1;
      handler.post(new Runnable() {
        public final void run() {
          try {
            LocationStrategy client = clientMap.get(listener);

            if (null != client) {
              client.requestLocation();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      destory();
      return 2;
    }
    return 0;
  }

  public void setUserInfo(String userID, String accessKey) {
    setUserInfo(userID, accessKey, null);
  }

  /**
   * The url may be null, as the two-argument overload passes; the credentials reach the hotspot
   * manager on the handler thread.
   */
  public void setUserInfo(final String userID, final String accessKey,
      final String url) {
    try {
      if (!checkValid())
        return;
      handler.post(new Runnable() {
        public final void run() {
          try {
            if (null != hotspotManager) {
              hotspotManager.setUserInfo(userID, accessKey, url);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setDebug(boolean debug) {
    // Sets the shared static flag, so logging changes for every instance and for any other code
    // that reads QHUtil.sDebug.
    QHUtil.sDebug = debug;
  }
}
