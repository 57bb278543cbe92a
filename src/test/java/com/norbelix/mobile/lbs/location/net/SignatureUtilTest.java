/*
 * Checks URL signing by SignatureUtil and how it takes the server's clock from verifyPermission.
 * setUp binds the service to load the native library and initialises the signer with a key. It
 * also points the HTTP proxy properties at a local server that refuses every request but reports
 * serverTime. Tests compute the expected sn themselves from the signed path and query, the ts
 * parameter, the key and the SHA-1 fingerprint of example/signing-cert.pem. tearDown brings the
 * clock offset back to about zero before the server stops.
 */
package com.norbelix.mobile.lbs.location.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.norbelix.mobile.lbs.example.Host;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signing as SignatureUtil's callers use it: sn = md5(path and query + ts + key + fingerprint). */
@RunWith(RobolectricTestRunner.class)
public class SignatureUtilTest {
  private Host host;
  private HttpServer permission;
  private final AtomicReference<String> permissionQuery = new AtomicReference<>();
  /**
   * volatile because the server thread reads it while the test thread sets it.
   */
  private volatile long serverTime;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    host.bindLocationService(); // loads libqhapplocation
    SignatureUtil.instance.init(host.app, "test-key");
    // The permission service refuses this key but tells its clock, as verifyPermission reads it.
    permission = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    permission.createContext("/", exchange -> {
      permissionQuery.set(exchange.getRequestURI().getRawQuery());
      byte[] body = ("{\"code\":10001,\"msg\":\"key refused\",\"time\":" + serverTime + "}")
          .getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    permission.start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(permission.getAddress().getPort()));
  }

  @After
  public void tearDown() throws Exception {
    serverTime = System.currentTimeMillis() / 1000;
    verifyPermission(); // leaves the shared native clock offset at about zero
    permission.stop(0);
    host.destroyLocationService();
  }

  @Test
  public void signedUrlCarriesKeyServerTimestampAndRecomputableSn() throws Exception {
    long now = System.currentTimeMillis() / 1000;
    // Any host works, since only the path and query enter sn.
    Uri signed = Uri.parse(SignatureUtil.instance.signature("http://api.map.service.example/local?a=1"));
    assertEquals("/local", signed.getPath());
    assertEquals("1", signed.getQueryParameter("a"));
    assertEquals("test-key", signed.getQueryParameter("key"));
    long ts = Long.parseLong(signed.getQueryParameter("ts"));
    // Within 2 s of the local clock, because the previous tearDown left the offset at about zero.
    assertTrue(Math.abs(ts - now) <= 2);
    // md5 over the pieces joined with no separators: "/local?a=1", then ts, then "test-key", then
    // the colon-separated fingerprint.
    assertEquals(md5("/local?a=1" + ts + "test-key" + fingerprint()), signed.getQueryParameter("sn"));

    // A server clock an hour ahead, learnt through verifyPermission, moves the timestamp.
    serverTime = now + 3600;
    // Returns true here although the body carries code 10001; with a time of 0 the next test sees
    // false.
    assertTrue(verifyPermission());
    Uri query = Uri.parse("http://x/permission?" + permissionQuery.get());
    // The permission request is itself signed, over the url parameter "/getversion?".
    assertEquals("/getversion?", query.getQueryParameter("url"));
    assertEquals(md5("/getversion?" + query.getQueryParameter("ts") + "test-key" + fingerprint()),
        query.getQueryParameter("sn"));

    signed = Uri.parse(SignatureUtil.instance.signature("http://api.map.service.example/local"));
    ts = Long.parseLong(signed.getQueryParameter("ts"));
    assertTrue(Math.abs(ts - (now + 3600)) <= 2);
    assertEquals(md5("/local" + ts + "test-key" + fingerprint()), signed.getQueryParameter("sn"));
  }

  @Test
  public void refusalWithoutServerTimeKeepsAskingAndLeavesTheClock() throws Exception {
    serverTime = 0;
    // A time of 0 gives false, and the check below shows the offset stays where tearDown last set
    // it.
    assertEquals(false, verifyPermission());
    long ts = Long.parseLong(Uri.parse(SignatureUtil.instance.signature("http://h/p")).getQueryParameter("ts"));
    assertTrue(Math.abs(ts - System.currentTimeMillis() / 1000) <= 2);
  }

  private static boolean verifyPermission() throws Exception {
    Method verify = SignatureUtil.class.getDeclaredMethod("verifyPermission");
    verify.setAccessible(true);
    // verifyPermission is private and static, so it is called by reflection with a null receiver.
    return (Boolean) verify.invoke(null);
  }

  private static String fingerprint() throws Exception {
    byte[] der = CertificateFactory.getInstance("X509")
        .generateCertificate(Files.newInputStream(Paths.get("example/signing-cert.pem"))).getEncoded();
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA1").digest(der)) {
      // Upper-case hex pairs joined by colons, such as "AB:01:...", the form that enters sn.
      hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02X", b));
    }
    return hex.toString();
  }

  private static String md5(String text) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
      // Lower-case hex with no separators: 32 characters for the 16-byte digest.
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}
