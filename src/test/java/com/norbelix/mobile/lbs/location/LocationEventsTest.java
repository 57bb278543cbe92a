/*
 * Drives a location client against the Host harness and checks which provider and error events it
 * hears, and in what order. Each test starts the stub in setUp. It then shapes Wi-Fi scans,
 * connectivity or telephony through Robolectric shadows and starts a client through ClientEvents,
 * which records every callback as a string in seen. awaitEvent polls that list for up to 30 s.
 * tearDown stops the client before it destroys the service and the stub.
 */
package com.norbelix.mobile.lbs.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import com.norbelix.mobile.lbs.example.Host;
import com.norbelix.mobile.lbs.location.QHLocationClientOption.LocationMode;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Provider and error events. (Satellite counts come from a GpsStatus.Listener, which this host
 * refuses to register, so none can be delivered here.)
 */
@RunWith(RobolectricTestRunner.class)
public class LocationEventsTest {
  private Host host;
  private QHLocationClient client;
  /**
   * Shared by start and every assertion. seen holds callbacks as strings such as "error 40001",
   * and only(prefix) picks those of one kind in arrival order.
   */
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

  /**
   * Uses high-accuracy mode with offline location off. An interval of -1 switches interval mode
   * off, which aSingleRequestHearsItsOwnError uses for single fixes.
   */
  private void start(long interval) {
    QHLocationClientOption option = new QHLocationClientOption(LocationMode.Hight_Accuracy);
    option.setInterval(interval);
    option.setEnableOfflineLocation(false);
    client = events.start(host, option);
  }

  private void awaitEvent(String event) throws InterruptedException {
    // The failure message is the whole event list, so a timeout shows what did arrive.
    assertTrue(events.seen.toString(), host.await(() -> events.seen.contains(event), 30000));
  }

  /**
   * Counts the scan-results broadcasts the app has sent so far. A later count above an earlier one
   * shows that another scan round went out.
   */
  private long scans() {
    return shadowOf(host.app).getBroadcastIntents().stream()
        .filter(i -> WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(i.getAction())).count();
  }

  @Test
  public void gpsProviderOffAndOn() throws Exception {
    start(20000);
    // A positive interval shows that the service has asked the shadow LocationManager for GPS
    // updates, so the provider changes below reach a registered listener.
    assertTrue(host.await(() -> ClientEvents.gpsInterval(host) > 0, 30000));
    android.location.LocationManager system =
        (android.location.LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
    // Turned off and straight back on; both changes must arrive as separate events, off before on.
    shadowOf(system).setProviderEnabled("gps", false);
    shadowOf(system).setProviderEnabled("gps", true);
    awaitEvent("service gps true");
    assertEquals(Arrays.asList("service gps false", "service gps true"), events.only("service"));
  }

  @Test
  public void errorsForNoHotspotsNoNetworkAndServerRefusal() throws Exception {
    host.wifiScan();
    start(20000);                                   // the service asks once at the start
    awaitEvent("error 40001");                      // nothing to locate by
    ConnectivityManager connectivity =
        (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    // The earlier network is kept so it can be restored before the third step.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    client.requestLocation();
    awaitEvent("error 40002");                      // no network
    shadowOf(connectivity).setActiveNetworkInfo(network);
    host.wifiScan("0e:00:00:00:00:01/-50", "0e:00:00:00:00:02/-60");
    host.advance(20000);                            // the service reads scans at most every 20 s
    client.requestLocation();
    awaitEvent("error 30001");                      // the server knows none of them
    // Exactly these three errors, once each and in order, so no step may repeat the error of the
    // step before.
    assertEquals(Arrays.asList("error 40001", "error 40002", "error 30001"), events.only("error"));
  }

  /** A client that asks for one fix at a time is told why it gets none. */
  @Test
  public void aSingleRequestHearsItsOwnError() throws Exception {
    host.wifiScan();
    start(-1);                                      // registering asks once
    awaitEvent("error 40001");
  }

  @Test
  public void errorsAreHiddenWhileGpsIsValid() throws Exception {
    host.wifiScan("ff:ff:ff:ff:ff:ff/-50");         // scans find only a broadcast address
    start(1000);                                    // asks every 3 s
    awaitEvent("error 40001");
    host.gpsFix(39.9, 116.39, 10);
    awaitEvent("fix gps 1 0");
    // Waits for one more scan after the fix, so the round that would repeat error 40001 has run
    // before the list is compared.
    long scans = scans();
    assertTrue(host.await(() -> scans() > scans, 30000)); // the next, 3 s later in real time
    ClientEvents.settle(host);
    // Only the first error and the fix may appear; the later round stays silent.
    assertEquals(Arrays.asList("error 40001", "fix gps 1 0"), events.seen);
  }

  /** The position a CDMA base station gives stands in when the server knows none of the hotspots. */
  @Test
  public void aCdmaBaseStationsPositionStandsInWhenTheServerFails() throws Exception {
    host.wifiScan("0e:00:00:00:00:01/-50", "0e:00:00:00:00:02/-60");
    TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(telephony).setNetworkOperator("46003");
    CdmaCellLocation cell = new CdmaCellLocation();
    // 574560 / 4 / 3600 = 39.9 and 1676160 / 4 / 3600 = 116.4, passed as the station's latitude
    // and longitude.
    cell.setCellLocationData(3071, 574560, 1676160, 13824, 14);  // in quarter seconds: 39.9, 116.4
    shadowOf(telephony).setCellLocation(cell);
    // Single-request mode. The hotspots give the server nothing, so the first fix must come from
    // the cell.
    start(-1);
    assertTrue(events.seen.toString(), host.await(() -> !events.fixes.isEmpty(), 30000));
    QHLocation fix = events.fixes.get(0);
    // The fix must carry type 7 and the cell's position to within 1e-4 degrees.
    assertEquals(7, fix.getType());
    assertEquals(39.9, fix.getLatitude(), 1e-4);
    assertEquals(116.4, fix.getLongitude(), 1e-4);
  }
}
