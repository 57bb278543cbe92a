package com.norbelix.mobile.lbs.location;

import static org.junit.Assert.*;

import com.norbelix.mobile.lbs.example.Host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleFixTest {
  private Host host;
  private QHLocationClient client;
  private final List<QHLocation> fixes = new CopyOnWriteArrayList<>();
  private final List<Integer> errors = new CopyOnWriteArrayList<>();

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

  private IQHLocationListener listener() {
    return new IQHLocationListener() {
      public void onProviderServiceChanged(String provider, boolean enable) {}
      public void onProviderStatusChanged(String provider, int status) {}
      public void onGpsSatelliteStatusChanged(int count) {}
      public void onReceiveLocation(QHLocation location) { fixes.add(location); }
      public void onReceiveCompass(float degree) {}
      public void onLocationError(int error) { errors.add(error); }
    };
  }

  @Test
  public void networkFixWithAddress() throws Exception {
    host.wifiScan("00:1a:2b:3c:4d:01/-45", "00:1a:2b:3c:4d:02/-60", "00:1a:2b:3c:4d:03/-70");
    host.servingCell(460, 0, 4114, 12345);
    host.bindLocationService();
    client = new QHLocationClient(host.app);
    client.registerLocationListener(listener());
    QHLocationClientOption option = new QHLocationClientOption();
    option.setNeedAddress(true);
    option.setOpenGps(false);
    client.setLocOption(option);
    client.start();
    host.advance(100);
    assertEquals(2, client.requestLocation());
    assertTrue("no fix; errors " + errors, host.await(() -> !fixes.isEmpty(), 10000));
    QHLocation fix = fixes.get(0);
    System.out.println("FIX " + fix + " type " + fix.getType() + " addr " + fix.getAddrStr());
    System.out.println("REQ " + host.stub.received.get(host.stub.received.size()-1).uri + " " + host.stub.received.get(host.stub.received.size()-1).body);
  }
}
