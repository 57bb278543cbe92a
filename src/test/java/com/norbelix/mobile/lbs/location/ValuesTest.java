/*
 * Checks the value types the location code shares. It covers QHLocationClientOption and QHLocation
 * after a trip through the AIDL proxies, the interval floors of each mode, address parsing and
 * distance. The binder test runs each proxy against a local Stub, so every value is written to a
 * Parcel and rebuilt on the other side; the assertNotSame checks confirm a new object arrived.
 */
package com.norbelix.mobile.lbs.location;

import static org.junit.Assert.*;

import com.norbelix.mobile.lbs.location.QHLocationClientOption.LocationMode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValuesTest {
  /**
   * Filled in call order: the option, then the id, then the fix, which is why the fix is read at
   * index 2.
   */
  private final List<Object> received = new ArrayList<>();

  /** What the two binders carry when the app and LocationService run in separate processes. */
  @Test
  public void optionAndFixCrossTheBinders() throws Exception {
    QHLocationClientOption option = new QHLocationClientOption(LocationMode.Fused);
    option.setInterval(7000);
    option.setMinDistance(5);
    option.setDirectSamplePeriod(200);
    option.setIgnoreKillProcess(true);
    option.setOpenGps(false);
    option.setNeedDeviceDirect(true);
    option.setEnableOfflineLocation(false);
    option.setNeedAddress(true);
    // The proxy's transact reaches this Stub's onTransact, which unparcels the arguments before it
    // calls the method here.
    new ILocationService.Stub.ILocationServiceProxy(new ILocationService.Stub() {
      public void registerInnLocationListener(QHLocationClientOption o, String id, InnLocationListener l) {
        received.add(o);
        received.add(id);
      }
      public void unregisterInnLocationListener(String id) {}
      public int requestLocation(String id) { return 0; }
      public void setUserInfo(String user, String key, String url, boolean debug) {}
    }).registerInnLocationListener(option, "client-1", null);
    QHLocationClientOption got = (QHLocationClientOption) received.get(0);
    assertNotSame(option, got);
    assertEquals(LocationMode.Fused, got.getLocationMode());
    assertEquals(7000, got.getInterval());
    assertEquals(5f, got.getMinDistance(), 0);
    assertEquals(200, got.getDirectSamplePeriod());
    // setIgnoreKillProcess(true) arrives as killProcess false.
    assertFalse(got.killProcess);
    assertFalse(got.isOpenGps());
    assertTrue(got.isNeedDeviceDirect());
    assertFalse(got.isEnableOfflineLocation());
    assertTrue(got.getNeedAddress());
    assertEquals("client-1", received.get(1));

    QHLocation fix = new QHLocation("network");
    fix.setLatitude(39.9101);
    fix.setLongitude(116.3992);
    fix.setAccuracy(35);
    fix.setType(QHLocation.eLocation_Type_Hybrid);
    fix.setStatus(QHLocation.eLocation_Status_OutOfService);
    fix.setElapsedRealtimeNanos(123456789L);
    // Six comma-separated parts: province, city, district, street, number and adcode, in the order
    // addressPartsAndAddrStr reads them.
    fix.setAddress("Beijing,Beijing,Dongcheng,Chang'an Avenue,1,110101");
    new InnLocationListener.Stub.InnLocationListenerProxy(new InnLocationListener.Stub() {
      public void onProviderServiceChanged(String provider, boolean enable) {}
      public void onProviderStatusChanged(String provider, int status) {}
      public void onReceiveLocation(QHLocation location) { received.add(location); }
      public void onReceiveCompass(float degree) {}
      public void onGpsSatelliteStatusChanged(int count) {}
      public void onLocationError(int error) {}
    }).onReceiveLocation(fix);
    QHLocation loc = (QHLocation) received.get(2);
    assertNotSame(fix, loc);
    assertEquals("network", loc.getProvider());
    assertEquals(39.9101, loc.getLatitude(), 0);
    assertEquals(116.3992, loc.getLongitude(), 0);
    assertEquals(35f, loc.getAccuracy(), 0);
    assertEquals(QHLocation.eLocation_Type_Hybrid, loc.getType());
    assertEquals(QHLocation.eLocation_Status_OutOfService, loc.getStatus());
    assertEquals(123456789L, loc.getElapsedRealtimeNanos());
    // The city repeats the province, so it appears once: Beijing + Dongcheng + Chang'an Avenue +
    // 1, without the adcode.
    assertEquals("BeijingDongchengChang'an Avenue1", loc.getAddrStr());
  }

  @Test
  public void intervalFloorsPerModeAndTheSentinel() {
    QHLocationClientOption saving = new QHLocationClientOption(LocationMode.Battery_Saving);
    // 500 is raised to the Battery_Saving floor of 3000.
    saving.setInterval(500);
    assertEquals(3000, saving.getInterval());
    QHLocationClientOption high = new QHLocationClientOption();
    assertEquals(LocationMode.Hight_Accuracy, high.getLocationMode());
    // The no-argument constructor gives Hight_Accuracy, which floors at 1000 instead.
    high.setInterval(500);
    assertEquals(1000, high.getInterval());
    high.setInterval(5000);
    assertEquals(5000, high.getInterval());
    assertTrue(high.isIntervalMode());
    // -1 switches interval mode off, and the copy constructor keeps it off.
    high.setInterval(-1);
    assertFalse(high.isIntervalMode());
    assertFalse(new QHLocationClientOption(high).isIntervalMode());
  }

  @Test
  public void addressPartsAndAddrStr() {
    QHLocation loc = new QHLocation("network");
    // Before any address is set, every part and the joined string are empty, not null.
    assertEquals("", loc.getAddrStr());
    assertEquals("", loc.getCity());
    loc.setAddress("Guangdong,Shenzhen,Nanshan,Keji Road,8,440305");
    assertEquals("Guangdong", loc.getProvince());
    assertEquals("Shenzhen", loc.getCity());
    assertEquals("Nanshan", loc.getDistrict());
    assertEquals("Keji Road", loc.getStreet());
    assertEquals("8", loc.getStreetNumber());
    assertEquals("440305", loc.getAdcode());
    assertEquals("GuangdongShenzhenNanshanKeji Road8", loc.getAddrStr());
    loc.setAddress("Shanghai,Shanghai,Pudong"); // a new address clears both caches
    assertEquals("Pudong", loc.getDistrict());
    // Parts after the third are missing and read as empty strings.
    assertEquals("", loc.getStreet());
    assertEquals("", loc.getAdcode());
    // The province equals the city again, so Shanghai appears once.
    assertEquals("ShanghaiPudong", loc.getAddrStr());
  }

  @Test
  public void distanceOnTheEllipsoid() {
    // WGS-84: one degree of latitude at the equator is 110574 m, of longitude 111319 m.
    assertEquals(110574, QHLocation.getDistance(0, 0, 1, 0), 1);
    // A sphere would give the same length for both; the 745 m gap shows the ellipsoid is used,
    // checked to 1 m.
    assertEquals(111319, QHLocation.getDistance(0, 0, 0, 1), 1);
  }
}
