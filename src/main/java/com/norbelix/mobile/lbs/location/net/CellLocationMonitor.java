/*
 * Watches the phone's serving and neighboring cells, feeds them into a CellIdBuilder cache and
 * tracks the cell the device is registered on. onStart registers a PhoneStateListener and a
 * connectivity receiver, and onStop removes both; in between, listener callbacks and polling
 * through updateScanResult run updateFromCellInfo and updateFromCellLocation, which update the
 * cache, set currentCell and prune expired entries. The latest SignalStrength from the listener is
 * attached to the serving cell on the legacy path, and the receiver refreshes localIp on
 * connectivity changes.
 */
package com.norbelix.mobile.lbs.location.net;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.norbelix.mobile.lbs.util.QHUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

final class CellLocationMonitor extends ScanProvider {
	private TelephonyManager telephonyManager;
	/**
	 * Entry of the registered cell, or null; changed only through setCurrentCell, so at most one
	 * entry is marked connected.
	 */
	private ScanEntry currentCell;
	private String localIp;
	/**
	 * Stays true until a CellInfo list with at least one item arrives; it is never reset
	 * afterwards.
	 */
	private boolean awaitingCellInfo = true;
	/**
	 * Last value from onSignalStrengthsChanged; null until the first callback.
	 */
	private SignalStrength signalStrength = null;
	private ConnectivityManager connectivityManager;
	private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
	private long lastOperatorCheckTime = 0;
	/**
	 * Sets localIp only while the mobile network is available, and clears it otherwise or when
	 * listing interfaces fails.
	 */
	final class ConnectivityReceiver extends BroadcastReceiver
	{

		private NetworkInfo networkInfo;
		@Override
		public void onReceive(Context context, Intent intent) {
			try
			{
				String action = intent.getAction();
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					// The address chosen is the first non-loopback IPv4 address on any interface, not
					// necessarily the mobile one.
					networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if ( networkInfo != null && networkInfo.isAvailable() )
					{
						try{
							localIp = localIpAddress(CellLocationMonitor.this);
						}catch (SocketException e) {
							e.printStackTrace();
							localIp = null;
						}
					}
					else
					{
						localIp = null;
					}
					if (QHUtil.sDebug)
						QHUtil.dump("qhLocation", "local server ip:" + localIp);
				}	
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	} 
		
	/**
	 * cache must be a CellIdBuilder, because updateFromCellLocation casts it to set the operator
	 * code.
	 */
	public CellLocationMonitor(Context ctx, String tag) {
		context = ctx;
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		cache = new CellIdBuilder();
		if (QHUtil.sDebug)
			cache.setTag("cell_" + tag +telephonyManager.getDeviceId());
	}

	@Override
	protected void onStart() {
		listenPhoneState();
		IntentFilter filter = new IntentFilter();   
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);   
		context.registerReceiver(connectivityReceiver, filter); 
	}

	private void listenPhoneState()
	{
		int phoneStateMonitoringMode = PhoneStateListener.LISTEN_CELL_LOCATION
				| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
			phoneStateMonitoringMode |= PhoneStateListener.LISTEN_CELL_INFO;
		
		telephonyManager.listen(phoneListener, phoneStateMonitoringMode);
	}
	@Override
	protected void onStop() {
		try{
			context.unregisterReceiver(connectivityReceiver);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Passing the same object again changes nothing, and null only disconnects and clears the
	 * current cell.
	 */
	final private void setCurrentCell(ScanEntry cell) {
		if (cell == null) {
			if (currentCell != null) {
				currentCell.setConnected(false);
				currentCell = null;
			}
		} else if (currentCell != cell) {
			if (currentCell != null)
				currentCell.setConnected(false);
			cell.setConnected(true);
			currentCell = cell;
		}
	}

	
	/**
	 * Re-registers the listener when more than 60 seconds have passed since the inherited
	 * lastScanTime, then asks for a fresh cell location; returns false only if that request
	 * throws.
	 */
	final protected boolean refreshLocation() {
		long time = SystemClock.elapsedRealtime();
		if (time - lastScanTime > 60000) {
			if (QHUtil.sDebug)
				Log.d("qhLocation", "relisten phone state");
			listenPhoneState();
		}
		try {
			CellLocation.requestLocationUpdate();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean isScanFresh(long interval) {
		boolean result = super.isScanFresh(interval);
		// While no CellInfo has arrived and no signal strength is known, a scan counts as stale
		// even if the base class considers it fresh.
		if (result && awaitingCellInfo && signalStrength == null)
			result = false;
		return result;
	}


	/**
	 * Only an absent SIM counts as not ready; unknown or locked states still let updates run.
	 */
	private boolean isSimReady() {
		int state = telephonyManager.getSimState();
		if (state == TelephonyManager.SIM_STATE_ABSENT)
			return false;
		else
			return true;
	}

	/**
	 * Keeps the last registered cell that produced an entry as the serving cell. An empty or null
	 * list before the first delivery changes nothing, but once data has arrived an empty list
	 * clears currentCell.
	 */
	@SuppressLint("NewApi")
	private boolean updateFromCellInfo(List<CellInfo> allCellInfo, long _timeStamp)
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			if (!isSimReady())
				return false;
			ScanEntry scanResult = null;
			if (allCellInfo != null)
				for (CellInfo cellInfo : allCellInfo)
				{
					ScanEntry result = cache.update(cellInfo, _timeStamp, null);
					if (result != null && cellInfo.isRegistered())
						scanResult = result;
					awaitingCellInfo = false;
				}	
			if (!awaitingCellInfo)
			{
				setCurrentCell(scanResult);
				cache.pruneExpired(_timeStamp);	
			}
			return !awaitingCellInfo; 
		}
		return false;
	}
	/**
	 * Updates the serving cell with the shared signal strength and neighbors without one, then
	 * sets currentCell to the serving entry, or null when no location is given.
	 */
	private boolean updateFromCellLocation(CellLocation cellLocation, long _timeStamp) {
		if (!isSimReady())
			return false;			
	
		try
		{
			// refresh the operator code every minute until known, then hourly
			long interval = 60000;
			if (((CellIdBuilder)cache).getMccMnc() != null)
				interval = 3600 * 1000;
			if (_timeStamp - lastOperatorCheckTime >= interval)
			{
				lastOperatorCheckTime = _timeStamp;
				int mcc = 0;
				int mnc = 0;
				String mccmncStr = null;
				try
				{
					mccmncStr = telephonyManager.getNetworkOperator();
					// The first three digits are the MCC and the rest the MNC, so "46001" gives
					// 460 and 1; leading zeros of the MNC are lost.
					if (mccmncStr != null && mccmncStr.length() >= 5)
					{
						mcc = Integer.parseInt(mccmncStr.substring(0, 3));
						mnc = Integer.parseInt(mccmncStr.substring(3));
					}
				}catch(Exception e)
				{
					
				}			
				// Falls back to the resource configuration; if both stay zero the previous mccMnc
				// is kept, and the next try waits a full interval because lastOperatorCheckTime
				// was already moved.
				if (mcc == 0 && mnc == 0)
				{
					mcc = context.getResources().getConfiguration().mcc;
					mnc = context.getResources().getConfiguration().mnc;	
				}
				if (mcc != 0 || mnc != 0)
				{
					String mccmnc = mcc + "," + mnc;
					if (QHUtil.sDebug)
						Log.d("qhLocation", "mccmnc:" + mccmnc);
					((CellIdBuilder)cache).setMccMnc(mccmnc);	
				}	
				else
				{
					QHUtil.log("qhLocation", "getNetworkOperator error:"+mccmncStr, false);
				}
			}
		}catch(Exception e)
		{
			QHUtil.log("qhLocation", "getNetworkOperator error:" + e.getMessage(), false);
		}
		ScanEntry scanResult = null;
		if (cellLocation != null)
			scanResult = cache.update(cellLocation, _timeStamp, signalStrength);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.CUPCAKE)
		{
			List<NeighboringCellInfo> list = telephonyManager.getNeighboringCellInfo();
			if (list != null)
			{
				int size = list.size();
				for (int j = 0; j < size; j += 1) {

					NeighboringCellInfo neighboringCellInfo = list.get(j);
					// Neighbors enter the cache but never become currentCell.
					cache.update(neighboringCellInfo, _timeStamp, null);
				}
			}
		}
		setCurrentCell(scanResult);
		cache.pruneExpired(_timeStamp);
		return scanResult != null;
	}
	@SuppressLint("NewApi")
	@Override
	protected boolean updateScanResult(long timeStamp)
	{
		if (QHUtil.sDebug)
			QHUtil.log(cache.getTag(), "====", false);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			try
			{
				List<CellInfo> info = telephonyManager.getAllCellInfo();
				updateFromCellInfo(info, timeStamp);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		try
		{
			CellLocation cellLoc = telephonyManager.getCellLocation();
			updateFromCellLocation(cellLoc, timeStamp);	
		}catch(Exception e)
		{
			
			e.printStackTrace();
		} 

		return true;
	}
	public final boolean hasLocation() {
		if (currentCell != null)
			return true;
		else
			return false;
	}
	public PositionedCell getPositionedCell() {
		if (currentCell == null)
			return null;
		else
			return (PositionedCell) currentCell;
	}
	public String getLocationString() {
		return currentCell != null ? currentCell.getSignalKey() : null;
	}
	public String getCellKey() {
		return currentCell != null ? currentCell.getKey() : null;
	}
	public String getLocalIp()
	{
		return localIp;
	}
	public boolean isNetworkAvailable() {
		if ( connectivityManager!=null )
		{
			NetworkInfo info= connectivityManager.getActiveNetworkInfo();
			if (info != null && info.isAvailable())
				return true;
		}
	
		return false;
	}
	public String getDeviceId()
	{
		return telephonyManager.getDeviceId();
	}
	private static String localIpAddress(CellLocationMonitor monitor) throws SocketException {
		 Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		    for (; interfaces.hasMoreElements();) {
		        NetworkInterface current = interfaces.nextElement();
		        Enumeration<InetAddress> addresses = current.getInetAddresses();
		        for (; addresses.hasMoreElements();) {
		            InetAddress current_addr = addresses.nextElement();
		            if (current_addr.isLoopbackAddress()) continue;
		            if (current_addr instanceof Inet4Address) return current_addr.getHostAddress();
		        }
		    }
		    return null;
	}

	private PhoneStateListener phoneListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
		}

		// Passes 2 to onScanResultReceived here and 1 for cell-location callbacks, telling the two
		// sources apart.
		@SuppressLint("NewApi")
		@Override
		public void onCellInfoChanged(List<CellInfo> cellInfo) {
			try
			{
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
					super.onCellInfoChanged(cellInfo);
				long _timeStamp = SystemClock.elapsedRealtime();
				updateFromCellInfo(cellInfo,_timeStamp);
				onScanResultReceived(_timeStamp, 2);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onCellLocationChanged(CellLocation location) {
			try
			{
				super.onCellLocationChanged(location);
				long _timeStamp = SystemClock.elapsedRealtime();
				updateFromCellLocation(location, _timeStamp);
				onScanResultReceived(_timeStamp, 1);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			try
			{
				super.onSignalStrengthsChanged(signalStrength);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			// Stored even if the super call throws; only the next cell-location update reads it.
			CellLocationMonitor.this.signalStrength = signalStrength;
		}
	};
	
}
