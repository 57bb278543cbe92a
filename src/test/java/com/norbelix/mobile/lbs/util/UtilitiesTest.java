/*
 * Runs unit checks for the util package under Robolectric. They cover LocationFilter's smoothing,
 * jump rejection and Wi-Fi and cell change tests, and TowerInfo's text and validity for GSM,
 * WCDMA, LTE and CDMA cells built with Robolectric's builders and Android's CDMA classes. They
 * also cover QHCircleArray's lookup by age, LruCache eviction, QHUtil's per-tag log files and
 * QHStorageUtil's choice of folder. The log test changes QHUtil's static path and debug flag and
 * restores both afterwards.
 */
package com.norbelix.mobile.lbs.util;

import static org.junit.Assert.*;

import android.net.wifi.ScanResult;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;

import com.norbelix.mobile.lbs.location.QHLocation;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
  private static final double M = 1 / 111320.0; // degrees of latitude per metre

  /** QHHotspotManager's use: the jitter of a receiver that stands still is averaged away. */
  @Test
  public void filterAveragesAStillReceiver() {
    LocationFilter filter = new LocationFilter();
    // With half a metre of jitter each way, the first fix comes back as given, the second is
    // expected still at 40, and the third at 40 − 0.25 M, a quarter metre south.
    assertEquals(40, filter.Filt(100, 40, 116).lat, 0);
    assertEquals(40, filter.Filt(101, 40 + 0.5 * M, 116).lat, 1e-12);
    LocationFilter.DPPoint p = filter.Filt(102, 40 - 0.5 * M, 116);
    assertEquals(40 - 0.25 * M, p.lat, 1e-12);
    assertEquals(116, p.lng, 1e-12);
  }

  @Test
  public void filterKeepsMovingFixesRejectsJumpsAndForgetsAfterAGap() {
    LocationFilter filter = new LocationFilter();
    // At 3 m per second every point is returned unchanged.
    for (int i = 0; i < 5; i++) { // walking at 3 m/s
      assertEquals(40 + 3 * i * M, filter.Filt(100 + i, 40 + 3 * i * M, 116).lat, 1e-12);
    }
    // Time 104 repeats the last time and gives null, and 500 m in one second is rejected. At 140,
    // 36 s after the last accepted fix, the same point is taken as given.
    assertNull(filter.Filt(104, 40, 116)); // not later than the last
    assertNull(filter.Filt(105, 40 + 500 * M, 116));
    assertEquals(40 + 500 * M, filter.Filt(140, 40 + 500 * M, 116).lat, 0);
  }

  private static List<ScanResult> aps(String... bssids) {
    List<ScanResult> list = new ArrayList<>();
    for (String b : bssids) {
      ScanResult r = new ScanResult();
      r.BSSID = b;
      list.add(r);
    }
    return list;
  }

  private static CellInfo lte(int tac, int ci) {
    return CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder()
        .setMcc("460").setMnc("00").setTac(tac).setCi(ci).build()).build();
  }

  @Test
  public void wifiAndCellChanges() {
    List<ScanResult> old = aps("a", "b", "c", "d", "e");
    assertTrue(LocationFilter.hasWiFiChange(null, old));
    // Counting shared BSSIDs over distinct ones, 0.25 here is not a change and 1/9 ≈ 0.11 below
    // is, so the limit lies between them.
    assertFalse(LocationFilter.hasWiFiChange(old, aps("a", "b", "f", "g", "h"))); // 2 of 8 shared
    assertTrue(LocationFilter.hasWiFiChange(old, aps("a", "f", "g", "h", "i"))); // 1 of 9
    List<CellInfo> cell = Collections.singletonList(lte(4114, 12345));
    // Two null lists are no change, cells appearing from null are, and with the same TAC a
    // different cell identity counts.
    assertFalse(LocationFilter.hasCellChange(null, null));
    assertTrue(LocationFilter.hasCellChange(null, cell));
    assertFalse(LocationFilter.hasCellChange(cell, Collections.singletonList(lte(4114, 12345))));
    assertTrue(LocationFilter.hasCellChange(cell, Collections.singletonList(lte(4114, 12346))));
  }

  @Test
  public void towerTextAndValidityPerCellType() {
    TowerInfo gsm = new TowerInfo(CellInfoGsmBuilder.newBuilder().setCellIdentity(CellIdentityGsmBuilder
        .newBuilder().setMcc("460").setMnc("01").setLac(4114).setCid(12345).build()).build());
    // MNC "01" prints as 1, and the last field is 2·rss − 113, the GSM conversion from ASU to dBm.
    assertEquals("460,1,4114,12345," + (gsm.rss * 2 - 113), gsm.toString());
    assertTrue(gsm.valid());
    TowerInfo wcdma = new TowerInfo(CellInfoWcdmaBuilder.newBuilder().setCellIdentity(CellIdentityWcdmaBuilder
        .newBuilder().setMcc("460").setMnc("01").setLac(4114).setCid(0x13039).build()).build());
    // 0x13039 is 77881; dropping 0x10000 leaves 0x3039 = 12345.
    assertEquals(12345, wcdma.cid); // the cell's low 16 bits
    assertTrue(wcdma.valid());
    TowerInfo lte = new TowerInfo(lte(4114, 12345));
    assertEquals(103, lte.tpe);
    assertTrue(lte.valid());
    // 123456789 is below 2^28 = 268435456, so it fits an LTE cell identity; a TAC of 0 makes the
    // tower invalid.
    assertTrue(new TowerInfo(lte(4114, 123456789)).valid());  // a 28-bit cell identity
    assertFalse(new TowerInfo(lte(0, 12345)).valid());

    CellInfoCdma info = new CellInfoCdma();
    // Android's argument order is network id, system id, base station id, longitude, latitude, so
    // the text shows system 13824 before network 14 and base station 3071, then the CDMA dBm −80.
    info.setCellIdentity(new CellIdentityCdma(14, 13824, 3071, 0, 0, null, null));
    info.setCellSignalStrength(new CellSignalStrengthCdma(-80, -20, -80, -20, 8));
    TowerInfo cdma = new TowerInfo(info);
    assertTrue(cdma.toString(), cdma.toString().startsWith("-1,3,13824,14,3071,-80,")); // key, signal, position
    assertTrue(cdma.valid());
  }

  @Test
  public void timeAgoFindsTheEarliestFixWithinTheSpan() {
    QHCircleArray history = new QHCircleArray(10);
    assertNull(history.getTimeAgo(20000));
    history.add(new QHLocation("30s"));
    ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
    history.add(new QHLocation("15s"));
    ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    history.add(new QHLocation("5s"));
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    // The fixes are now 30, 15 and 5 s old. A 20 s span holds the 15 s and 5 s fixes, and the
    // earlier one is returned; 60 s reaches the first fix. 1 s holds none, and the newest comes
    // back rather than null.
    assertEquals("15s", history.getTimeAgo(20000).getProvider());
    assertEquals("30s", history.getTimeAgo(60000).getProvider());
    assertEquals("5s", history.getTimeAgo(1000).getProvider());
  }

  @Test
  public void lruCacheEvictsTheLeastRecentlyUsed() {
    LruCache cache = new LruCache(2);
    cache.put("a", 1);
    cache.put("b", 2);
    // Reading a makes b the least recently used, so putting c evicts b, and keySet lists a before
    // the newer c.
    cache.get("a");
    cache.put("c", 3);
    assertEquals(Arrays.asList("a", "c"), new ArrayList<>(cache.keySet()));
  }

  @Test
  public void logWritesOneFilePerTagOnlyInDebug() throws Exception {
    // logPath and sDebug are static, so both are saved here and restored in finally to leave other
    // tests' logging as it was.
    Field pathField = QHUtil.class.getDeclaredField("logPath");
    pathField.setAccessible(true);
    Object savedPath = pathField.get(null);
    boolean savedDebug = QHUtil.sDebug;
    Path dir = Files.createTempDirectory("qhlog");
    try {
      QHUtil.setLogPath(dir.toString());
      QHUtil.sDebug = false;
      // With sDebug false nothing is written, so no quiet.txt appears. Each tag then gets its own
      // file, and tagA's two lines are appended in call order.
      QHUtil.log("quiet", "not written");
      QHUtil.sDebug = true;
      QHUtil.log("tagA", "one");
      QHUtil.log("tagB", "two", false);
      QHUtil.log("tagA", "three");
      QHUtil.close();
      String[] files = dir.toFile().list();
      Arrays.sort(files);
      assertEquals(Arrays.asList("tagA.txt", "tagB.txt"), Arrays.asList(files));
      List<String> lines = Files.readAllLines(dir.resolve("tagA.txt"));
      assertEquals(2, lines.size());
      assertTrue(lines.get(0).endsWith("\tone"));
      assertTrue(lines.get(1).endsWith("\tthree"));
    } finally {
      QHUtil.sDebug = savedDebug;
      pathField.set(null, savedPath);
    }
  }

  @Test
  public void storagePathPrefersAnExistingTagDirThenFreeSpaceThenAppDir() throws Exception {
    File sdcard = Files.createTempDirectory("sdcard").toFile();
    ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
    File appDir = RuntimeEnvironment.getApplication().getDir("mobilelbs", 0);
    // No root reports free space and none has the tag's folder: the app's own folder.
    assertEquals(appDir.getAbsolutePath() + "/lbs/", QHStorageUtil.findSuitableTagPath(RuntimeEnvironment.getApplication(), "lbs", 0));
    // With stats registered, the card reports 1000 blocks, 500 of them free and available, and is
    // chosen; its lbs folder is created.
    ShadowStatFs.registerStats(sdcard, 1000, 500, 500);
    assertEquals(sdcard.getPath() + "/lbs/", QHStorageUtil.findSuitableTagPath(RuntimeEnvironment.getApplication(), "lbs", 0));
    assertTrue(new File(sdcard, "lbs").isDirectory());
    // Once the card's lbs folder exists, the card stays chosen even without free-space stats.
    ShadowStatFs.unregisterStats(sdcard);
    assertEquals(sdcard.getPath() + "/lbs/", QHStorageUtil.findSuitableTagPath(RuntimeEnvironment.getApplication(), "lbs", 0));
  }
}
