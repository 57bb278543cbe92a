/*
 * Checks the compass headings that QHLocationClient reports, using Robolectric's shadow
 * SensorManager. startWith adds the given sensors, starts a client with GPS off and device
 * direction on, and waits until the service has registered a sensor listener. sense() then pushes
 * one reading to every listener. The expected values show the heading is smoothed and reported
 * only after a move of about three degrees.
 */
package com.norbelix.mobile.lbs.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.norbelix.mobile.lbs.example.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {
  private Host host;
  private QHLocationClient client;
  private final ClientEvents events = new ClientEvents();
  private ShadowSensorManager sensors;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    sensors = shadowOf((SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE));
  }

  @After
  public void tearDown() {
    // client stays null if startWith failed before assigning it, so stop is guarded.
    if (client != null) client.stop();
    host.destroyLocationService();
  }

  /** The device's sensors; the client starts with the compass once the service listens to them. */
  private Sensor[] startWith(int... types) throws InterruptedException {
    Sensor[] added = new Sensor[types.length];
    for (int i = 0; i < types.length; i++) {
      sensors.addSensor(added[i] = ShadowSensor.newInstance(types[i]));
    }
    QHLocationClientOption option = new QHLocationClientOption();
    option.setOpenGps(false);
    option.setNeedDeviceDirect(true);
    client = events.start(host, option);
    // Readings sent before the service listens would reach no one, so the test waits up to 30 s
    // for a listener.
    assertTrue(host.await(() -> !sensors.getListeners().isEmpty(), 30000));
    return added;
  }

  private void sense(Sensor sensor, float... values) {
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
  }

  @Test
  public void orientationSensorHeadingsOnMovesOfThreeDegrees() throws Exception {
    Sensor orientation = startWith(Sensor.TYPE_ORIENTATION)[0];
    sense(orientation, 10, 0, 0);   // smoothed 0 -> 3: reported
    sense(orientation, 11, 0, 0);   // smoothed 3 -> 5.4: not
    sense(orientation, 20, 0, 0);   // 3 -> 8.1
    sense(orientation, 350, 0, 0);  // the short way round: 8.1 -> 2.67
    sense(orientation, 355, 0, 0);  // 2.67 -> 0.37: not
    assertEquals(3, events.only("compass").size());  // the smoothed headings
    assertEquals(3.0, heading(0), 0.01);
    assertEquals(8.1, heading(1), 0.01);
    assertEquals(2.67, heading(2), 0.01);
  }

  @Test
  public void accelerometerAndMagnetometerWithoutOrientationSensor() throws Exception {
    Sensor[] pair = startWith(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
    sense(pair[0], 0, 0, 9.81f);    // lying flat
    sense(pair[1], 0, 30, -40);     // top to the north: 0 degrees, no move
    sense(pair[1], -30, 0, -40);    // top to the east
    // The first magnetometer reading gives heading 0, which equals the starting heading and is no
    // move. Only the turn to the east is reported.
    assertEquals(1, events.only("compass").size());
    assertEquals(27, heading(0), 0.5);             // 0.3 of the way from 0 to 90
  }

  private float heading(int index) {
    // substring(8) drops the eight characters of "compass " from the recorded event.
    return Float.parseFloat(events.only("compass").get(index).substring(8));
  }
}
