/*
 * Wraps a GeocodeService with one options object. Each call makes a fresh GeocoderResult, lets
 * WebGeocoder fill its code and addresses, and returns it. The static block loads
 * LocationManager's class before any request, and the constructor initialises SignatureUtil with
 * the context. QHAddress keeps most address parts in Address's own fields and the rest in extra
 * fields of its own.
 */
package com.norbelix.mobile.lbs.geocoder;

import android.content.Context;
import android.location.Address;

import com.norbelix.mobile.lbs.location.net.SignatureUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The caller's entry to geocoding: latitude and longitude to addresses with POIs, and address text
 * to locations. Result codes: 0 found, 1 nothing for the query, 2 the service can't be reached.
 */
public final class Geocoder {
	/**
	 * Qid headers, sent only on unsigned requests.
	 */
	static String qid = "";
	static String qid64 = "";

	static {
		// Requests are signed by SignatureUtil, whose natives live in the library that
		// LocationManager loads.
		try {
			// Only loading the class matters; if it is missing, the stack trace is printed and
			// Geocoder still initialises.
			Class.forName("com.norbelix.mobile.lbs.location.LocationManager");
		}
		catch(ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One service and one options object per Geocoder; the options' locale is fixed when the
	 * Geocoder is built.
	 */
	private final GeocodeService service = new WebGeocoder();
	private final GeocodeOptions options = new GeocodeOptions();

	/**
	 * Takes the key and signing certificate for signed requests from the application, as the
	 * location service does.
	 */
	public Geocoder(Context context) {
		SignatureUtil.init(context);
	}

	public GeocoderResult reverseGeocode(double latitude, double longitude, int poiCount) {
		GeocoderResult result = new GeocoderResult();
		// The string the service returns is dropped; callers read only result.code and
		// result.address.
		service.reverseGeocode(latitude, longitude, options, result, poiCount);
		return result;
	}

	public GeocoderResult geocode(String address) {
		GeocoderResult result = new GeocoderResult();
		service.geocode(address, options, result);
		return result;
	}

	/**
	 * Implementations fill the given result in place; WebGeocoder is the only one used here.
	 */
	interface GeocodeService {
		String reverseGeocode(double latitude, double longitude, GeocodeOptions options, GeocoderResult result, int poiCount);

		String geocode(String query, GeocodeOptions options, GeocoderResult result);
	}

	public static final class GeocodeOptions {
		/**
		 * The locale the addresses are made with.
		 */
		public Locale source = Locale.getDefault();
	}

	public static final class GeocoderResult {
		/**
		 * Defaults to 0, the found code, so it is meaningful only after the service has run.
		 */
		public int code;
		/**
		 * Never null; empty when nothing was found.
		 */
		public final List<QHAddress> address = new ArrayList<QHAddress>();
	}

	public static final class PoiInfo {
		public String pid;
		public String name;
		public String address;
		public int adminCode;
		public double x;
		public double y;
		/**
		 * Metres from the queried point.
		 */
		public double distance;
	}

	/**
	 * An Address with the parts it has no field for. Province, city, adcode, township, village,
	 * street and number are kept in Address's own admin area, sub-admin area, postal code,
	 * locality, sub-locality, thoroughfare and sub-thoroughfare.
	 */
	public static final class QHAddress extends Address {
		private String district;
		private String cityName;
		private String businessAreas;
		/**
		 * The setter keeps the caller's list itself, not a copy.
		 */
		private List<PoiInfo> pois;

		public QHAddress(Locale locale) {
			super(locale);
		}

		public void setFormatedAddress(String formattedAddress) {
			setAddressLine(0, formattedAddress);
		}

		public void setProvince(String province) {
			setAdminArea(province);
		}

		public void setCity(String city) {
			setSubAdminArea(city);
		}

		/**
		 * The adcode goes into the postal-code field, so getPostalCode returns the adcode.
		 */
		public void setAdcode(String adcode) {
			setPostalCode(adcode);
		}

		public void setTownship(String township) {
			setLocality(township);
		}

		public void setVillage(String village) {
			setSubLocality(village);
		}

		public void setStreet(String street) {
			setThoroughfare(street);
		}

		public void setNumber(String number) {
			setSubThoroughfare(number);
		}

		public String getDistrict() {
			return district;
		}

		public void setDistrict(String district) {
			this.district = district;
		}

		public String getCityName() {
			return cityName;
		}

		public void setCityName(String cityName) {
			this.cityName = cityName;
		}

		/**
		 * The service's business areas as a JSON array text.
		 */
		public String getBusinessAreas() {
			return businessAreas;
		}

		public void setBusinessAreas(String businessAreas) {
			this.businessAreas = businessAreas;
		}

		/**
		 * Null when the service gave none.
		 */
		public List<PoiInfo> getPois() {
			return pois;
		}

		public void setPois(List<PoiInfo> pois) {
			this.pois = pois;
		}
	}
}
