/*
 * Drives OfflineLocationManager through update and getLocation on a clock the test advances. It
 * checks which learned hotspot positions are averaged into a fix, when a hotspot counts as moved,
 * and how far Wi-Fi may sit from the anchor. It also checks the 25 s pacing of updates and the
 * rebuild when another version is stored. Each test gets a fresh Host and manager from setUp and
 * closes the manager in tearDown. learn always advances 25 s first, so its update is never paced
 * out.
 */
package com.norbelix.mobile.lbs.location.offline;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norbelix.mobile.lbs.example.Host;
import com.norbelix.mobile.lbs.location.QHLocation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offline rules, on OfflineLocationManager as HotspotLocationTask uses it. */
@RunWith(RobolectricTestRunner.class)
public class OfflineRulesTest {
  private static final double LAT = 39.9092, LNG = 116.3975;
  private static final List<String> NONE = Collections.emptyList();
  private Host host;
  private OfflineLocationManager manager;
  private QHLocation fix;

  @Before
  public void setUp() throws Exception {
    OfflineLocationTest.resetUpdatePacing();
    host = new Host();
    manager = new OfflineLocationManager(host.app);
  }

  @After
  public void tearDown() {
    manager.close();
  }

  /** Latitude the given metres north of LAT. */
  private static double north(double metres) {
    // 111195 m is one degree of latitude on a sphere of mean radius 6371 km, so north(600) adds
    // about 0.005396 degrees.
    return LAT + metres / 111195.0;
  }

  /** A server fix with these ids, after the 25 s the manager waits between updates. */
  private void learn(List<String> wifi, List<String> cell, double lat) {
    host.advance(25000);
    manager.update(wifi, cell, lat, LNG);
  }

  private boolean estimate(List<String> wifi, List<String> cell) {
    fix = new QHLocation("network");
    // Each estimate writes into a new QHLocation, so assertFix reads only the fix from the last
    // call, and every offline fix is expected to carry type 6.
    return manager.getLocation(wifi, cell, fix);
  }

  private void assertFix(double lat, float accuracy) {
    assertEquals(6, fix.getType());
    assertEquals(lat, fix.getLatitude(), 1e-6);
    assertEquals(LNG, fix.getLongitude(), 1e-6);
    assertEquals(accuracy, fix.getAccuracy(), 0);
  }

  @Test
  public void fixesAverageUntilTheHotspotMoved() {
    learn(Arrays.asList("w1", "w2"), Arrays.asList("c1", "c2"), LAT);
    learn(Arrays.asList("w1"), Arrays.asList("c1"), north(600));
    learn(Arrays.asList("w2"), Arrays.asList("c2"), north(900));
    learn(NONE, Arrays.asList("c1"), north(1700));

    // w1 was learned at LAT and 600 m north, so its fix is the midpoint, 300 m north, at accuracy
    // 700. w2's sightings are 900 m apart and c1's 1700 m, and both count as moved, while c2's 900
    // m is still averaged, to 450 m at accuracy 810.
    assertTrue(estimate(Arrays.asList("w1"), NONE));
    assertFix(north(300), 700);
    assertFalse("Wi-Fi seen 900 m apart has moved", estimate(Arrays.asList("w2"), NONE));
    assertTrue("a cell 900 m apart has not", estimate(NONE, Arrays.asList("c2")));
    assertFix(north(450), 810);
    assertFalse("cell seen 1700 m apart has moved", estimate(NONE, Arrays.asList("c1")));
  }

  @Test
  public void wifiFarFromTheAnchorIsLeftOut() {
    learn(Arrays.asList("w1", "w2"), Arrays.asList("c1"), LAT);
    learn(Arrays.asList("w3"), NONE, north(1500));

    // w3 was learned 1500 m from where c1 was seen, so with c1 as the anchor only w1 and w2 count,
    // giving LAT at accuracy 400.
    assertTrue(estimate(Arrays.asList("w1", "w2", "w3"), Arrays.asList("c1")));
    assertFix(LAT, 100 + 600 / 2);
    // without a cell, the first usable Wi-Fi is the anchor
    assertTrue(estimate(Arrays.asList("w3", "w1"), NONE));
    assertFix(north(1500), 700);
    assertFalse(estimate(Arrays.asList("w9"), Arrays.asList("c9")));
  }

  @Test
  public void atMostOneUpdatePer25Seconds() {
    learn(Arrays.asList("w1"), NONE, LAT);
    host.advance(24999);
    manager.update(Arrays.asList("w2"), NONE, LAT, LNG);
    host.advance(1);
    manager.update(Arrays.asList("w3"), NONE, LAT, LNG);

    // w2 came 24999 ms after the last accepted update and was dropped; w3, at exactly 25000 ms,
    // was stored.
    assertFalse(estimate(Arrays.asList("w2"), NONE));
    assertTrue(estimate(Arrays.asList("w3"), NONE));
  }

  @Test
  public void anotherStoredVersionRebuildsTheTables() {
    learn(Arrays.asList("w1"), NONE, LAT);
    manager.close();
    manager = new OfflineLocationManager(host.app);
    assertTrue("kept under 1.0.4", estimate(Arrays.asList("w1"), NONE));
    manager.close();

    // Writing another version into MetaData of location3.db makes the next manager forget the
    // learned w1 and store 1.0.4 again.
    SQLiteDatabase db = host.app.openOrCreateDatabase("location3.db", 0, null);
    db.execSQL("update MetaData set value=? where mykey=?", new Object[] {"1.0.3", "version"});
    manager = new OfflineLocationManager(host.app);
    assertFalse(estimate(Arrays.asList("w1"), NONE));
    try (Cursor c = db.rawQuery("select value from MetaData where mykey=?", new String[] {"version"})) {
      assertTrue(c.moveToNext());
      assertEquals("1.0.4", c.getString(0));
    }
    db.close();
  }
}
