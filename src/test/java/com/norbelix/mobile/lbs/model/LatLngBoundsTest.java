/*
 * Checks LatLngBounds: the Builder's box around the included points with null ignored, an
 * inclusive contains, the centre, and the two ways of widening it, scale and paddingScale, each
 * taken as a fraction of the current span.
 */
package com.norbelix.mobile.lbs.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LatLngBoundsTest {

  @Test
  public void builderBoxesThePointsAndAnswersContainsCenterAndScale() {
    LatLngBounds bounds = new LatLngBounds.Builder()
        .include(LatLng.make(39.90, 116.40))
        .include(LatLng.make(39.80, 116.60))
        .include(null)
        .include(LatLng.make(39.95, 116.30))
        .build();

    assertEquals(39.95, bounds.northeast().latitude, 1e-9);
    assertEquals(116.60, bounds.northeast().longitude, 1e-9);
    assertEquals(39.80, bounds.southwest().latitude, 1e-9);
    assertEquals(116.30, bounds.southwest().longitude, 1e-9);
    assertTrue(bounds.contains(LatLng.make(39.80, 116.30)));
    assertFalse(bounds.contains(LatLng.make(39.96, 116.40)));
    assertFalse(bounds.contains(null));

    LatLng center = bounds.getCenter();
    assertEquals(39.875, center.latitude, 1e-9);
    assertEquals(116.45, center.longitude, 1e-9);

    // scale(0.5, 1.0) moves each side out by half the 0.30° longitude span and by the whole 0.15°
    // latitude span, for example 116.30 − 0.15 = 116.15. The clone leaves bounds unchanged.
    LatLngBounds wider = bounds.clone();
    wider.scale(0.5, 1.0);
    assertEquals(116.15, wider.southwestLng(), 1e-9);
    assertEquals(116.75, wider.northeastLng(), 1e-9);
    assertEquals(39.65, wider.southwestLat(), 1e-9);
    assertEquals(40.10, wider.northeastLat(), 1e-9);
    assertEquals(116.30, bounds.southwestLng(), 1e-9);
  }

  @Test
  public void cornersPassedInEitherOrderAreSorted() {
    LatLngBounds bounds = new LatLngBounds(10, 20, 30, 5);
    assertEquals(30, bounds.northeastLat(), 0);
    assertEquals(20, bounds.northeastLng(), 0);
    assertEquals(10, bounds.southwestLat(), 0);
    assertEquals(5, bounds.southwestLng(), 0);

    // With a longitude span of 15 and a latitude span of 20, west moves out by 0.1 × 15 to 3.5,
    // east by 0.2 × 15 to 23, north by 0.5 × 20 to 40, and south not at all.
    bounds.paddingScale(0.1, 0.2, 0.5, 0.0);
    assertEquals(3.5, bounds.southwestLng(), 1e-9);
    assertEquals(23.0, bounds.northeastLng(), 1e-9);
    assertEquals(40.0, bounds.northeastLat(), 1e-9);
    assertEquals(10.0, bounds.southwestLat(), 1e-9);
  }
}
