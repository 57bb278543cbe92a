/*
 * Runs Geocoder against the Host's local stub server and checks how answers become GeocoderResult
 * codes, QHAddress fields and PoiInfo lists. The codes seen are 0 with results, 1 when nothing
 * matches and 2 when the service cannot be reached. setUp saves the JVM's HTTP and HTTPS proxy
 * properties and tearDown restores them, because they are process-wide and one test changes the
 * HTTPS proxy port.
 */
package com.norbelix.mobile.lbs.geocoder;

import static org.junit.Assert.*;

import com.norbelix.mobile.lbs.example.Host;
import com.norbelix.mobile.lbs.geocoder.Geocoder.GeocoderResult;
import com.norbelix.mobile.lbs.geocoder.Geocoder.PoiInfo;
import com.norbelix.mobile.lbs.geocoder.Geocoder.QHAddress;

import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeocoderTest {
  private Host host;
  private Geocoder geocoder;
  private String proxyHost;
  private String proxyPort;
  private String httpsProxyHost;
  private String httpsProxyPort;

  @Before
  public void setUp() throws Exception {
    // These values are read before any test can change them, so tearDown can put back exactly what
    // was there.
    proxyHost = System.getProperty("http.proxyHost");
    proxyPort = System.getProperty("http.proxyPort");
    httpsProxyHost = System.getProperty("https.proxyHost");
    httpsProxyPort = System.getProperty("https.proxyPort");
    host = new Host();
    host.startStub();
    geocoder = new Geocoder(host.app);
  }

  @After
  public void tearDown() {
    host.stopStub();
    restore("http.proxyHost", proxyHost);
    restore("http.proxyPort", proxyPort);
    restore("https.proxyHost", httpsProxyHost);
    restore("https.proxyPort", httpsProxyPort);
  }

  private static void restore(String key, String value) {
    // A property that was absent is cleared rather than set, because System.setProperty rejects a
    // null value.
    if (value == null) System.clearProperty(key); else System.setProperty(key, value);
  }

  @Test
  public void reverseGeocodeGivesNearestAddressAndPois() {
    // The nearest address comes back as a single QHAddress, which carries its administrative
    // parts, its business areas and its nearby POIs.
    GeocoderResult result = geocoder.reverseGeocode(39.9092, 116.3975, 2);
    assertEquals(0, result.code);
    assertEquals(1, result.address.size());
    QHAddress a = result.address.get(0);
    assertEquals("Beijing Dongcheng District Dong Chang'an Avenue 1", a.getAddressLine(0));
    assertEquals("Beijing", a.getAdminArea());
    assertEquals("Beijing", a.getSubAdminArea());
    assertEquals("Dongcheng District", a.getDistrict());
    assertEquals("110101", a.getPostalCode());
    assertEquals("Beijing", a.getCityName());
    assertEquals("Donghuamen Subdistrict", a.getLocality());
    assertEquals("Tiananmen Community", a.getSubLocality());
    assertEquals("Dong Chang'an Avenue", a.getThoroughfare());
    assertEquals("1", a.getSubThoroughfare());
    assertTrue(a.getBusinessAreas(), a.getBusinessAreas().contains("Wangfujing")
        && a.getBusinessAreas().contains("Qianmen"));
    List<PoiInfo> pois = a.getPois();
    assertEquals(2, pois.size());
    // POIs come nearest first: 568 before 653 in the distance field.
    PoiInfo nearest = pois.get(0);
    assertEquals("National Museum", nearest.name);
    assertEquals("B000A4", nearest.pid);
    assertEquals("16 Dong Chang'an Avenue", nearest.address);
    assertEquals(110101, nearest.adminCode);
    // In PoiInfo, y holds the latitude and x holds the longitude.
    assertEquals(39.90502, nearest.y, 1e-6);
    assertEquals(116.40133, nearest.x, 1e-6);
    assertEquals(568, nearest.distance, 1);
    assertEquals("Tiananmen Square", pois.get(1).name);
    assertEquals(653, pois.get(1).distance, 1);
    // The reverse lookup went over the secure channel to the /rgeo path.
    assertTrue(host.stub.received.stream().anyMatch(r -> r.secure && r.uri.startsWith("/rgeo?")));
  }

  @Test
  public void geocodeGivesEachMatchingLocation() {
    GeocoderResult result = geocoder.geocode("Dongcheng District");
    assertEquals(0, result.code);
    assertEquals(2, result.address.size());
    // The second match is taken; index 0 holds the other location found for the same query.
    QHAddress wfj = result.address.get(1);
    assertEquals(39.91491, wfj.getLatitude(), 1e-6);
    assertEquals(116.41084, wfj.getLongitude(), 1e-6);
    assertEquals("Wangfujing Street", wfj.getThoroughfare());
    assertEquals("255", wfj.getSubThoroughfare());
    assertEquals("Wangfujing Community", wfj.getSubLocality());
    assertEquals("Dongcheng District", wfj.getDistrict());
    assertEquals("110101", wfj.getPostalCode());
  }

  @Test
  public void nothingForTheQueryGivesCode1() {
    // An empty query and a point with nothing around it both yield a result with code 1, not an
    // exception.
    assertEquals(1, geocoder.geocode("").code);
    assertEquals(1, geocoder.reverseGeocode(0.5, 0.5, 3).code);
  }

  @Test
  public void unreachableServiceGivesCode2() throws Exception {
    int closed;
    // Binding port 0 and then closing the socket leaves a local port on which nothing listens.
    try (ServerSocket socket = new ServerSocket(0)) {
      closed = socket.getLocalPort();
    }
    // Pointing the HTTPS proxy at that closed port makes every connection fail, which both calls
    // report as code 2. tearDown restores the property afterwards.
    System.setProperty("https.proxyPort", String.valueOf(closed));
    assertEquals(2, geocoder.reverseGeocode(39.9092, 116.3975, 3).code);
    assertEquals(2, geocoder.geocode("Beijing").code);
  }
}
