/*
 * Exercises how LocationService starts and stops its GPS requests, compass sensor and Wi-Fi
 * scanning. The tests cover clients coming and going, the screen turning off, the service dying
 * and a listener being registered twice. setUp gives every test two hotspots and a serving cell so
 * that fixes can arrive. The helpers observe the service only from outside: through Robolectric
 * receiver lists, sensor listeners and ClientEvents.gpsInterval, which reads -1 once GPS is no
 * longer requested. tearDown stops any client before it destroys the service and the stub.
 */
package com.norbelix.mobile.lbs.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;

import com.norbelix.mobile.lbs.example.Host;
import com.norbelix.mobile.lbs.location.QHLocationClientOption.LocationMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceLifecycleTest {
  private Host host;
  private QHLocationClient client;
  private final ClientEvents events = new ClientEvents();

  @Before
  public void setUp() throws Exception {
    host = new Host();
    host.startStub();
    host.wifiScan("00:1a:2b:3c:4d:01/-45", "00:1a:2b:3c:4d:02/-60");
    host.servingCell(460, 0, 4114, 12345);
  }

  @After
  public void tearDown() {
    if (client != null) client.stop();
    host.destroyLocationService();
    host.stopStub();
  }

  private QHLocationClientOption option() {
    QHLocationClientOption option = new QHLocationClientOption(LocationMode.Hight_Accuracy);
    // 1000 ms is the lowest interval Hight_Accuracy keeps, so fixes come as fast as the mode
    // allows.
    option.setInterval(1000);
    return option;
  }

  /** Whether anything listens for Wi-Fi scan results, as the service does while it scans. */
  private boolean scanning() {
    // A registered receiver for scan results is the only sign of scanning checked here; when it is
    // unregistered, scanning counts as paused.
    return !shadowOf(host.app).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty();
  }

  private void screen(String action) {
    // settle lets the service finish reacting to the broadcast before the caller checks anything.
    host.app.sendBroadcast(new Intent(action));
    ClientEvents.settle(host);
  }

  @Test
  public void screenOffPausesNetworkScanningAndScreenOnResumesIt() throws Exception {
    QHLocationClientOption option = option();
    option.setWorkOnScreenOff(false);
    client = events.start(host, option);
    // A first fix proves that scanning has begun before the screen goes off.
    assertTrue(host.await(() -> !events.fixes.isEmpty(), 30000));
    screen(Intent.ACTION_SCREEN_OFF);
    assertFalse(scanning());
    // Counted before the screen comes back, so a later fix shows that scanning really resumed and
    // not only that the receiver returned.
    int fixes = events.fixes.size();
    screen(Intent.ACTION_SCREEN_ON);
    assertTrue(scanning());
    assertTrue(host.await(() -> events.fixes.size() > fixes, 10000));
    // A fresh option() never calls setWorkOnScreenOff(false), so after this call screen off no
    // longer pauses this client's scanning.
    client.setLocOption(option());                  // works on with the screen off
    screen(Intent.ACTION_SCREEN_OFF);
    assertTrue(scanning());
  }

  /** A client with the compass on an orientation sensor, once GPS, the sensor and scanning run. */
  private ShadowSensorManager startWithGpsCompassAndScanning() throws Exception {
    ShadowSensorManager sensors = shadowOf((SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE));
    // Gives the shadow sensor manager an orientation sensor for the compass listener to attach to.
    sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
    QHLocationClientOption option = option();
    option.setNeedDeviceDirect(true);
    client = events.start(host, option);
    // All three must hold before a test goes on, so any later absence comes from the step under
    // test.
    assertTrue(host.await(() -> ClientEvents.gpsInterval(host) > 0 && scanning() && !sensors.getListeners().isEmpty(), 30000));
    return sensors;
  }

  @Test
  public void unregisteringTheLastListenerStopsGpsCompassAndScanning() throws Exception {
    ShadowSensorManager sensors = startWithGpsCompassAndScanning();
    // events is the client's only listener, so removing it leaves none registered.
    client.unregisterLocationListener(events);
    ClientEvents.settle(host);
    assertEquals(-1, ClientEvents.gpsInterval(host));
    assertTrue(sensors.getListeners().isEmpty());
    assertFalse(scanning());
  }

  @Test
  public void stopStopsTheServiceUnlessToldToIgnoreKillProcess() throws Exception {
    QHLocationClientOption option = option();
    // ignoreKillProcess true reaches the service as killProcess false (see ValuesTest), so stop
    // must leave the service running.
    option.setIgnoreKillProcess(true);
    client = events.start(host, option);
    assertTrue(host.await(() -> ClientEvents.gpsInterval(host) > 0, 30000));
    client.stop();
    ClientEvents.settle(host);
    assertEquals(-1, ClientEvents.gpsInterval(host));   // unregistered all the same
    // No stopService was recorded for the first client's stop.
    assertNull(shadowOf(host.app).getNextStoppedService());
    // A second client with the default option does stop the service; getNextStoppedService returns
    // that recorded stop.
    client = new QHLocationClient(host.app, option());
    client.start();
    client.stop();
    assertEquals(new ComponentName(host.app, LocationService.class),
        shadowOf(host.app).getNextStoppedService().getComponent());
  }

  @Test
  public void destroyingTheServiceTearsDownItsManager() throws Exception {
    ShadowSensorManager sensors = startWithGpsCompassAndScanning();
    host.destroyLocationService();
    // GPS off, no sensor listener and no scan receiver, all polled together for up to 10 s.
    assertTrue(host.await(() -> ClientEvents.gpsInterval(host) == -1 && sensors.getListeners().isEmpty()
        && !scanning(), 10000));
    // The screen-off receiver must be gone as well, so no screen change reaches a destroyed
    // service.
    assertTrue(shadowOf(host.app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
  }

  @Test
  public void aClientBoundAgainAfterTheServiceDiedHearsFixesAgain() throws Exception {
    client = events.start(host, option());
    assertTrue(host.await(() -> !events.fixes.isEmpty(), 30000));
    ComponentName name = new ComponentName(host.app, LocationService.class);
    // The connection the client passed to bindService; the test calls it by hand to play out the
    // process dying and the rebinding.
    ServiceConnection connection = shadowOf(host.app).getBoundServiceConnections().get(0);
    host.destroyLocationService();                  // the service's process dies
    connection.onServiceDisconnected(name);
    ClientEvents.settle(host);
    int fixes = events.fixes.size();
    // Hands over the binder of a new service instance. New fixes then show that the client
    // registered its listener again on reconnect.
    connection.onServiceConnected(name, host.bindLocationService().onBind(new Intent()));
    assertTrue(host.await(() -> events.fixes.size() > fixes, 30000));
  }

  /** A listener registered again under a key, as after binding anew, is the one that is heard. */
  @Test
  public void registeringAgainUnderAKeyHearsTheNewListener() throws Exception {
    // Talks to the service binder directly, without QHLocationClient, so both registrations use
    // the same key.
    ILocationService service = ILocationService.Stub.asInterface(host.bindLocationService().onBind(new Intent()));
    List<String> heard = new CopyOnWriteArrayList<>();
    QHLocationClientOption option = option();
    // -1 switches interval mode off, so fixes come from the explicit request below.
    option.setInterval(-1);
    service.registerInnLocationListener(option, "client", new Listener("old", heard));
    service.registerInnLocationListener(option, "client", new Listener("new", heard));
    service.requestLocation("client");
    assertTrue(host.await(() -> !heard.isEmpty(), 30000));
    // A callback of any kind to the first listener fails the test, and the new one must be heard
    // at least once.
    assertFalse(heard.toString(), heard.contains("old"));
  }

  /** Notes its name on each callback. */
  private static final class Listener extends InnLocationListener.Stub {
    private final String name;
    private final List<String> heard;

    Listener(String name, List<String> heard) {
      this.name = name;
      this.heard = heard;
    }

    public void onProviderServiceChanged(String provider, boolean enable) { heard.add(name); }
    public void onProviderStatusChanged(String provider, int status) { heard.add(name); }
    public void onReceiveLocation(QHLocation location) { heard.add(name); }
    public void onReceiveCompass(float degree) { heard.add(name); }
    public void onGpsSatelliteStatusChanged(int count) { heard.add(name); }
    public void onLocationError(int error) { heard.add(name); }
  }
}
