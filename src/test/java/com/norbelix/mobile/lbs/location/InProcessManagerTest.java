/*
 * Drives the LocationManager singleton directly. makeInstance builds it from a context, later
 * calls with null return the same instance, and after destory they return null. A request with a
 * Looper delivers on that looper's thread; without one, delivery happens on innLooperThread.
 * doLocation asks again for a registered listener, and removeUpdates stops delivery to that
 * listener only.
 */
package com.norbelix.mobile.lbs.location;

import static org.junit.Assert.*;

import android.os.Looper;

import com.norbelix.mobile.lbs.example.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LocationManager used in the app's own process, without the service. */
@RunWith(RobolectricTestRunner.class)
public class InProcessManagerTest {
  private Host host;
  private LocationManager manager;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    host.startStub();
    host.wifiScan("00:1a:2b:3c:4d:21/-50");
    host.servingCell(460, 0, 4114, 12346);
  }

  @After
  public void tearDown() {
    if (manager != null) manager.destory();
    host.stopStub();
  }

  @Test
  public void requestsOnALooperAndOnTheManagersThreadThenRemoveAndDestroy() throws Exception {
    manager = LocationManager.makeInstance(host.app);
    assertSame(manager, LocationManager.makeInstance(null));
    // The third argument replaces the address used for location requests, as the server's record
    // of a request to that URL shows.
    manager.setUserInfo("user-1", null, "http://api.other.example/local");
    QHLocationClientOption option = new QHLocationClientOption();
    option.setInterval(-1);                          // one fix a request
    option.setOpenGps(false);
    ClientEvents onMain = new ClientEvents();
    ClientEvents direct = new ClientEvents();

    manager.requestLocationUpdates(option, onMain, Looper.getMainLooper());
    assertTrue(host.await(() -> onMain.fixes.size() == 1, 30000));
    assertSame(Looper.getMainLooper().getThread(), onMain.thread);
    assertTrue(host.stub.received.stream().anyMatch(r -> r.uri.startsWith("http://api.other.example/local?")));

    manager.requestLocationUpdates(option, direct);
    assertTrue(host.await(() -> direct.fixes.size() == 1, 10000));
    assertEquals("innLooperThread", direct.thread.getName());
    // 0 means the repeat request for a registered listener was accepted.
    assertEquals(0, manager.doLocation(direct));
    assertTrue(host.await(() -> direct.fixes.size() == 2, 10000));

    manager.removeUpdates(direct);
    // After removeUpdates, a further doLocation brings nothing. settle waits past the 2.5 s window
    // before the counts are checked.
    manager.doLocation(direct);
    ClientEvents.settle(host);
    assertEquals(2, direct.fixes.size());
    assertEquals(1, onMain.fixes.size());

    manager.destory();
    // destory completes asynchronously, hence the wait until makeInstance(null) gives null.
    // Afterwards doLocation returns -1.
    assertTrue(host.await(() -> LocationManager.makeInstance(null) == null, 10000));
    assertEquals(-1, manager.doLocation(onMain));
    manager = null;
  }
}
