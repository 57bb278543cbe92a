/*
 * Checks the native WGS-84 to GCJ-02 conversion, which works only after the bound LocationService
 * has loaded its library. The array holds longitude and latitude in slots 0 and 1, and the result
 * is written to slots 2 and 3. For a point outside China, here Paris, the call returns false and
 * leaves all four slots exactly as they were.
 */
package com.norbelix.mobile.lbs.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norbelix.mobile.lbs.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeProjectionTest {

  @Test
  public void serviceLoadsTheLibraryAndConvertsWgs84ToGcj02InsideChinaOnly() throws Exception {
    Host host = new Host();
    LocationService service = host.bindLocationService();
    // A non-null binder shows that onBind has completed before the static native call is made.
    assertNotNull(service.onBind(new Intent()));

    // Published reference pair (Shanghai): WGS-84 31.1774276, 121.5272106 is GCJ-02
    // 31.17530398364597, 121.531541859215.
    double[] shanghai = {121.5272106, 31.1774276, 0, 0};
    assertTrue(InnLooperThread.nativeProjectWgs84ToGcj02(shanghai));
    assertEquals(121.531541859215, shanghai[2], 1e-9);
    assertEquals(31.17530398364597, shanghai[3], 1e-9);

    double[] paris = {2.3522, 48.8566, 7, 8};
    assertFalse(InnLooperThread.nativeProjectWgs84ToGcj02(paris));
    assertArrayEquals(new double[] {2.3522, 48.8566, 7, 8}, paris, 0);
    host.destroyLocationService();
  }
}
