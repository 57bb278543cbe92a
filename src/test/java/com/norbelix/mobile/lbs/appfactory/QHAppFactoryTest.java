/*
 * Tests QHAppFactory against a Robolectric host made by Host: what init records, the native
 * singleton and debug flag, binary reads from the resource path, native library loading, asset
 * copying and main-thread notification. Private state is read by reflection through field, and log
 * checks go through ShadowLog with logged. tearDown resets the debug flag, the library path and
 * the singleton after every test, because they are static and would otherwise carry into the next
 * test.
 */
package com.norbelix.mobile.lbs.appfactory;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norbelix.mobile.lbs.example.Host;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QHAppFactoryTest {
  @After
  public void tearDown() {
    QHAppFactory.debug = false;
    QHStorageUtil.setLibPath("");
    QHAppFactory.releaseSingletonInstance();
  }

  /**
   * Reads a declared field of type, private ones included; pass null as owner for a static field.
   */
  static Object field(Class<?> type, Object owner, String name) throws Exception {
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  static boolean logged(String tag, int level, String msg) {
    // Needs the exact level and the whole message under that tag; the same text at another level
    // doesn't count.
    return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.type == level && msg.equals(l.msg));
  }

  @Test
  public void initTakesKeyPathsUserVersionAndCertificate() throws Exception {
    Host host = new Host();
    Application app = host.app;
    // init with a tag and key returns true and keeps that key. The one-argument init below then
    // replaces it with the manifest's, which is empty.
    assertTrue(QHAppFactory.init(app, "tag", "key-1"));
    assertEquals("key-1", QHAppFactory.getAppKey());
    assertTrue(QHAppFactory.init(app));
    assertEquals("", QHAppFactory.getAppKey()); // the manifest gives no key
    assertSame(app, QHAppFactory.getContext());
    // The resource, cache-data and temp paths all point at the cache directory, and getCustPath at
    // the files directory.
    assertEquals(app.getCacheDir().getPath(), QHAppFactory.getResPath());
    assertEquals(app.getCacheDir().getPath(), QHAppFactory.getCacheDataPath());
    assertEquals(app.getCacheDir().getPath(), QHAppFactory.getTempPath());
    assertEquals(app.getFilesDir().getPath(), QHAppFactory.getCustPath());
    // The ANDROID_ID that Host wrote into secure settings.
    assertEquals("5f2b9c0e7d1a3b46", QHAppFactory.getUserId());
    Object instance = field(QHAppFactory.class, null, "instance");
    // The version and the certificate fingerprint come from the PackageInfo that Host edited.
    assertEquals("1.3.0", field(QHAppFactory.class, instance, "appVersion"));
    // openssl x509 -in example/signing-cert.pem -noout -fingerprint -sha1
    assertEquals("34:83:DA:CB:5A:43:19:EC:EB:DE:A1:08:44:97:C8:95:99:39:99:CB",
        field(QHAppFactory.class, instance, "certFingerprint"));
    // init also hands the context to QHSDKHelper.
    assertSame(app, field(QHSDKHelper.class, null, "appContext"));
  }

  @Test
  public void nativeInstanceKeepsDebugFlagLogsAndReadsBinaries() throws Exception {
    Host host = new Host();
    // Released first so the read below runs with no native instance.
    QHAppFactory.releaseSingletonInstance();
    // Without an instance, the read returns null and logs the error checked next.
    assertNull(QHAppFactory.readEntireBinary(new int[1], "data.bin", false));
    assertTrue(logged("QHAppFactory", Log.ERROR, "AppFactory not init"));

    QHAppFactory.init(host.app);
    // Written under getResPath, the cache directory, where readEntireBinary finds it by name.
    Files.write(Paths.get(QHAppFactory.getResPath(), "data.bin"), new byte[] {7, 8, 9});
    QHAppFactory.setDebugMode(true);
    long handle = QHAppFactory.getSingletonInstance();
    assertNotEquals(0, handle);
    assertTrue(QHAppFactory.isDebugMode());
    QHAppFactory.setDebugMode(false);
    assertFalse(QHAppFactory.isDebugMode());
    // A second getSingletonInstance returns the same handle rather than making another.
    assertEquals(handle, QHAppFactory.getSingletonInstance());

    int[] info = new int[1];
    assertArrayEquals(new byte[] {7, 8, 9}, QHAppFactory.readEntireBinary(info, "data.bin", false));
    // info[0] receives the byte count, 3 here.
    assertEquals(3, info[0]);
    File logs = host.app.getFilesDir();
    QHAppFactory.setLogger(logs.getPath());
    String line = new String(Files.readAllBytes(new File(logs, "qhappfactory.log").toPath()),
        StandardCharsets.UTF_8);
    // setLogger writes qhappfactory.log into the given directory, including a line with the user
    // id and version.
    assertTrue(line, line.contains("user 5f2b9c0e7d1a3b46, version 1.3.0"));

    QHAppFactory.releaseSingletonInstance();
    // After release the read returns null again.
    assertNull(QHAppFactory.readEntireBinary(info, "data.bin", false));
  }

  @Test
  public void libraryLoadsFromTheLibPathWhenItHoldsTheFile() {
    // Finds the first java.library.path directory holding libqhappfactory.so; get throws if none
    // does, so the built library must be on that path.
    String nativeDir = Arrays.stream(System.getProperty("java.library.path").split(File.pathSeparator))
        .filter(d -> new File(d, "libqhappfactory.so").exists()).findFirst().get();
    // Debug is switched on so loadLibrary logs which way it loaded.
    QHAppFactory.debug = true;
    QHStorageUtil.setLibPath(nativeDir);
    // With the lib path on that directory, the file is loaded by its full path, as the first log
    // line shows. Pointing at the parent, which lacks the file, falls back to loading by name.
    QHAppFactory.loadLibrary("qhappfactory");
    QHStorageUtil.setLibPath(new File(nativeDir).getParent());
    QHAppFactory.loadLibrary("qhappfactory");
    assertTrue(logged("QHAppFactory", Log.DEBUG, "=======>" + nativeDir + "/libqhappfactory.so"));
    assertTrue(logged("QHAppFactory", Log.DEBUG, "=======>qhappfactory"));
  }

  @Test
  public void copyAssetFileWritesTheAssetUnderItsName() throws Exception {
    Application app = new Host().app;
    String out = app.getFilesDir() + "/copy";
    // out is a directory; the copy lands at out/sample.ttf.
    QHAppFactory.copyAssetFile(app.getAssets(), "sample.ttf", out);
    assertArrayEquals(Files.readAllBytes(Paths.get("src/test/resources/assets/sample.ttf")),
        Files.readAllBytes(Paths.get(out, "sample.ttf")));
    // A missing asset creates no file and logs under the AppFactory tag instead of throwing.
    QHAppFactory.copyAssetFile(app.getAssets(), "missing.ttf", out);
    assertFalse(new File(out, "missing.ttf").exists());
    assertFalse(ShadowLog.getLogsForTag("AppFactory").isEmpty());
  }

  @Test
  public void eachMainThreadNotificationRunsWithItsOwnHandle() throws Exception {
    QHAppFactory.init(new Host().app);
    List<Object> ran = new ArrayList<>();
    Field mainHandler = QHAppFactory.class.getDeclaredField("mainHandler");
    mainHandler.setAccessible(true);
    // Swaps in a handler that records each posted Runnable's handle field before running it.
    mainHandler.set(field(QHAppFactory.class, null, "instance"), new Handler(Looper.getMainLooper()) {
      @Override public void dispatchMessage(Message m) {
        try {
          // m.getCallback() is the Runnable that notifyMainThread posted; its handle field is read
          // by reflection.
          ran.add(field(m.getCallback().getClass(), m.getCallback(), "handle"));
        } catch (Exception e) {
          throw new AssertionError(e);
        }
        super.dispatchMessage(m);
      }
    });
    QHAppFactory.notifyMainThread(11); // both posted before either runs
    QHAppFactory.notifyMainThread(22);
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    // Each runnable keeps its own value, so two posts made before the looper runs don't share the
    // last one.
    assertEquals(Arrays.asList(11L, 22L), ran);
  }

  @Test
  public void initFromAThreadWithoutALooperSucceeds() throws Exception {
    Application app = new Host().app;
    boolean[] ok = new boolean[1];
    // A plain Thread has no Looper, so init succeeds here only by building its handler on the main
    // looper.
    Thread worker = new Thread(() -> ok[0] = QHAppFactory.init(app, "", "key-1"));
    worker.start();
    worker.join();
    assertTrue(ok[0]);
    Object instance = field(QHAppFactory.class, null, "instance");
    // The handler belongs to the main looper, not to the thread that called init.
    assertSame(Looper.getMainLooper(),
        ((Handler) field(QHAppFactory.class, instance, "mainHandler")).getLooper());
  }
}
