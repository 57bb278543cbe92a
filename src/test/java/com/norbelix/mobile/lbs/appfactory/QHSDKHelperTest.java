/*
 * Tests QHSDKHelper's HTTP stream against a local HttpServer, plus its locale names, hex encoding
 * and typeface loading. setUp starts the server on a free port and clears http.proxyHost so
 * requests go straight to it; tearDown restores that property and the default locale. fetch reads
 * every stream through a four-byte buffer, so each body is built from many short reads, and it
 * checks that the stream's position equals the bytes read.
 */
package com.norbelix.mobile.lbs.appfactory;

import static org.junit.Assert.*;

import android.app.Application;

import com.norbelix.mobile.lbs.example.Host;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QHSDKHelperTest {
  private HttpServer server;
  private String base;
  private String proxyHost;
  private final Locale locale = Locale.getDefault();

  @Before
  public void setUp() throws Exception {
    proxyHost = System.clearProperty("http.proxyHost"); // other tests point it at their stub
    // Port 0 picks a free port; a backlog of 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::answer);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void tearDown() {
    server.stop(0);
    if (proxyHost != null) System.setProperty("http.proxyHost", proxyHost);
    Locale.setDefault(locale);
  }

  /** /r2 -> /r1 -> /echo; /echo answers with the method, two headers and the body; /empty is a
   * 500 with no body. */
  private void answer(HttpExchange ex) throws java.io.IOException {
    String path = ex.getRequestURI().getPath();
    byte[] body;
    if (path.startsWith("/r")) {
      // /r2 redirects to /r1 and any other /r path redirects to /echo, so /r2 takes two redirects
      // to reach /echo.
      ex.getResponseHeaders().add("Location", path.equals("/r2") ? "/r1" : "/echo");
      // A length of -1 sends no body.
      ex.sendResponseHeaders(302, -1);
      ex.close();
      return;
    } else if (path.equals("/empty")) {
      ex.sendResponseHeaders(500, -1);
      ex.close();
      return;
    } else if (path.equals("/echo")) {
      // Headers that were not sent read as null, so a dropped X-Url shows as "null".
      body = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-A") + " "
          + ex.getRequestHeaders().getFirst("X-Url") + " "
          + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes();
      ex.sendResponseHeaders(200, body.length);
    } else {
      body = "no such page".getBytes();
      ex.sendResponseHeaders(404, body.length);
    }
    ex.getResponseBody().write(body);
    ex.close();
  }

  private String fetch(String path, boolean post, byte[] data, int redirects, int[] status,
      StringBuffer headers) {
    // Every request sends the same two header lines, a timeout of 2000 and "GET" as the last
    // argument; only the path, post, data and redirect count vary.
    QHSDKHelper.HTTPStream stream = QHSDKHelper.createHTTPStream(base + path, post, data,
        "X-A:1\r\nX-Url:http://x\r\n", 2000, status, headers, redirects, "GET");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4];
    // Reads until read returns zero or less, which marks the end of the body.
    for (int n; (n = stream.read(buffer, buffer.length)) > 0; ) out.write(buffer, 0, n);
    assertEquals(out.size(), stream.getPosition());
    stream.release();
    return out.toString();
  }

  @Test
  public void httpStreamSendsHeadersAndPostDataAndReadsTheBody() {
    int[] status = new int[1];
    StringBuffer headers = new StringBuffer();
    // A header line whose value holds a ':' is not sent.
    assertEquals("GET 1 null ", fetch("/echo", false, null, 0, status, headers));
    assertEquals(200, status[0]);
    // Response headers come back as name, colon, space, value and newline. "GET 1 null " is 11
    // bytes, hence the length.
    assertTrue(headers.toString(), headers.indexOf("Content-length: 11\n") >= 0);
    // With post true, the data is sent as the body and the method becomes POST.
    assertEquals("POST 1 null a=1&b=2", fetch("/echo", true, "a=1&b=2".getBytes(), 0, status,
        new StringBuffer()));
  }

  @Test
  public void redirectsFollowedUpToTheCountAndErrorBodiesRead() {
    int[] status = new int[1];
    StringBuffer headers = new StringBuffer();
    // Two allowed redirects take /r2 through /r1 to /echo. The headers returned are the final
    // response's, so no Location appears.
    assertEquals("GET 1 null ", fetch("/r2", false, null, 2, status, headers));
    assertEquals(200, status[0]);
    assertEquals(-1, headers.indexOf("Location"));
    headers.setLength(0);
    // With one redirect allowed, /r1's 302 comes back as it is: an empty body and a Location
    // pointing at /echo.
    assertEquals("", fetch("/r2", false, null, 1, status, headers));
    assertEquals(302, status[0]);
    assertTrue(headers.toString(), headers.indexOf("Location: /echo\n") >= 0);
    // A 404 still yields its body, so error pages are read like any other.
    assertEquals("no such page", fetch("/missing", false, null, 3, status, new StringBuffer()));
    assertEquals(404, status[0]);
  }

  @Test
  public void errorStatusWithoutABodyReadsAsEmpty() {
    int[] status = new int[1];
    // A 500 with no body reads as an empty string rather than failing.
    assertEquals("", fetch("/empty", false, null, 0, status, new StringBuffer()));
    assertEquals(500, status[0]);
  }

  @Test
  public void localeNamesAndHex() {
    // The default locale is set so the names are known; tearDown restores the previous one.
    Locale.setDefault(Locale.CHINA);
    assertEquals("China", QHSDKHelper.getLocaleValue(true));
    assertEquals("Chinese", QHSDKHelper.getLocaleValue(false));
    // Hex is uppercase with two digits per byte, so 0x0A and 0 are zero-padded.
    assertEquals("3F0AFF00", QHSDKHelper.bytesToHex(new byte[] {0x3F, 0x0A, (byte) 0xFF, 0}));
  }

  @Test
  public void typefacesFromAnAssetAndFromBytes() throws Exception {
    Application app = new Host().app;
    // init comes first so the helper can reach the application's assets and cache directory.
    QHAppFactory.init(app);
    QHSDKHelper helper = new QHSDKHelper();
    assertNotNull(helper.getTypeFaceFromAsset("sample.ttf"));
    assertNull(helper.getTypeFaceFromAsset("missing.ttf"));
    byte[] font = Files.readAllBytes(Paths.get("src/test/resources/assets/sample.ttf"));
    assertNotNull(helper.getTypeFaceFromByteArray(font));
    // A typeface made from bytes is cached in the cache directory as bindata_ plus the uppercase
    // hex MD5 of those bytes.
    File cached = new File(app.getCacheDir(), "bindata_"
        + QHSDKHelper.bytesToHex(java.security.MessageDigest.getInstance("MD5").digest(font)));
    assertArrayEquals(font, Files.readAllBytes(cached.toPath()));
    cached.delete();
    // The second call still returns a typeface, but it doesn't write the deleted file again.
    assertNotNull(helper.getTypeFaceFromByteArray(font)); // the same bytes reuse their file
    assertFalse(cached.exists());
  }
}
