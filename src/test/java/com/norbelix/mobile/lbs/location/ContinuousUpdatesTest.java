/*
 * Checks the repeated fixes the location service delivers in each LocationMode, and the GPS
 * intervals it asks the shadowed LocationManager for. Each test fakes Wi-Fi and cell scans or GPS
 * fixes through Host, moves the host's clock with advance, and waits in real time for the
 * ClientEvents record to fill. The expected event lists give the provider, type and status of
 * every fix in order.
 */
package com.norbelix.mobile.lbs.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.norbelix.mobile.lbs.example.Host;
import com.norbelix.mobile.lbs.location.QHLocationClientOption.LocationMode;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContinuousUpdatesTest {
  private Host host;
  private QHLocationClient client;
  private final ClientEvents events = new ClientEvents();

  @Before
  public void setUp() throws Exception {
    host = new Host();
    host.startStub();
  }

  @After
  public void tearDown() {
    if (client != null) client.stop();
    host.destroyLocationService();
    host.stopStub();
  }

  private QHLocationClientOption option(LocationMode mode, long interval) {
    QHLocationClientOption option = new QHLocationClientOption(mode);
    option.setInterval(interval);
    return option;
  }

  private void awaitFixes(int count) throws InterruptedException {
    // The recorded events go into the failure message, so a timeout shows what did arrive.
    assertTrue("fixes " + events.seen, host.await(() -> events.fixes.size() >= count, 30000));
  }

  @Test
  public void networkFixesRepeatAtTheInterval() throws Exception {
    host.wifiScan("00:1a:2b:3c:4d:11/-50", "00:1a:2b:3c:4d:12/-55");
    host.servingCell(460, 0, 4114, 12345);
    client = events.start(host, option(LocationMode.Hight_Accuracy, 1000));
    // Only real time passes: the service's own timer asks again, 3 s (the network floor) apart.
    for (int i = 0; i < 300 && events.fixes.size() < 2; i++) {
      Thread.sleep(50);
      host.advance(0);
    }
    // Only these two identical network fixes reached the listener; no error or status event came
    // in between.
    assertEquals(Arrays.asList("fix network 3 0", "fix network 3 0"), events.seen);
    assertEquals(39.913, events.fixes.get(1).getLatitude(), 0.01);
  }

  /**
   * Hight_Accuracy: a fix is taken when there is no other, when it is newer than the other by more
   * than 2 x interval + 8 s, or by accuracy (GPS within 100 m; the more accurate when GPS is worse).
   */
  @Test
  public void highAccuracyChoosesByFreshnessAndAccuracy() throws Exception {
    host.wifiScan("00:1a:2b:3c:4d:01/-45", "00:1a:2b:3c:4d:02/-60", "00:1a:2b:3c:4d:03/-70");
    client = events.start(host, option(LocationMode.Hight_Accuracy, 20000)); // window 48 s
    awaitFixes(1);                                  // network, about 20 m
    // The times below add up on the host's clock: the first GPS fix comes 20 s after the network
    // fix, and the next request 11 s later.
    host.advance(20000);
    host.gpsFix(39.9, 116.39, 150);                 // not newer, worse: dropped
    host.advance(11000);
    client.requestLocation();                       // GPS worse than 100 m and than network: taken
    awaitFixes(2);
    host.advance(20000);
    host.gpsFix(39.9, 116.39, 80);                  // within 100 m: taken
    awaitFixes(3);
    host.advance(11000);
    client.requestLocation();                       // GPS within 100 m, not 48 s older: dropped
    ClientEvents.settle(host);
    // 56 s more puts the 80 m GPS fix outside the 48 s window, so the next network fix counts as
    // newer.
    host.advance(56000);
    client.requestLocation();                       // GPS 67 s older: network taken
    awaitFixes(4);
    host.advance(60000);
    host.gpsFix(39.9, 116.39, 150);                 // newer by 60 s: taken though worse
    awaitFixes(5);
    assertEquals(Arrays.asList("fix network 2 0", "fix network 2 0", "fix gps 1 0", "fix network 2 0",
        "fix gps 1 0"), events.seen);
    // The third fix is the 80 m GPS fix, not the 150 m one dropped earlier.
    assertEquals(80, events.fixes.get(2).getAccuracy(), 0);
  }

  /** Battery_Saving takes every network fix, even over a close GPS fix; GPS is asked for at 30 s + interval. */
  @Test
  public void batterySavingTakesEveryNetworkFix() throws Exception {
    host.wifiScan("00:1a:2b:3c:4d:01/-45", "00:1a:2b:3c:4d:02/-60");
    client = events.start(host, option(LocationMode.Battery_Saving, 20000));
    awaitFixes(1);
    // The GPS interval is 30 s plus the 20 s interval, 50000 ms.
    assertEquals(50000, ClientEvents.gpsInterval(host));
    host.advance(50000);
    host.gpsFix(39.9, 116.39, 10);
    host.advance(11000);
    client.requestLocation();
    // Three fixes arrive: a 10 m GPS fix does not stop the following network fix in this mode.
    awaitFixes(3);
    assertEquals(Arrays.asList("fix network 2 0", "fix gps 1 0", "fix network 2 0"), events.seen);
  }

  /**
   * Device_Sensors takes every GPS fix and network fixes only until GPS has one; the first GPS fix
   * reports the provider available (2), once. (Its network timer and GPS-loss check are scheduled
   * after addGpsStatusListener, which this host refuses, so neither runs here.)
   */
  @Test
  public void deviceSensorsPrefersGps() throws Exception {
    host.wifiScan("00:1a:2b:3c:4d:01/-45", "00:1a:2b:3c:4d:02/-60");
    client = events.start(host, option(LocationMode.Device_Sensors, 1000));
    // In this mode GPS is asked for at the interval itself, 1000 ms.
    assertTrue(host.await(() -> ClientEvents.gpsInterval(host) == 1000, 30000));
    client.requestLocation();
    awaitFixes(1);
    host.advance(1000);
    host.gpsFix(39.9, 116.39, 300);
    awaitFixes(2);
    host.advance(11000);
    client.requestLocation();                       // dropped: GPS has a fix
    // settle waits long enough that the dropped network fix would have arrived if it were going
    // to.
    ClientEvents.settle(host);
    host.gpsFix(39.9, 116.39, 300);
    awaitFixes(3);
    // The provider status 2 comes just before the first GPS fix and is not repeated with the
    // second.
    assertEquals(Arrays.asList("fix network 2 0", "status gps 2", "fix gps 1 0", "fix gps 1 0"), events.seen);
  }

  /**
   * Fused asks for GPS at 30 s + interval until GPS is valid, then at the interval; once still for
   * 30 s at 10 s + interval, and at 30 s + interval again when GPS is lost.
   */
  @Test
  public void fusedReplansGpsSpans() throws Exception {
    client = events.start(host, option(LocationMode.Fused, 1000));
    // Until GPS has a valid fix, the interval is 30 s plus 1 s, 31000 ms.
    assertTrue(host.await(() -> ClientEvents.gpsInterval(host) == 31000, 30000));
    host.gpsFix(39.9, 116.39, 10);
    assertTrue(host.await(() -> ClientEvents.gpsInterval(host) == 1000, 10000));
    host.advance(31000);
    host.gpsFix(39.9, 116.39, 10);
    // Two fixes at the same spot 31 s apart count as still for 30 s, so the interval becomes 10 s
    // + 1 s, 11000 ms.
    assertTrue(host.await(() -> ClientEvents.gpsInterval(host) == 11000, 10000));
    // Disabling the gps provider counts as losing GPS, which brings the 31000 ms interval back.
    shadowOf((android.location.LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
        .setProviderEnabled("gps", false);
    assertTrue(host.await(() -> ClientEvents.gpsInterval(host) == 31000, 10000));
  }
}
