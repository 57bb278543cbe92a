/*
 * Checks SunTimes against published sunrise and sunset times and at polar latitudes, using plain
 * JUnit with no Android runtime. Each SunTimes is built from a latitude, a longitude and a UTC
 * instant. Rise and set must fall within three minutes of the published times and are null on a
 * day with no sunrise or sunset.
 */
package com.norbelix.mobile.lbs.location;

import static org.junit.Assert.*;

import java.time.Instant;
import java.util.Date;

import org.junit.Test;

public class SunTimesTest {
  private static Date utc(String time) {
    return Date.from(Instant.parse(time));
  }

  private static void assertNear(String expected, Date actual) {
    // 3 * 60000 ms is three minutes; the expected string doubles as the failure message.
    assertEquals(expected, utc(expected).getTime(), actual.getTime(), 3 * 60000);
  }

  /**
   * U.S. Naval Observatory, Washington DC (W77.0, N38.9), Wednesday 20 March 2002: sunrise
   * 6:12 a.m. and sunset 6:21 p.m. Eastern Standard Time (UTC-5).
   */
  @Test
  public void sunriseAndSunsetAsPublished() {
    SunTimes noon = new SunTimes(38.9, -77.0, utc("2002-03-20T17:00:00Z"), 0);
    assertNear("2002-03-20T11:12:00Z", noon.getRiseDate());
    assertNear("2002-03-20T23:21:00Z", noon.getSetDate());
    assertTrue(noon.isSunUp());
    // 03:00 UTC on 20 March is 22:00 on 19 March in Washington, after sunset.
    assertFalse(new SunTimes(38.9, -77.0, utc("2002-03-20T03:00:00Z"), 0).isSunUp());
  }

  /** Longyearbyen, Svalbard (N78.2, E15.6): midnight sun at midsummer, polar night at midwinter. */
  @Test
  public void polarDayAndNight() {
    SunTimes summer = new SunTimes(78.2, 15.6, utc("2024-06-21T23:00:00Z"), 0);
    assertTrue(summer.isSunUp());
    assertNull(summer.getRiseDate());
    assertNull(summer.getSetDate());
    SunTimes winter = new SunTimes(78.2, 15.6, utc("2024-12-21T11:00:00Z"), 0);
    assertFalse(winter.isSunUp());
    assertNull(winter.getRiseDate());
    assertNull(winter.getSetDate());
  }
}
