/*
 * Checks where QHStorageUtil puts its folders under Robolectric's shadowed storage. The cache,
 * temp and storage paths switch between the app's internal and external folders as the external
 * storage state changes. findSuitableTagPath picks a root for a tag folder, creates the folder
 * there and returns its path with a trailing slash.
 */
package com.norbelix.mobile.lbs.appfactory;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class QHStorageUtilTest {
  @Test
  public void pathsFollowTheExternalStorageState() {
    Application app = RuntimeEnvironment.getApplication();
    // The state is unmounted first, so both paths must come from internal folders. The same app
    // object then answers differently after the switch, so each call follows the state at the time
    // it is made.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    assertEquals(app.getCacheDir().getPath(), QHStorageUtil.getCachePath(app));
    assertEquals(app.getFilesDir().getPath(), QHStorageUtil.getStoragePath(app));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    assertEquals(app.getExternalCacheDir().getPath(), QHStorageUtil.getCachePath(app));
    // When mounted, the temp path is the external cache folder, the same folder as the cache path.
    assertEquals(app.getExternalCacheDir().getPath(), QHStorageUtil.getTempPath(app));
    assertEquals(app.getExternalFilesDir(null).getPath(), QHStorageUtil.getStoragePath(app));
  }

  @Test
  public void tagPathPrefersARootHoldingItThenFreeSpaceThenThePrivateFolder() {
    Application app = RuntimeEnvironment.getApplication();
    File external = Environment.getExternalStorageDirectory();
    // No root reports free space: the app's private folder.
    String privateDir = app.getDir("mobilelbs", Context.MODE_PRIVATE).getAbsolutePath();
    // With no StatFs stats registered, no root reports free space. The tag folder therefore goes
    // under the private app folder, and the call also creates it.
    assertEquals(privateDir + "/maps/", QHStorageUtil.findSuitableTagPath(app, "maps", 0));
    assertTrue(new File(privateDir, "maps").isDirectory());

    // The external root is given 100 blocks, 50 free and 50 available. That free space makes it
    // win over the private folder.
    ShadowStatFs.registerStats(external, 100, 50, 50);
    assertEquals(external.getPath() + "/tiles/", QHStorageUtil.findSuitableTagPath(app, "tiles", 0));
    assertTrue(new File(external, "tiles").isDirectory());

    // A root that already holds the tag wins even with no free space.
    ShadowStatFs.unregisterStats(external);
    // The tiles folder was created under the external root by the call above. That root is chosen
    // again even though its stats are gone.
    assertEquals(external.getPath() + "/tiles/", QHStorageUtil.findSuitableTagPath(app, "tiles", 0));
  }
}
