/*
 * Declares the callback that receives each compass heading update, in degrees.
 */
package com.norbelix.mobile.lbs.location;

interface CompassListener {
    void onCompassDirectionChanged(float direction);
}
