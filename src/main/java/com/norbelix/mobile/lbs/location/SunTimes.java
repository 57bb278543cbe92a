/*
 * Computes the sun's rise and set times for one GMT calendar day at a given latitude and
 * longitude, and answers whether the sun is up at the given instant. The constructor does all the
 * work: calculate() turns the date into a day count and the starting sidereal angle. It then
 * evaluates the sun's right ascension and declination for the day and the next. It steps through
 * 24 hourly intervals, interpolating the position and testing where the altitude function changes
 * sign. Each crossing is refined by a quadratic fit, rounded to the minute and parsed into a GMT
 * Date. The getters, isSunUp and widenWindow only read or adjust those stored results.
 */
package com.norbelix.mobile.lbs.location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Computes sunrise and sunset times (GMT) for a position and date.
 */
final class SunTimes
{
    private double latitude;
    private double longitude;
    private double utcOffset;
    private Date date;
    private Date riseDate;
    private Date setDate;
    /**
     * Set by any matching crossing found in the hourly loop; the getters and isSunUp check these
     * before touching the Date fields.
     */
    private boolean hasRise = false;
    private boolean hasSet = false;
    /**
     * Set only when no crossing was found, from the sign of the altitude at the end of the last
     * hourly step.
     */
    private boolean polarDay = false;
    private boolean polarNight = false;
    /**
     * Result cache that isSunUp overwrites on every call.
     */
    private boolean visible = false;
    private boolean riseInStep = false;
    private boolean setInStep = false;
    private SimpleDateFormat yearFormat;
    private SimpleDateFormat monthFormat;
    private SimpleDateFormat dayFormat;
    private SimpleDateFormat dateTimeFormat;
    private TimeZone gmtZone;
    private boolean isGregorian;
    private int dayNumber;
    private int year;
    private int month;
    private int day;
    private int direction;
    private int loopIndex;
    private double julianDate;
    private double monthOffset;
    private double gregorianCorrection;
    private double julianDay2000;
    private double siderealTime;
    private double centuryTerm;
    private double rightAscensionDay0;
    private double rightAscensionDay1;
    private double rightAscension;
    private double declinationDay0;
    private double declinationDay1;
    private double declination;
    private double sinLatitude;
    private double cosLatitude;
    private double horizonAngle;
    private double prevRa;
    private double curRa;
    private double prevDec;
    private double curDec;
    private double raSpan;
    private double decSpan;
    private double riseHour;
    private double riseMinute;
    private double setHour;
    private double setMinute;
    private double hourAngleStart;
    private double hourAngleEnd;
    private double midHourAngle;
    private double midDec;
    private double siderealStart;
    private double siderealEnd;
    private double siderealRate;
    private double hourIndex;
    private double dayFraction;
    private double altitudeStart;
    private double altitudeEnd;
    private double altitudeMid;

    /**
     * Runs the whole computation at once, so every getter afterwards just reads fields filled
     * here.
     */
    SunTimes(double latitude,double longitude,Date date,double utcOffset)
    {
        this.isGregorian = false;
        this.rightAscensionDay0 = 0.0;
        this.rightAscensionDay1 = 0.0;
        this.declinationDay0 = 0.0;
        this.declinationDay1 = 0.0;
        this.gmtZone = TimeZone.getTimeZone("GMT");
        this.latitude = latitude;
        this.longitude = longitude;
        this.date = date;
        this.utcOffset = 0.0;
        this.calculate();
    }
    private void calculate()
    {
        try
        {
            // Non-lenient GMT formatters take year, month and day from the instant as seen in GMT.
            // An instant at 02:00 local time in a zone eight hours ahead of GMT therefore yields
            // the previous GMT day.
            this.yearFormat = new SimpleDateFormat("yyyy");
            this.yearFormat.setLenient(false);
            this.yearFormat.setTimeZone(this.gmtZone);
            this.monthFormat = new SimpleDateFormat("M");
            this.monthFormat.setLenient(false);
            this.monthFormat.setTimeZone(this.gmtZone);
            this.dayFormat = new SimpleDateFormat("d");
            this.dayFormat.setLenient(false);
            this.dayFormat.setTimeZone(this.gmtZone);
            this.year = Integer.parseInt(this.yearFormat.format(this.date));
            this.month = Integer.parseInt(this.monthFormat.format(this.date));
            this.day = Integer.parseInt(this.dayFormat.format(this.date));
            this.utcOffset /= 24.0;
            this.utcOffset = -this.utcOffset;
            // Longitude becomes a fraction of a turn; for example, 90 becomes 0.25, which the
            // sidereal formula scales by 86400.
            this.longitude /= 360.0;
            // Years from 1583 on get the Gregorian correction below; earlier years keep the
            // Julian-calendar count.
            if (this.year >= 1583)
            {
                this.isGregorian = true;
            }
            this.julianDate = 367.0 * this.year - Math.floor(7.0 * (this.year + Math.floor((this.month + 9.0) / 12.0)) / 4.0) + Math.floor(275.0 * this.month / 9.0) + this.day + 1721027.0;
            if (this.isGregorian)
            {
                // direction is the sign of month - 9. The year is shifted by direction ×
                // floor(|month - 9| / 7) before the century-based term is taken and subtracted.
                if (this.month - 9.0 < 0.0)
                {
                    this.direction = -1;
                }
                else
                {
                    this.direction = 1;
                }
                this.monthOffset = Math.abs(this.month - 9.0);
                this.gregorianCorrection = -Math.floor((1.0 + Math.floor(Math.floor(this.year + direction * Math.floor(monthOffset / 7.0)) / 100.0)) * 0.75);
                this.julianDate = this.julianDate + this.gregorianCorrection + 2.0;
            }
            this.dayNumber = (int)this.julianDate - 1;
            // Day count relative to the standard J2000 epoch day, 2451545, plus half a day.
            this.julianDay2000 = this.dayNumber - 2451545.0 + 0.5;
            this.centuryTerm = 1.0 + this.julianDay2000 / 36525.0;
            // Sidereal angle at the start of the day for this longitude, computed as a fraction of
            // a day, reduced to [0, 1) and then converted to radians.
            this.siderealTime = (24110.5 + 8640184.813 * this.julianDay2000 / 36525.0 + this.utcOffset * 86636.6 + this.longitude * 86400.0) / 86400.0;
            this.siderealTime -= Math.floor(this.siderealTime);
            this.siderealTime = this.siderealTime * 2.0 * Math.PI;
            this.julianDay2000 += this.utcOffset;
            // Two passes give the sun's right ascension and declination for this day and the next.
            // The hourly loop interpolates between them.
            for (this.loopIndex = 0; this.loopIndex <= 1; ++this.loopIndex)
            {
                // Each angle is built as a fraction of a turn, reduced to [0, 1) with floor and
                // scaled by 2π, so it stays in [0, 2π).
                final double meanEclipticLon = 0.779072 + 0.00273790931 * this.julianDay2000;
                final double eclLonFrac = meanEclipticLon - Math.floor(meanEclipticLon);
                final double meanLongitude = eclLonFrac * 2.0 * Math.PI;
                final double meanAnomaly = 0.993126 + 0.0027377785 * this.julianDay2000;
                final double anomalyFrac = meanAnomaly - Math.floor(meanAnomaly);
                final double meanAnomalyRad = anomalyFrac * 2.0 * Math.PI;
                final double sinDecTerm = 0.39785 * Math.sin(meanLongitude) - 0.01 * Math.sin(meanLongitude - meanAnomalyRad) + 0.00333 * Math.sin(meanLongitude + meanAnomalyRad) - 0.00021 * Math.sin(meanLongitude) * this.centuryTerm;
                final double radiusTerm = 1.0 - 0.03349 * Math.cos(meanAnomalyRad) - 0.00014 * Math.cos(2.0 * meanLongitude) + 0.00008 * Math.cos(meanLongitude);
                final double equationTerm = -0.0001 - 0.04129 * Math.sin(2.0 * meanLongitude) + 0.03211 * Math.sin(meanAnomalyRad) + 0.00104 * Math.sin(2.0 * meanLongitude - meanAnomalyRad) - 0.00035 * Math.sin(2.0 * meanLongitude + meanAnomalyRad) - 0.00008 * Math.sin(meanAnomalyRad) * this.centuryTerm;
                final double sinCorrection = equationTerm / Math.sqrt(radiusTerm - sinDecTerm * sinDecTerm);
                // atan(x / sqrt(1 - x²)) equals asin(x) for |x| < 1, so this and the declination
                // line are arcsines written through atan.
                this.rightAscension = meanLongitude + Math.atan(sinCorrection / Math.sqrt(1.0 - sinCorrection * sinCorrection));
                final double sinDeclination = sinDecTerm / Math.sqrt(radiusTerm);
                this.declination = Math.atan(sinDeclination / Math.sqrt(1.0 - sinDeclination * sinDeclination));
                if (loopIndex == 0)
                {
                    this.rightAscensionDay0 = this.rightAscension;
                    this.declinationDay0 = this.declination;
                }
                else
                {
                    this.rightAscensionDay1 = this.rightAscension;
                    this.declinationDay1 = this.declination;
                }
                // Advances one day, so the second pass gives the position for the following day.
                ++this.julianDay2000;
            }
            // Add one full turn when the right ascension wraps between the two days, so the
            // interpolation does not jump backwards.
            if (this.rightAscensionDay1 < this.rightAscensionDay0)
            {
                // For example, 6.27 on the first day and 0.01 on the next becomes 0.01 + 2π ≈
                // 6.293, a small forward step.
                this.rightAscensionDay1 += 2 * Math.PI;
            }
            // cos(horizonAngle) is subtracted from every altitude value below, so zero means the
            // sun is at this threshold rather than at the geometric horizon.
            this.horizonAngle = 1.5853349194640092;
            this.sinLatitude = Math.sin(this.latitude * Math.PI / 180.0);
            this.cosLatitude = Math.cos(this.latitude * Math.PI / 180.0);
            this.prevRa = this.rightAscensionDay0;
            this.prevDec = this.declinationDay0;
            this.raSpan = this.rightAscensionDay1 - this.rightAscensionDay0;
            this.decSpan = this.declinationDay1 - this.declinationDay0;
            // Amount the sidereal angle advances per hourly step.
            this.siderealRate = 0.26251616834300473;
            // 99 marks "not found"; these values are used only when hasRise or hasSet is set.
            this.riseHour = 99.0;
            this.riseMinute = 99.0;
            this.setHour = 99.0;
            this.setMinute = 99.0;
            this.altitudeEnd = (this.altitudeStart = 0.0);
            // Step i covers hour i to hour i + 1 of the GMT day. dayFraction (i + 1) / 24 is the
            // end of the step, so for i = 5 the end is 0.25 of the way from the first day's
            // position to the next day's.
            for (this.loopIndex = 0; this.loopIndex < 24; ++this.loopIndex)
            {
                this.hourIndex = this.loopIndex;
                this.dayFraction = (this.hourIndex + 1.0) / 24.0;
                this.curRa = this.rightAscensionDay0 + this.dayFraction * this.raSpan;
                this.curDec = this.declinationDay0 + this.dayFraction * this.decSpan;
                this.siderealStart = this.siderealTime + this.hourIndex * this.siderealRate;
                this.siderealEnd = this.siderealStart + this.siderealRate;
                // Hour angle is the sidereal angle minus right ascension, evaluated at the start
                // and the end of the step.
                this.hourAngleStart = this.siderealStart - this.prevRa;
                this.hourAngleEnd = this.siderealEnd - this.curRa;
                this.midHourAngle = (this.hourAngleEnd + this.hourAngleStart) / 2.0;
                this.midDec = (this.curDec + this.prevDec) / 2.0;
                // Only the first step computes its starting altitude; each later step reuses the
                // previous end value, so consecutive steps share their boundary exactly.
                if (this.loopIndex == 0)
                {
                    this.altitudeStart = this.sinLatitude * Math.sin(this.prevDec) + this.cosLatitude * Math.cos(this.prevDec) * Math.cos(this.hourAngleStart) - Math.cos(this.horizonAngle);
                }
                else
                {
                    this.altitudeStart = this.altitudeEnd;
                }
                this.altitudeEnd = this.sinLatitude * Math.sin(this.curDec) + this.cosLatitude * Math.cos(this.curDec) * Math.cos(this.hourAngleEnd) - Math.cos(this.horizonAngle);
                // Only steps whose start and end altitudes fall on different sides of zero are
                // refined.
                if (!(this.altitudeStart >= 0.0 && this.altitudeEnd >= 0.0 || this.altitudeStart < 0.0 && this.altitudeEnd < 0.0))
                {
                    this.altitudeMid = this.sinLatitude * Math.sin(this.midDec) + this.cosLatitude * Math.cos(this.midDec) * Math.cos(this.midHourAngle) - Math.cos(this.horizonAngle);
                    // Fits f(t) = quadA·t² + quadB·t + altitudeStart through the start (t = 0),
                    // midpoint (t = 0.5) and end (t = 1). At t = 1 this gives quadA + quadB +
                    // start = end, and at t = 0.5 it gives the midpoint value.
                    final double quadA = 2.0 * this.altitudeEnd - 4.0 * this.altitudeMid + 2.0 * this.altitudeStart;
                    final double quadB = 4.0 * this.altitudeMid - 3.0 * this.altitudeStart - this.altitudeEnd;
                    final double discriminant = quadB * quadB - 4.0 * quadA * this.altitudeStart;
                    // A negative discriminant has no real root, and the step is skipped even
                    // though the sign changed.
                    if (!(discriminant < 0.0))
                    {
                        final double sqrtDiscriminant = Math.sqrt(discriminant);
                        this.riseInStep = false;
                        this.setInStep = false;
                        // A rise needs a strictly negative start and a strictly positive end. A
                        // start of exactly 0 with a negative end passes the sign test above but
                        // sets neither flag.
                        if (this.altitudeStart < 0.0 && this.altitudeEnd > 0.0)
                        {
                            this.riseInStep = true;
                            this.hasRise = true;
                        }
                        if (this.altitudeStart > 0.0 && this.altitudeEnd < 0.0)
                        {
                            this.setInStep = true;
                            this.hasSet = true;
                        }
                        // Takes the root inside [0, 1], the fraction of the hour where f crosses
                        // zero, and falls back to the other root when the first lies outside.
                        double root = (sqrtDiscriminant - quadB) / (2.0 * quadA);
                        if (root > 1.0 || root < 0.0)
                        {
                            root = (-sqrtDiscriminant - quadB) / (2.0 * quadA);
                        }
                        if (this.riseInStep)
                        {
                            // 0.008333… hours is half a minute, so flooring rounds to the nearest
                            // minute. For example, hourIndex 5 and root 0.4 give 5.40833, so hour
                            // 5 and minute floor(24.5) = 24. A later rise in the same day
                            // overwrites this one.
                            this.riseHour = Math.floor(this.hourIndex + root + 0.008333333333333333);
                            this.riseMinute = Math.floor((this.hourIndex + root + 0.008333333333333333 - this.riseHour) * 60.0);
                        }
                        if (this.setInStep)
                        {
                            this.setHour = Math.floor(this.hourIndex + root + 0.008333333333333333);
                            this.setMinute = Math.floor((this.hourIndex + root + 0.008333333333333333 - this.setHour) * 60.0);
                        }
                    }
                }
                // The end of this step becomes the start of the next one.
                this.prevRa = this.curRa;
                this.prevDec = this.curDec;
            }
            if (!this.hasRise && !this.hasSet)
            {
                // With no crossing at all, the altitude at the end of the day decides: below the
                // threshold means polar night, otherwise polar day.
                if (this.altitudeEnd < 0.0)
                {
                    this.polarNight = true;
                }
                else
                {
                    this.polarDay = true;
                }
            }
            this.dateTimeFormat = new SimpleDateFormat("d M yyyy HH:mm z");
            if (this.hasRise)
            {
                // The " GMT" token makes the parsed Date the given hour and minute in GMT on the
                // same calendar day used above.
                this.riseDate = this.dateTimeFormat.parse(this.day + " " + this.month + " " + this.year + " " + (int)this.riseHour + ":" + (int)this.riseMinute + " GMT");
            }
            if (this.hasSet)
            {
                this.setDate = this.dateTimeFormat.parse(this.day + " " + this.month + " " + this.year + " " + (int)this.setHour + ":" + (int)this.setMinute + " GMT");
            }
        }
        catch (ParseException ex)
        {
            // A parse failure prints the error and ends the whole process through System.exit(1).
            System.out.println("nCannot parse date");
            System.out.println(ex);
            System.exit(1);
        }
    }

    public final Date getRiseDate()
    {
        if (this.hasRise)
        {
            return this.riseDate;
        }
        // Null when no rise was found, as in polar day or polar night.
        return null;
    }

    public final Date getSetDate()
    {
        if (this.hasSet)
        {
            return this.setDate;
        }
        return null;
    }

    public final boolean isSunUp()
    {
        if (this.hasRise && this.hasSet)
        {
            // Rise before set: the sun is up from rise, inclusive, until set, exclusive.
            if (this.riseDate.before(this.setDate))
            {
                if ((this.date.after(this.riseDate) || this.date.equals(this.riseDate)) && this.date.before(this.setDate))
                {
                    this.visible = true;
                }
                else
                {
                    this.visible = false;
                }
            }
            else if (this.date.after(this.riseDate) || this.date.equals(this.riseDate) || this.date.before(this.setDate))
            {
                this.visible = true;
            }
            else
            {
                this.visible = false;
            }
        }
        else if (this.polarDay)
        {
            this.visible = true;
        }
        else if (this.polarNight)
        {
            this.visible = false;
        }
        else if (this.hasRise)
        {
            if (!this.date.before(this.riseDate))
            {
                this.visible = true;
            }
            else
            {
                this.visible = false;
            }
        }
        else if (this.hasSet)
        {
            if (this.date.before(this.setDate))
            {
                this.visible = true;
            }
            else
            {
                this.visible = false;
            }
        }
        else
        {
            this.visible = false;
        }
        return this.visible;
    }

    /**
     * Moves set 900000 ms (15 minutes) later and rise 15 minutes earlier. It changes the stored
     * Date objects in place, and these are the same objects the getters return. Both times must
     * exist, since a missing one is null here.
     */
    public final void widenWindow()
    {
        this.setDate.setTime(this.setDate.getTime() + 900000L);
        this.riseDate.setTime(this.riseDate.getTime() - 900000L);
    }
}
