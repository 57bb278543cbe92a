/*
 * Copies an Android CellInfo for a GSM, CDMA, LTE or WCDMA cell into plain integer fields, formats
 * them as a comma-separated line and checks whether the IDs are usable. Defaults are set first, so
 * an unsupported cell type keeps IDs of -1 with type code 103, and valid() rejects it. toString
 * and valid both branch on tpe: 103 covers GSM, LTE and WCDMA, and 99 marks CDMA, the only type
 * that fills latitude and longitude.
 */
package com.norbelix.mobile.lbs.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;

/**
 * 基站定位信息数据包装类
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TowerInfo {
	public int mcc, mnc, lac, cid, rss, tpe;
	public float lat, lng;
	
	/**
	 * 构造函数
	 * @param cellInfo - Android提供的基站信息对象
	 */
	public TowerInfo(CellInfo cellInfo) {
		mcc = mnc = lac = cid = rss = -1;
		lat = lng = 0;
		tpe = 103;
		if (cellInfo instanceof CellInfoGsm) {
			CellIdentityGsm gsm = ((CellInfoGsm) cellInfo).getCellIdentity();
	        tpe = 103;
	        mcc = Conv(gsm.getMcc());
	        mnc = Conv(gsm.getMnc());
	        // Conv turns an unknown value into -1, and the mask then makes it 65535, which valid()
	        // rejects; known values keep their low 16 bits.
	        lac = Conv(gsm.getLac()) & 0xFFFF;
	        cid = Conv(gsm.getCid()) & 0xFFFF;
	        rss = ((CellInfoGsm) cellInfo).getCellSignalStrength().getAsuLevel();
        }
		else if (cellInfo instanceof CellInfoCdma) {
			CellIdentityCdma cdma = ((CellInfoCdma) cellInfo).getCellIdentity();
		    tpe = 99;
		    lat = cdma.getLatitude();
		    lng = cdma.getLongitude();
		    // CDMA sets no mcc, so it stays -1 and toString prints it as the first field.
		    mnc = Conv(cdma.getSystemId());
		    lac = Conv(cdma.getNetworkId());
		    cid = Conv(cdma.getBasestationId());
		    rss = ((CellInfoCdma) cellInfo).getCellSignalStrength().getCdmaDbm();
		}
		else if (cellInfo instanceof CellInfoLte) {
			CellIdentityLte lte = ((CellInfoLte) cellInfo).getCellIdentity();
			tpe = 103;
		    mcc = Conv(lte.getMcc());
		    mnc = Conv(lte.getMnc());
		    lac = Conv(lte.getTac());
		    cid = Conv(lte.getCi());
		    rss = ((CellInfoLte) cellInfo).getCellSignalStrength().getAsuLevel();
		}

        // This branch runs after the if-chain and only on API 18 or later, so older runtimes never
        // reach the CellInfoWcdma check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
	        if (cellInfo instanceof CellInfoWcdma) {
	        	CellIdentityWcdma wcdma = ((CellInfoWcdma) cellInfo).getCellIdentity();

	            tpe = 103;
	            mcc = Conv(wcdma.getMcc());
		        mnc = Conv(wcdma.getMnc());
				lac = Conv(wcdma.getLac()) & 0xFFFF;
				cid = Conv(wcdma.getCid()) & 0xFFFF;
				rss = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getAsuLevel();
	        }
        }
	}

	private int Conv(int v) {
		if(v == Integer.MAX_VALUE)
			return -1;
		return v;
	}

	/**
	 * 输出字符串
	 */
	@Override
	public String toString() {
		if(tpe == 103)
			return String.format("%d,%d,%d,%d,%d",
					mcc, mnc, lac, cid, (rss * 2 - 113));
		else
			return String.format("%d,3,%d,%d,%d,%d,%.5f,%.5f",
					mcc, mnc, lac, cid, rss, lat, lng);
	}

	/**
	 * 数据是否有效
	 * @return 数据包装是否有效
	 */
	public boolean valid() {
		if(tpe == 103)
			return lac > 0 && lac < 65535 && cid > 0 && cid != 65535;
		return lac > 0 && cid > 0;
	}
}
