/*
 * Sets up a Robolectric Android environment the way a device would present it to the SDK. The
 * constructor grants permissions, fills the package's version and signing certificate, sets
 * ANDROID_ID and enables the GPS provider, then moves the clock forward a minute. The other
 * methods run after it to feed scans, cell data, fixes and time. startStub changes JVM-wide system
 * properties and the default HTTPS socket factory, so every later connection in the JVM goes
 * through the stub server. stopStub only stops the server and leaves those settings as they are.
 */
package com.norbelix.mobile.lbs.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.norbelix.mobile.lbs.location.LocationService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.WifiScanResultBuilder;

import stub.StubServer;

/**
 * What Android itself does for the SDK, done under Robolectric: permissions, the package's info,
 * Wi-Fi scans, the serving cell, the location service and its binding, GPS fixes and time passing.
 * It also starts the stand-in server, points the JVM's HTTP and HTTPS proxies at it and trusts its
 * certificate.
 */
public final class Host {
    /**
     * The Robolectric application of the current test; every system service and shadow below is
     * looked up through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until startStub runs; stopStub checks for that.
     */
    public StubServer stub;
    /**
     * Null until bindLocationService runs; destroyLocationService checks for that.
     */
    public ServiceController<LocationService> service;

    public Host() throws IOException {
        // Granted before anything else so the SDK's permission checks pass from its first call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET);
        // Edits the package manager's own PackageInfo in place, so the SDK's later package lookups
        // see the version and signature set here.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.3.0";
        // The whole PEM file's bytes become the signature. The path is relative to the working
        // directory, so the constructor throws IOException unless it runs from the project root.
        info.signatures = new Signature[] {new Signature(Files.readAllBytes(Paths.get("example/signing-cert.pem")))};
        // DeviceUtils.getVerifyId returns this value, and the tests expect it as the user id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c0e7d1a3b46");
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // The service's request pacing counts from boot; a device has been up a while.
        advance(60000);
    }

    /**
     * Starts the stand-in server and sends the JVM's HTTP and HTTPS through it. The device's trusted
     * CA store is the stand-in's certificate; host names are checked as always.
     */
    public StubServer startStub() throws IOException {
        // Port 0 lets the server pick a free port. Its routes come from stubs/places.txt, also
        // relative to the working directory.
        stub = StubServer.start(0, Paths.get("stubs/places.txt"));
        // Plain HTTP goes to the server's main port and HTTPS to its separate tunnel port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(stub.tunnelPort()));
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null, null makes an empty store, so the server's certificate is the
            // only trusted entry.
            trusted.load(null, null);
            trusted.setCertificateEntry("stand-in", stub.certificate());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext tls = SSLContext.getInstance("TLS");
            // Null key managers and a null random source take the defaults; only the trust
            // managers are chosen here.
            tls.init(null, trust.getTrustManagers(), null);
            // Only connections opened after this call use the factory, and it stays in place for
            // the rest of the JVM.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // Wrapped so callers handle a single checked exception type.
            throw new IOException(e);
        }
        return stub;
    }

    public void stopStub() {
        if (stub != null) {
            stub.stop();
        }
    }

    /** Scan results as "bssid/level" pairs, e.g. "00:1a:2b:3c:4d:01/-45". */
    public void wifiScan(String... bssidAndLevel) {
        // Wi-Fi is switched on first so the SDK finds the adapter enabled along with the results.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (String entry : bssidAndLevel) {
            // Each entry must hold a slash followed by an integer, or this throws. The BSSID is
            // used exactly as written.
            String[] parts = entry.split("/");
            // SSIDs are numbered by position (net-0, net-1 and so on) inside quotes, so none
            // matches WifiExcludeFilter's names. A time-since-seen of zero marks each result as
            // just seen.
            results.add(new WifiScanResultBuilder().setBssid(parts[0]).setSsid("\"net-" + results.size() + "\"")
                    .setRssi(Integer.parseInt(parts[1])).setFrequency(2412)
                    .setTimeSinceSeen(Duration.ZERO).build());
        }
        // Replaces any earlier scan results rather than adding to them.
        shadowOf(wifi).setScanResults(results);
    }

    /** The registered LTE cell, e.g. 460, 0, 4114, 12345. */
    public void servingCell(int mcc, int mnc, int tac, int ci) {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The MNC is zero-padded to two digits, so 460, 0 gives MCC "460" and MNC "00".
        CellInfo cell = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(String.valueOf(mcc))
                        .setMnc(String.format("%02d", mnc)).setTac(tac).setCi(ci).build())
                .build();
        // The operator code joins the MCC padded to three digits and the MNC padded to two, so
        // 460, 0 gives "46000".
        shadowOf(telephony).setNetworkOperator(String.format("%03d%02d", mcc, mnc));
        // The registered cell is the only cell info reported.
        shadowOf(telephony).setAllCellInfo(Collections.singletonList(cell));
    }

    /** Creates the location service and hands its binder to bindService. */
    public LocationService bindLocationService() {
        // Only create() runs on the controller; the service is never started by an intent.
        service = Robolectric.buildService(LocationService.class).create();
        // After this, a bindService call naming LocationService gets this binder back.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), service.get().onBind(new Intent()));
        return service.get();
    }

    public void destroyLocationService() {
        if (service != null) {
            service.destroy();
        }
    }

    /** A GPS fix in WGS-84 degrees. */
    public void gpsFix(double latitude, double longitude, float accuracy) {
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp comes from Robolectric's SystemClock, so it moves with
        // advance.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    /** Lets time pass on the device's clock and runs what the main thread has due. */
    public void advance(long millis) {
        // Moves SystemClock forward; idling the main looper then runs the messages that became due
        // by the new time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Lets time pass in steps until the condition holds, giving the service's threads and the
     * network real time too; false when it never does. maxMillis counts the device's clock: each
     * 250 ms step of it waits 50 ms of real time, so timers that run on real time (the service's
     * scan spans) need a maxMillis of about five times their span.
     */
    public boolean await(java.util.function.BooleanSupplier condition, long maxMillis) throws InterruptedException {
        // waited counts the device's clock in 250 ms steps. With maxMillis 10000 the loop runs 41
        // times (0 to 10000), so there are 42 checks at most and about 2 s of real sleep.
        for (long waited = 0; waited <= maxMillis; waited += 250) {
            if (condition.getAsBoolean()) {
                return true;
            }
            // The real sleep comes before the clock step so work on other threads and the network
            // can post its results before the looper runs.
            Thread.sleep(50);
            advance(250);
        }
        // A last check after the final step, since the loop's last advance is not followed by one.
        return condition.getAsBoolean();
    }
}
