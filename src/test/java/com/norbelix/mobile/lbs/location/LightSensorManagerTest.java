/*
 * Checks LightSensorManager's day and night decisions. It reads the position in
 * LocationStrategy.lastLatitude and lastLongitude to judge by the sun, and by day it also listens
 * to the light sensor, reporting a change only after a reading has held for five seconds. The
 * tests set those static fields directly, saving and restoring them around each test because they
 * are global, and pick longitudes whose local solar time is now noon or midnight. Sensor readings
 * go through the shadow SensorManager, main-looper time passes through idleFor, and awaitMode
 * gives the manager's timer thread real time.
 */
package com.norbelix.mobile.lbs.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.norbelix.mobile.lbs.example.Host;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class LightSensorManagerTest {
  /**
   * The position is captured when the test object is built and written back in tearDown, so one
   * test's position never reaches another.
   */
  private final double savedLat = LocationStrategy.lastLatitude, savedLng = LocationStrategy.lastLongitude;
  private final List<Boolean> nights = new CopyOnWriteArrayList<>();
  private final List<Float> readings = new CopyOnWriteArrayList<>();
  private ShadowSensorManager sensors;
  private Sensor light;
  private LightSensorManager manager;

  @Before
  public void setUp() {
    Context app = RuntimeEnvironment.getApplication();
    sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
    sensors.addSensor(light);
    manager = new LightSensorManager(app, new LightSensorManager.LightSensorListener() {
      public void onLightChanged(boolean night) { nights.add(night); }
      public void onLightSensorChanged(float lux) { readings.add(lux); }
    });
  }

  @After
  public void tearDown() {
    manager.stop();
    LocationStrategy.lastLatitude = savedLat;
    LocationStrategy.lastLongitude = savedLng;
  }

  /** The longitude whose local solar time is now the given hour (the sun's hour angle). */
  static double longitudeAt(double solarHour) {
    // The current UTC hour is computed as milliseconds since midnight UTC divided by milliseconds
    // per hour.
    double utcHour = (System.currentTimeMillis() % 86400000L) / 3600000.0;
    // The sun moves 15 degrees per hour, and the result is folded into −180 to 180. At 06:00 UTC,
    // hour 12 gives (6 × 15 + 540) % 360 − 180 = 90, and hour 0 gives (−90 + 540) % 360 − 180 =
    // −90.
    return (((solarHour - utcHour) * 15 % 360) + 540) % 360 - 180;
  }

  /** Stands for a fix dispatched at latitude 20 S (outside China, far from the poles). */
  private static void dispatched(double solarHour) {
    LocationStrategy.lastLatitude = -20;
    LocationStrategy.lastLongitude = longitudeAt(solarHour);
  }

  private void lux(float value) {
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light)
        .setValues(new float[] {value}).setTimestamp(1).build());
  }

  private void idleFor(long millis) {
    // idleFor runs the main-looper tasks that fall due within that much device time, which covers
    // the five-second waits.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Real time for the timer's thread, without moving the device's clock. */
  private void awaitMode() throws InterruptedException {
    // The wait is up to 60 × 50 ms = 3 s, and it stops at the first mode reported.
    for (int i = 0; i < 60 && nights.isEmpty(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void nightAtTheLastDispatchedGpsFix() throws Exception {
    Host host = new Host();
    host.startStub();
    QHLocationClient client = new QHLocationClient(host.app);
    List<QHLocation> fixes = new CopyOnWriteArrayList<>();
    try {
      host.bindLocationService();
      client.registerLocationListener(new IQHLocationListener() {
        public void onProviderServiceChanged(String provider, boolean enable) {}
        public void onProviderStatusChanged(String provider, int status) {}
        public void onGpsSatelliteStatusChanged(int count) {}
        public void onReceiveLocation(QHLocation location) { fixes.add(location); }
        public void onReceiveCompass(float degree) {}
        public void onLocationError(int error) {}
      });
      client.start();
      host.advance(100);
      // Both fields are zeroed so that only the dispatched fix can set them; the longitude check
      // below proves it did.
      LocationStrategy.lastLatitude = LocationStrategy.lastLongitude = 0;
      double lng = longitudeAt(0); // local midnight
      // gpsFix is repeated on every poll, so fixes sent before the service listens are not the
      // only ones.
      assertTrue(host.await(() -> {
        host.gpsFix(-20, lng, 10); // while the service starts up
        return !fixes.isEmpty();
      }, 20000));
      assertEquals(lng, LocationStrategy.lastLongitude, 1e-9);

      manager.start();
      // At local midnight the sun alone gives night within 3 s, with no light reading sent.
      assertTrue(host.await(() -> !nights.isEmpty(), 3000));
      assertEquals(Arrays.asList(true), nights);
    } finally {
      client.stop();
      host.destroyLocationService();
      host.stopStub();
    }
  }

  @Test
  public void byDayTheSensorDecidesAfterFiveSecondsAndStopEndsIt() {
    dispatched(12);
    manager.start();
    assertTrue(sensors.hasListener(manager, light));
    lux(30);
    idleFor(4900);
    // The 5 s of the bright reading would end 100 ms later. The contrary reading drops that
    // pending change, so nothing is reported.
    lux(10); // contrary: cancels the pending day
    idleFor(1000);
    assertEquals(Arrays.asList(), nights);
    lux(30);
    idleFor(5000);
    // 30 held for a full 5 s gives day, reported as false.
    assertEquals(Arrays.asList(false), nights);
    lux(22); // the band keeps day
    lux(21);
    idleFor(5000);
    assertEquals(Arrays.asList(false), nights);
    // 19 is below the band, and after 5 s the mode becomes night.
    lux(19);
    idleFor(5000);
    assertEquals(Arrays.asList(false, true), nights);
    // Every reading reaches onLightSensorChanged, whether or not it changes the mode.
    assertEquals(Arrays.asList(30f, 10f, 30f, 22f, 21f, 19f), readings);

    manager.stop();
    assertFalse(sensors.hasListener(manager, light));
  }

  @Test
  public void nightfallStopsTheSensorAndDropsAPendingChange() throws Exception {
    LocationStrategy.lastLatitude = LocationStrategy.lastLongitude = 0; // no fix yet: the timer waits
    manager.start();
    lux(30);
    // The position is set only after start and a bright reading, so a day change is pending when
    // the timer first finds night.
    dispatched(0);
    awaitMode();
    assertEquals(Arrays.asList(true), nights);
    // Night unregisters the light sensor.
    assertFalse(sensors.hasListener(manager, light));
    // 6 s passes the end of the pending day change, and it is never reported.
    idleFor(6000);
    assertEquals(Arrays.asList(true), nights);
  }

  @Test
  public void restartedByDayAfterANightTheSensorStartsAgain() throws Exception {
    for (int i = 0; i < 40; i++) { // the first check races start() on the timer's thread
      nights.clear();
      dispatched(0);
      manager.start();
      awaitMode();
      assertEquals(Arrays.asList(true), nights);
      manager.stop();
      dispatched(12);
      manager.start();
      // The test waits up to 80 × 25 ms = 2 s for the restarted manager to register with the
      // sensor again.
      for (int t = 0; t < 80 && !sensors.hasListener(manager, light); t++) {
        Thread.sleep(25);
      }
      assertTrue("restart " + i, sensors.hasListener(manager, light));
      lux(30);
      // Reaching day mode again means the next round's night differs from the current mode and is
      // reported.
      idleFor(5000); // day mode again, so the next night is told
    }
  }

  @Test
  public void aPolarNightIsNight() throws Exception {
    // The north pole has polar night from late September to mid March, the south pole from late
    // March to mid September. For the few days around each equinox both have polar day, told as day.
    Date now = new Date();
    boolean northDark = !new SunTimes(89.9, 15.6267, now, 0).isSunUp();
    boolean southDark = !new SunTimes(-89.9, 15.6267, now, 0).isSunUp();
    // The test uses whichever pole is dark now; if neither is, it uses the north pole and expects
    // day.
    LocationStrategy.lastLatitude = southDark ? -89.9 : 89.9;
    LocationStrategy.lastLongitude = 15.6267;
    manager.ignoreLightSensor = true; // the sun alone decides, so that a polar day is told too
    manager.start();
    awaitMode();
    assertEquals(Arrays.asList(northDark || southDark), nights);
  }

  @Test
  public void ignoringTheSensorLetsTheSunDecide() throws Exception {
    dispatched(12);
    manager.ignoreLightSensor = true;
    manager.start();
    awaitMode();
    assertEquals(Arrays.asList(false), nights);
    // Ignoring the sensor means the manager never registers with it.
    assertFalse(sensors.hasListener(manager, light));
  }
}
