/*
 * Checks that the service learns positions for the Wi-Fi and cell ids in a server fix, then
 * estimates a fix from them once the stub server is stopped. learnedHotspots counts the rows of
 * the HotspotAp table in location3.db, and offline picks the first fix of type 6.
 * resetUpdatePacing clears a static timer so the learning step is not skipped. The single test
 * runs in order: scan and cell, server fix, learning, stub stop, clock advance, offline fix.
 */
package com.norbelix.mobile.lbs.location.offline;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norbelix.mobile.lbs.example.Host;
import com.norbelix.mobile.lbs.location.IQHLocationListener;
import com.norbelix.mobile.lbs.location.QHLocation;
import com.norbelix.mobile.lbs.location.QHLocationClient;
import com.norbelix.mobile.lbs.location.QHLocationClientOption;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Learns hotspots from a server fix, then estimates from them with the server gone. */
@RunWith(RobolectricTestRunner.class)
public class OfflineLocationTest {
  private Host host;
  private QHLocationClient client;
  /**
   * A CopyOnWriteArrayList, so the test thread can read it while callbacks add to it.
   */
  private final List<QHLocation> fixes = new CopyOnWriteArrayList<>();

  /**
   * Test isolation only: OfflineLocationManager.lastUpdateTime is static and compared with
   * SystemClock.elapsedRealtime(), which Robolectric sets back to ~100 ms per test, so a value
   * left by any earlier test would block updates here. Put back its value of a fresh process.
   */
  static void resetUpdatePacing() throws Exception {
    Field last = OfflineLocationManager.class.getDeclaredField("lastUpdateTime");
    last.setAccessible(true);
    last.setLong(null, 0L);
  }

  @Before
  public void setUp() throws Exception {
    resetUpdatePacing();
    host = new Host();
    host.startStub();
  }

  @After
  public void tearDown() {
    if (client != null) client.stop();
    host.destroyLocationService();
    host.stopStub();
  }

  private int learnedHotspots() {
    SQLiteDatabase db = host.app.openOrCreateDatabase("location3.db", 0, null);
    // The count is read from the first row of the result.
    try (Cursor c = db.rawQuery("select count(*) from HotspotAp", null)) {
      return c.moveToNext() ? c.getInt(0) : 0;
    } catch (RuntimeException noTableYet) {
      return 0;
    } finally {
      db.close();
    }
  }

  private QHLocation offline() {
    return fixes.stream().filter(f -> f.getType() == 6).findFirst().orElse(null);
  }

  @Test
  public void learnsFromServerFixThenEstimatesWhenServerIsGone() throws Exception {
    host.wifiScan("00:1a:2b:3c:4d:01/-45", "00:1a:2b:3c:4d:02/-60", "00:1a:2b:3c:4d:03/-70");
    host.servingCell(460, 0, 4114, 12345);
    host.bindLocationService();
    client = new QHLocationClient(host.app);
    client.registerLocationListener(new IQHLocationListener() {
      public void onProviderServiceChanged(String provider, boolean enable) {}
      public void onProviderStatusChanged(String provider, int status) {}
      public void onGpsSatelliteStatusChanged(int count) {}
      // a copy: in process the service hands over the object it reuses
      public void onReceiveLocation(QHLocation location) { fixes.add(new QHLocation(location)); }
      public void onReceiveCompass(float degree) {}
      public void onLocationError(int error) {}
    });
    QHLocationClientOption option = new QHLocationClientOption();
    // GPS is off, so every fix comes from the network path under test.
    option.setOpenGps(false);
    client.setLocOption(option);
    client.start();
    host.advance(100);
    client.requestLocation();
    assertTrue("no server fix", host.await(() -> !fixes.isEmpty(), 10000));
    QHLocation server = fixes.get(0);
    // The first fix must have type 3; the estimate later must have type 6.
    assertEquals(3, server.getType());
    // three Wi-Fi ids and the serving cell
    assertTrue("nothing learned", host.await(() -> learnedHotspots() == 4, 3000));

    host.stopStub();
    host.advance(601000); // past the pacing of requests for an unchanged scan
    client.requestLocation();
    // start() may have made a request of its own, so more than one server fix can come first
    assertTrue("no offline fix", host.await(() -> offline() != null, 10000));
    QHLocation offline = offline();
    // 100 + 600 / 3 is 300 in integer arithmetic, compared exactly.
    assertEquals(100 + 600 / 3, offline.getAccuracy(), 0);
    // The estimate must lie within 5 m of the server fix whose hotspots it was learned from.
    assertTrue(QHLocation.getDistance(server.getLatitude(), server.getLongitude(),
        offline.getLatitude(), offline.getLongitude()) < 5);
  }
}
