/*
 * Checks that a fresh CdmaCellLocation, whose latitude and longitude are invalid, yields a signal
 * key of just the given id string plus the level -80 written as 80.
 */
package com.norbelix.mobile.lbs.location.net;

import static org.junit.Assert.assertEquals;

import android.telephony.cdma.CdmaCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CellIdBuilderTest {
  /** A CDMA base station that gives no position is sent without one, not as if it stood at 0,0. */
  @Test
  public void aCdmaCellWithAnUnknownPositionHasNone() {
    ScanEntry entry = new CellIdBuilder().createEntry(new CdmaCellLocation(), 0, "460,3,13824,14,3071", -80);
    assertEquals("460,3,13824,14,3071,80", entry.getSignalKey());
  }
}
