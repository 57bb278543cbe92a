/*
 * Records, for the location tests, what a listener receives. Each callback becomes a short word in
 * seen, each fix is also copied into fixes, and the thread of the latest callback is kept. The
 * static helpers read the GPS requests the shadowed LocationManager got, and drain the
 * innLooperThread loopers so a test can assert that nothing more arrives.
 */
package com.norbelix.mobile.lbs.location;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationRequest;
import android.os.Looper;

import com.norbelix.mobile.lbs.example.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowLooper;

/** What a listener hears, in order, as short words ("fix gps 1 0", "error 30001"), and on which thread. */
final class ClientEvents implements IQHLocationListener {
  /**
   * These are copy-on-write lists because callbacks arrive on the service's or the main thread
   * while the test thread reads them. thread is volatile for the same reason.
   */
  final List<String> seen = new CopyOnWriteArrayList<>();
  final List<QHLocation> fixes = new CopyOnWriteArrayList<>();
  volatile Thread thread;

  public void onProviderServiceChanged(String provider, boolean enable) { add("service " + provider + " " + enable); }
  public void onProviderStatusChanged(String provider, int status) { add("status " + provider + " " + status); }
  public void onGpsSatelliteStatusChanged(int count) { add("satellites " + count); }
  public void onReceiveCompass(float degree) { add("compass " + degree); }
  public void onLocationError(int error) { add("error " + error); }
  public void onReceiveLocation(QHLocation location) {
    // The fix is copied through QHLocation's copy constructor, so the record keeps the values seen
    // at this callback.
    fixes.add(new QHLocation(location));
    add("fix " + location.getProvider() + " " + location.getType() + " " + location.getStatus());
  }

  private void add(String event) {
    // thread is set before the event is added. A test that waits for the event and then reads
    // thread therefore sees this callback's thread.
    thread = Thread.currentThread();
    seen.add(event);
  }

  /** The events that start with the prefix, e.g. "fix". */
  List<String> only(String prefix) {
    List<String> out = new ArrayList<>();
    for (String event : seen) {
      if (event.startsWith(prefix)) out.add(event);
    }
    return out;
  }

  /** Binds the service and starts a client that listens with this, the caller's part of an app. */
  QHLocationClient start(Host host, QHLocationClientOption option) {
    host.bindLocationService();
    QHLocationClient client = new QHLocationClient(host.app);
    client.registerLocationListener(this);
    client.setLocOption(option);
    client.start();
    // Advancing by zero gives work queued by start a turn without moving the host's clock.
    host.advance(0);
    return client;
  }

  /** The interval of the GPS updates the host was last asked for, or -1 when none is asked for. */
  static long gpsInterval(Host host) {
    List<LocationRequest> requests = shadowOf((android.location.LocationManager) host.app
        .getSystemService(Context.LOCATION_SERVICE)).getLocationRequests("gps");
    // The last request is the one in force. After requests of 31000 and then 1000, this returns
    // 1000.
    return requests.isEmpty() ? -1 : requests.get(requests.size() - 1).getIntervalMillis();
  }

  /**
   * Waits until the service's thread has done all it has due, lets 2.5 s pass (a request waits up
   * to 2 s for a cell scan) and waits again: a barrier after a request whose fix is to be dropped.
   */
  static void settle(Host host) {
    idleServiceThreads();
    host.advance(2500);
    idleServiceThreads();
    host.advance(0);
  }

  private static void idleServiceThreads() {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      // Only live loopers of the service's thread are drained. idle() on one that is quitting
      // throws, which the catch below absorbs.
      if (looper.getThread().getName().equals("innLooperThread") && looper.getThread().isAlive()) {
        try {
          shadowOf(looper).idle();
        } catch (IllegalStateException quitting) {
          // the thread of a manager being destroyed, with nothing more to do
        }
      }
    }
  }
}
