/*
 * Turns Android cell descriptions into cache keys, dBm readings and positioned entries for
 * ScanResultCache. keyOf builds a comma-separated identity string, signalOf picks a dBm value from
 * a SignalStrength snapshot or from the cell object, and createEntry wraps the result in a
 * PositionedCell, adding coordinates for CDMA cells. Legacy CellLocation and NeighboringCellInfo
 * objects carry no operator code, so their keys depend on mccMnc, which setMccMnc must fill first;
 * until then those keys are null.
 */
package com.norbelix.mobile.lbs.location.net;

import android.annotation.SuppressLint;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.SignalStrength;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Method;

final class CellIdBuilder extends ScanResultCache {
	/**
	 * Operator prefix for cell types without their own operator code; CellLocationMonitor fills it
	 * as "mcc,mnc", for example "460,0".
	 */
	private String mccMnc; 
	public void setMccMnc(String mccMnc)
	{
		this.mccMnc = mccMnc;
	}
	public String getMccMnc()
	{
		return mccMnc;
	}
	/**
	 * Uses -113 + 2 × asu, so 20 gives -73 dBm; the unknown marker yields -1, the same no-value
	 * sentinel used elsewhere in this class.
	 */
	private static int asuToDbm(int asu) {
        // ASU unknown is given when == 99
        return (asu != NeighboringCellInfo.UNKNOWN_RSSI) ? -113 + 2 * asu : -1;
    }

    /**
     * Tries the reading through reflection first: if a getDbm method is declared on the object's
     * class and returns anything other than -1, that value wins. Otherwise, on GSM-family networks
     * it gathers TD-SCDMA and LTE readings, each left at -1 when the method is missing or throws,
     * and prefers LTE, then TD-SCDMA, then the GSM ASU conversion, accepting a reading only when
     * it is below -1.
     */
    private int signalDbm(SignalStrength s) {
        boolean cdma = !s.isGsm();

        Method method;
        int result = -1;
        int lteRsrp = -1;
        int tdScdmaDbm = -1;

        try {
            method = s.getClass().getDeclaredMethod("getDbm");
            if (method != null) {
                result = (Integer) method.invoke(s);
                if (result != -1)
                    return result;
            }
        } catch (Exception e) {
        }

        if (!cdma) {
            try {
                method = s.getClass().getDeclaredMethod("getTdScdmaDbm");
                if (method != null)
                    tdScdmaDbm = (Integer) method.invoke(s);
            } catch (Exception e) {
            }
            method = null;
            try {
                method = s.getClass().getDeclaredMethod("getLteDbm");
            } catch (Exception e) {
            }
            // getLteDbm is preferred; only when it cannot be found is the LTE ASU value converted
            // instead.
            if (method != null) {
                try {
                    lteRsrp = (Integer) method.invoke(s);
                } catch (Exception e) {
                }
            } else {
                try {
                    method = s.getClass().getDeclaredMethod("getLteSignalStrength");
                    if (method != null)
                        lteRsrp = asuToDbm((Integer) method.invoke(s));
                } catch (Exception e) {
                }
            }
        }

        int cdmaDbm = s.getCdmaDbm();
        int gsmDbm = asuToDbm(s.getGsmSignalStrength());
        int evdoDbm = s.getEvdoDbm();

        // CDMA case: an EVDO value of -120 hands the result to the CDMA reading; otherwise the
        // lower of the two wins, so cdma -95 and evdo -80 give -95, while cdma -90 and evdo -100
        // give -100.
        if (!cdma) {
            if (lteRsrp < -1)
                result = lteRsrp;
            else if (tdScdmaDbm < -1)
                result = tdScdmaDbm;
            else
                result = gsmDbm;
        } else if (evdoDbm == -120)
            result = cdmaDbm;
        else if (cdmaDbm != -120 && cdmaDbm < evdoDbm)
            result = cdmaDbm;
        else
            result = evdoDbm;
        return result;
    }

	/**
	 * A SignalStrength argument takes priority and the cell object is then ignored;
	 * Integer.MAX_VALUE, the telephony marker for unavailable, becomes -1, and -1 is also returned
	 * when both arguments are null or of unknown types.
	 */
	@Override
	@SuppressLint("NewApi")
	public int signalOf(Object cellInfo, Object signalStrength)
	{
		if (signalStrength != null && signalStrength instanceof SignalStrength)
		{
			int sig = signalDbm((SignalStrength) signalStrength);
			if (sig == Integer.MAX_VALUE)
				return -1;
			else
				return sig;
				
		}
		if (cellInfo != null)
		{
			int sig = Integer.MAX_VALUE;
			if (cellInfo instanceof NeighboringCellInfo)
			{
				NeighboringCellInfo nci = (NeighboringCellInfo)cellInfo;
				// The neighbor RSSI is returned as reported, without the asuToDbm conversion.
				sig = nci.getRssi();
			}
			else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				if (cellInfo instanceof CellInfoGsm)
				{
					CellInfoGsm sci = (CellInfoGsm) cellInfo;
					CellSignalStrengthGsm strength = sci.getCellSignalStrength();
					if (strength != null)
						sig = strength.getDbm();
				}
				else if (cellInfo instanceof CellInfoCdma)
				{
					CellInfoCdma sci = (CellInfoCdma) cellInfo;
					CellSignalStrengthCdma strength = sci.getCellSignalStrength();
					if (strength != null)
						sig = strength.getDbm();
				}
				else if (cellInfo instanceof CellInfoLte)
				{
					CellInfoLte sci = (CellInfoLte) cellInfo;
					CellSignalStrengthLte strength = sci.getCellSignalStrength();
					if (strength != null)
						sig = strength.getDbm();
				}
				else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfo instanceof CellInfoWcdma)
				{
					CellInfoWcdma sci = (CellInfoWcdma) cellInfo;
					CellSignalStrengthWcdma strength = sci.getCellSignalStrength();
					if (strength != null)
						sig = strength.getDbm();
				}
			}
			if (sig == Integer.MAX_VALUE)
				return -1;
			else
				return sig;
		}
		
		return -1;
	}
	/**
	 * Accepts 0, which keyOf handles separately by rejecting keys whose location identifiers are
	 * all zero.
	 */
	private static boolean isValidValue(int val)
	{
		return val != -1 && val != Integer.MAX_VALUE && val != 268435455; //268435455 gsm cid的无效值
	}
	/**
	 * GSM-style cells give operator, area code and cell id, so mccMnc "460,0", lac 4100 and cid
	 * 12345 give "460,0,4100,12345"; CDMA keys hold system, network and base station ids instead.
	 * Returns null when the operator is unknown, any field fails isValidValue, or the location
	 * identifiers are all zero.
	 */
	@Override
	@SuppressLint("NewApi")
	public String keyOf(Object cellInfo)
	{
		if (cellInfo == null)
			return null;
		if (cellInfo instanceof GsmCellLocation)
		{
			if (mccMnc == null)
				return null;
			GsmCellLocation location = (GsmCellLocation) cellInfo;
		    int cellId = location.getCid();
		    int lac = location.getLac();
		    if (isValidValue(cellId) && isValidValue(lac))
		    {
		        if (cellId != 0 || lac != 0)
		        	return mccMnc + "," + lac + "," + cellId;	
		        else
		        	return null;
		    }
		}
		else if (cellInfo instanceof CdmaCellLocation)
		{
			if (mccMnc == null)
				return null;
			CdmaCellLocation location = (CdmaCellLocation) cellInfo;
			int systemId = location.getSystemId();
		    int networkId = location.getNetworkId();
		    int cellId = location.getBaseStationId();
		    if (isValidValue(systemId) && isValidValue(networkId) && isValidValue(cellId))
		    {
		        if (systemId != 0 || networkId != 0 || cellId != 0)
		        	return mccMnc + "," + systemId + "," + networkId + "," + cellId;	
		        else
		        	return null;
		    }
		}
		else if (cellInfo instanceof NeighboringCellInfo)
		{
			if (mccMnc == null)
				return null;
			NeighboringCellInfo nci = (NeighboringCellInfo)cellInfo;
			int cid =  nci.getCid();
			int lac =  nci.getLac();
		    if (isValidValue(cid) && isValidValue(lac))
		    {
		        if (cid != 0 || lac != 0)
		        	return mccMnc + "," + lac + "," + cid;	
		        else
		        	return null;
		    }
		}
		else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// CellInfoGsm, CellInfoLte and CellInfoWcdma carry their own MCC and MNC, so these
			// branches work before mccMnc is set; CellInfoCdma does not and still needs it.
			if (cellInfo instanceof CellInfoGsm)
			{
				CellIdentityGsm identityGsm = ((CellInfoGsm)cellInfo).getCellIdentity();
				int mcc = identityGsm.getMcc();
				int mnc = identityGsm.getMnc();
				int lac = identityGsm.getLac();
				int cid = identityGsm.getCid();
				if (isValidValue(mcc) && isValidValue(mnc) && isValidValue(lac) && isValidValue(cid))
				{
					if (cid != 0 || lac != 0)
						return mcc + "," + mnc + "," + lac + "," + cid;
					else
						return null;
				}
			}
			else if (cellInfo instanceof CellInfoCdma)
			{
				if (mccMnc == null)
					return null;
				CellIdentityCdma identityCdma = ((CellInfoCdma)cellInfo).getCellIdentity();
				int systemId = identityCdma.getSystemId();
				int networkId = identityCdma.getNetworkId();
				int cellId = identityCdma.getBasestationId();
				if (isValidValue(systemId) && isValidValue(networkId) && isValidValue(cellId))
				{
					if (systemId != 0 || networkId != 0 || cellId != 0)
						return mccMnc + "," + systemId + "," + networkId + "," + cellId;
					else
						return null;
				}
				
			}
			else if (cellInfo instanceof CellInfoLte)
			{
				CellIdentityLte identityLte = ((CellInfoLte)cellInfo).getCellIdentity();
				int mcc = identityLte.getMcc();
				int mnc = identityLte.getMnc();
				int tac = identityLte.getTac();
				int ci = identityLte.getCi();
				if (isValidValue(mcc) && isValidValue(mnc) && isValidValue(tac) && isValidValue(ci))
				{
					if (ci != 0 || tac != 0)
						return mcc + "," + mnc + "," + tac + "," + ci;
					else
						return null;
				}
			}
			else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfo instanceof CellInfoWcdma)
			{
				CellIdentityWcdma identityWcdma = ((CellInfoWcdma)cellInfo).getCellIdentity();
				int mcc = identityWcdma.getMcc();
				int mnc = identityWcdma.getMnc();
				int lac = identityWcdma.getLac();
				int cid = identityWcdma.getCid();
				if (isValidValue(mcc) && isValidValue(mnc) && isValidValue(lac) && isValidValue(cid))
				{
					if (cid != 0 || lac != 0)
						return mcc + "," + mnc + "," + lac + "," + cid;
					else
						return null;
				}
			}
		}
		
		return null;
	}

	/**
	 * Returns a new PositionedCell for the given key and signal in every case, with coordinates
	 * added only for CDMA cells that report them.
	 */
	@Override
	@SuppressLint("NewApi")
	public ScanEntry createEntry(Object cellInfo, long timeStamp,
			String key, int signal) {
		PositionedCell cell = new PositionedCell(cellInfo, key, timeStamp, signal);
		if (cellInfo instanceof CdmaCellLocation)
		{
			CdmaCellLocation location = (CdmaCellLocation) cellInfo;
			int lat = location.getBaseStationLatitude();
		    int lon = location.getBaseStationLongitude();
		    // Integer.MAX_VALUE means unknown, and the entry then stays without a location.
		    if (lat == Integer.MAX_VALUE || lon == Integer.MAX_VALUE) {
		    } else {
		        // base station coordinates are given in units of 0.25 seconds
		        double latDouble = (((double) lat) * 90.0) / 1.296E06;
		        // 1.296E06 quarter-seconds make 90 degrees, so a raw value of 162000 becomes
		        // 11.25.
		        double lonDouble = (((double) lon) * 90.0) / 1.296E06;
		        cell.setLocation(latDouble, lonDouble);
		    }
		}
		else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// Same conversion for the API 17 CDMA identity, where Integer.MAX_VALUE again leaves
			// the cell without a position.
			if (cellInfo instanceof CellInfoCdma)
			{
				CellIdentityCdma identityCdma = ((CellInfoCdma)cellInfo).getCellIdentity();
				int lat = identityCdma.getLatitude();
				int lon = identityCdma.getLongitude();
				if (lat == Integer.MAX_VALUE || lon == Integer.MAX_VALUE) {
				} else {
				    double latDouble = (((double) lat) * 90.0) / 1.296E06;
				    double lonDouble = (((double) lon) * 90.0) / 1.296E06;
				    cell.setLocation(latDouble, lonDouble);
				}
			}
		}
		// Whenever the new cell has coordinates, the inherited entries collection is emptied
		// before the cell is returned.
		if (cell.isValid())
		{
			entries.clear();
		}
		return cell;
	}
}
