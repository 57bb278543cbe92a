/*
 * Takes single fixes through QHLocationClient and the bound LocationService, served by the host's
 * stub server. startWith binds, registers the ClientEvents listener, applies the option, starts
 * and requests one fix. The tests check the network fix built from Wi-Fi and cell scans and the
 * request that carried it. They also check a GPS fix's conversion and how it competes with the
 * network answer, and the refusal codes and error given when the client is not ready or the
 * hotspots are unknown.
 */
package com.norbelix.mobile.lbs.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.norbelix.mobile.lbs.example.Host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** One fix through QHLocationClient and LocationService, as an app asks. */
@RunWith(RobolectricTestRunner.class)
public class LocationClientTest {
  private Host host;
  private QHLocationClient client;
  private final ClientEvents events = new ClientEvents();
  /**
   * fixes is the same list as events.fixes, kept under a shorter name.
   */
  private final List<QHLocation> fixes = events.fixes;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    host.startStub();
    client = new QHLocationClient(host.app);
  }

  @After
  public void tearDown() {
    client.stop();
    host.destroyLocationService();
    host.stopStub();
  }

  private void startWith(QHLocationClientOption option) {
    host.bindLocationService();
    client.registerLocationListener(events);
    client.setLocOption(option);
    client.start();
    // 100 ms passes on the host's clock before the request, so the start has taken effect.
    host.advance(100);
    client.requestLocation();
  }

  private List<StubServer.Received> localRequests() {
    List<StubServer.Received> local = new CopyOnWriteArrayList<>();
    for (StubServer.Received r : host.stub.received) {
      // Only requests whose URI contains /local count as network-location requests in the checks
      // below.
      if (r.uri.contains("/local")) local.add(r);
    }
    return local;
  }

  @Test
  public void networkFixFromTheScansComesWithAddressOverASignedRequest() throws Exception {
    host.wifiScan("00:1a:2b:3c:4d:01/-45", "00:1a:2b:3c:4d:02/-60", "00:1a:2b:3c:4d:03/-70");
    host.servingCell(460, 0, 4114, 12345);
    client.setUserInfo("user-7", "key-7");
    QHLocationClientOption option = new QHLocationClientOption();
    option.setNeedAddress(true);
    startWith(option);

    assertTrue("events " + events.seen, host.await(() -> !fixes.isEmpty(), 10000));
    QHLocation fix = fixes.get(0);
    // The stand-in's signal-weighted centre of three access points and a cell near Tiananmen.
    assertTrue(QHLocation.getDistance(fix.getLatitude(), fix.getLongitude(), 39.9101, 116.3992) < 30);
    assertEquals(QHLocation.eLocation_Type_Hybrid, fix.getType());
    assertTrue(fix.getAccuracy() > 0);
    assertEquals("Beijing", fix.getProvince());
    assertEquals("Beijing", fix.getCity());
    assertEquals("Dongcheng District", fix.getDistrict());
    assertEquals("Dong Chang'an Avenue", fix.getStreet());

    StubServer.Received request = localRequests().get(0);
    // Each hotspot is sent as its MAC without colons followed by the magnitude of its signal,
    // joined by plus signs. For example, 00:1a:2b:3c:4d:01 at −45 becomes 001a2b3c4d0145.
    assertTrue(request.body.contains("wf=001a2b3c4d0145+001a2b3c4d0260+001a2b3c4d0370"));
    assertTrue(request.body.contains("bt=460,0,4114,12345,"));
    // setNeedAddress(true) puts &ad=1 at the end of the body.
    assertTrue(request.body.endsWith("&ad=1"));
    Uri signed = Uri.parse(request.uri);
    // The key from setUserInfo goes into the key parameter, next to an sn signature 32 characters
    // long.
    assertEquals("key-7", signed.getQueryParameter("key"));
    assertEquals(32, signed.getQueryParameter("sn").length());
    for (String header : request.headers.keySet()) {
      // No header starting with http-qid may be sent.
      assertFalse(header, header.toLowerCase().startsWith("http-qid"));
    }
  }

  @Test
  public void accurateGpsFixIsConvertedToGcj02AndTheNetworkFixLosesToIt() throws Exception {
    host.wifiScan("00:1a:2b:3c:4d:01/-45", "00:1a:2b:3c:4d:02/-60");
    startWith(new QHLocationClientOption());
    host.gpsFix(31.1774276, 121.5272106, 10);

    assertTrue(host.await(() -> !fixes.isEmpty(), 5000));
    QHLocation gps = fixes.get(0);
    assertEquals(QHLocation.eLocation_Type_Gps, gps.getType());
    // The GCJ-02 conversion moves this point by about −0.0021 degrees in latitude and +0.0043 in
    // longitude.
    assertEquals(31.17530398364597, gps.getLatitude(), 1e-9);
    assertEquals(121.531541859215, gps.getLongitude(), 1e-9);
    // The network answer comes, but a GPS fix within 100 m keeps it from the listener.
    assertTrue(host.await(() -> !localRequests().isEmpty(), 10000));
    // This gives a second fix 1.5 s to appear; the assertion below requires that none did.
    host.await(() -> fixes.size() > 1, 1500);
    assertEquals(1, fixes.size());
  }

  @Test
  public void roughGpsFixIsFollowedByTheMoreAccurateNetworkFix() throws Exception {
    host.wifiScan("00:1a:2b:3c:4d:01/-45", "00:1a:2b:3c:4d:02/-60");
    startWith(new QHLocationClientOption());
    host.gpsFix(39.9080, 116.3913, 500);

    assertTrue(host.await(() -> fixes.size() >= 2, 10000));
    assertEquals(QHLocation.eLocation_Type_Gps, fixes.get(0).getType());
    // With only Wi-Fi in the scan, the network fix is of the Wi-Fi type; with a cell as well, it
    // was Hybrid.
    assertEquals(QHLocation.eLocation_Type_Wifi, fixes.get(1).getType());
    assertTrue(fixes.get(1).getAccuracy() < 500);
  }

  @Test
  public void unknownHotspotsReport30001AndRequestsBeforeBindingOrListenerAreRefused() throws Exception {
    host.wifiScan("02:00:5e:10:00:01/-50", "02:00:5e:10:00:02/-55");
    QHLocationClientOption option = new QHLocationClientOption();
    option.setOpenGps(false);
    client.setLocOption(option);
    // 1 means the service is not yet bound and started.
    assertEquals(1, client.requestLocation());
    host.bindLocationService();
    client.start();
    host.advance(100);
    // 2 means the client is started but has no listener.
    assertEquals(2, client.requestLocation());

    client.registerLocationListener(events);
    client.requestLocation();
    assertTrue(host.await(() -> !events.only("error").isEmpty(), 10000));
    assertEquals("error " + IQHLocationListener.ErrorNoData, events.only("error").get(0));
    assertTrue(fixes.isEmpty());
    // Exactly one location request went out, so the two refused calls sent nothing.
    assertEquals(1, localRequests().size());
  }
}
