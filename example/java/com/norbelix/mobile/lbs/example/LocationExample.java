/*
 * Runs the SDK end to end under Robolectric as an app would. Host provides permissions, Wi-Fi,
 * cell, the location service and the stub server before the client exists. Then a QHLocationClient
 * is registered, started and asked for a fix, a GPS fix is injected, and each delivered fix is
 * printed. After the location service is destroyed, a Geocoder makes one reverse and one forward
 * lookup through the same server. Nothing is asserted, so the test fails only on an exception.
 */
package com.norbelix.mobile.lbs.example;

import com.norbelix.mobile.lbs.geocoder.Geocoder;
import com.norbelix.mobile.lbs.location.IQHLocationListener;
import com.norbelix.mobile.lbs.location.QHLocation;
import com.norbelix.mobile.lbs.location.QHLocationClient;
import com.norbelix.mobile.lbs.location.QHLocationClientOption;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK as an app uses it, under Robolectric as the Android host:
 * <pre>mvn -B test -Dtest=LocationExample -Dsurefire.failIfNoSpecifiedTests=false</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class LocationExample {

    @Test
    public void run() throws Exception {
        // The host's part: what Android and the network would give the app.
        Host host = new Host();
        // The server and proxies must be up before any SDK request goes out.
        host.startStub();
        host.wifiScan("00:1a:2b:3c:4d:01/-45", "00:1a:2b:3c:4d:02/-60", "00:1a:2b:3c:4d:03/-70");
        host.servingCell(460, 0, 4114, 12345);
        // Bound before the client is made, so a bind the client makes finds this service's binder.
        host.bindLocationService();

        // The caller's part, as QHLocationClient's Javadoc gives it.
        final List<QHLocation> fixes = new CopyOnWriteArrayList<QHLocation>();
        QHLocationClient client = new QHLocationClient(host.app);
        client.registerLocationListener(new IQHLocationListener() {
            public void onReceiveLocation(QHLocation loc) {
                fixes.add(loc);
                System.out.printf("location: %.6f, %.6f  accuracy %.0f m  type %d  address %s%n",
                        loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), loc.getType(), loc.getAddrStr());
            }

            public void onLocationError(int error) {
                System.out.println("location error: " + error);
            }

            public void onReceiveCompass(float degree) {
            }

            public void onProviderServiceChanged(String provider, boolean enable) {
            }

            public void onProviderStatusChanged(String provider, int status) {
            }

            public void onGpsSatelliteStatusChanged(int satellites) {
            }
        });
        // The address option is set before start so the first fixes can already carry an address.
        QHLocationClientOption option = new QHLocationClientOption();
        option.setNeedAddress(true);
        client.setLocOption(option);
        client.start();
        // A short clock step lets the work that start posts to the main looper run before the
        // request.
        host.advance(100);
        client.requestLocation();

        // Android delivers a rough GPS fix (WGS-84, 500 m) in Beijing; the network fix that follows
        // is more accurate, so it is delivered too.
        host.gpsFix(39.90800, 116.39130, 500);
        // Waits for two fixes for up to ten seconds of device clock, about two seconds of real
        // time. The result is not checked, so fewer fixes only mean less output.
        host.await(() -> fixes.size() >= 2, 10000);
        client.stop();
        host.destroyLocationService();

        Geocoder geocoder = new Geocoder(host.app);
        Geocoder.GeocoderResult near = geocoder.reverseGeocode(39.90923, 116.39751, 2);
        for (Geocoder.QHAddress address : near.address) {
            System.out.println("reverse geocode (code " + near.code + "): " + address.getAddressLine(0)
                    + ", " + address.getCityName() + " " + address.getPostalCode());
            for (Geocoder.PoiInfo poi : address.getPois()) {
                System.out.printf("  poi %s, %.0f m%n", poi.name, poi.distance);
            }
        }
        Geocoder.GeocoderResult found = geocoder.geocode("Wangfujing");
        for (Geocoder.QHAddress address : found.address) {
            System.out.printf("geocode (code %d): %s at %.5f, %.5f%n", found.code,
                    address.getAddressLine(0), address.getLatitude(), address.getLongitude());
        }
        host.stopStub();
    }
}
