/*
 * Resolves addresses over HTTP for the Geocoder service. reverseGeocode turns a coordinate into
 * one address with nearby POIs, and geocode turns a text query into zero or more addresses. Both
 * build a request URL from baseUrl in one of two shapes chosen by useRestEndpoint and pass it to
 * fetchUrl. fetchUrl either signs the URL or adds identity headers, and returns the body only on
 * HTTP 200. The JSON is then parsed into Geocoder.QHAddress objects appended to the caller's
 * result, while the methods themselves always return null and report through result.code and
 * result.address.
 */
package com.norbelix.mobile.lbs.geocoder;

import android.util.Log;

import com.norbelix.mobile.lbs.location.net.SignatureUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class WebGeocoder implements Geocoder.GeocodeService {
	/**
	 * Not final and package-visible; every request URL in both methods starts with it, so a change
	 * affects all later calls.
	 */
	static String baseUrl = "https://api.maps.example";
	private static boolean debugEnabled = false;
	/**
	 * Applied separately to the connect phase and the read phase of each request.
	 */
	private static int timeoutMillis = 10000;
	/**
	 * Chooses the URL path form and also whether fetchUrl signs the URL or sends the Qid headers
	 * instead.
	 */
	private static boolean useRestEndpoint = true;

	/**
	 * Builds one PoiInfo per entry of the pois array. Returns null rather than an empty list when
	 * the array is missing or empty, and also null when any exception occurs. A missing numeric
	 * field comes through optInt as 0 and through optDouble as NaN.
	 */
	private static List<Geocoder.PoiInfo> parsePois(final JSONObject regeocode) {
		try {
			int index;
			JSONArray poiArray = regeocode.optJSONArray("pois");
			List<Geocoder.PoiInfo> pois = null;
			if((poiArray != null) && (poiArray.length() > 0)) {
				pois = new ArrayList<Geocoder.PoiInfo>();
				for(index = 0; index < poiArray.length(); ++index) {
					JSONObject poiObject = poiArray.optJSONObject(index);
					String pid = poiObject.optString("id");
					String name = poiObject.optString("name");
					String poiAddress = poiObject.optString("address");
					int adminCode = poiObject.optInt("adcode");
					double x = poiObject.optDouble("x");
					double y = poiObject.optDouble("y");
					double distance = poiObject.optDouble("distance");
					Geocoder.PoiInfo info = new Geocoder.PoiInfo();
					info.pid = pid;
					info.name = name;
					info.address = poiAddress;
					info.adminCode = adminCode;
					info.x = x;
					info.y = y;
					info.distance = distance;
					pois.add(info);
				}
			}

			return pois;
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static boolean isNullOrEmpty(String text) {
		return (text == null) || (text.length() == 0);
	}

	public String reverseGeocode(double latitude, double longitude, Geocoder.GeocodeOptions options, Geocoder.GeocoderResult result, int poiCount) {
		String requestUrl;
		try {
			// Preset so that a null response, a missing regeocode object or an exception leaves
			// code at 2; only a parsed addressComponent moves it to 0 or 1.
			result.code = 2;
			if(WebGeocoder.useRestEndpoint) {
				StringBuilder urlBuilder = new StringBuilder(WebGeocoder.baseUrl);
				urlBuilder.append("/rgeo?");
				// Longitude goes in x and latitude in y, reversing the parameter order; latitude
				// 39.9 with longitude 116.4 gives x=116.4&y=39.9.
				urlBuilder.append("x=").append(longitude).append("&y=").append(latitude);
				urlBuilder.append("&show_addr=true&formatted=true&addr_desc=true&poi_num=").append(poiCount);
				requestUrl = urlBuilder.toString();
			}
			else {
				StringBuilder urlBuilder = new StringBuilder(WebGeocoder.baseUrl);
				urlBuilder.append("?sid=7001");
				urlBuilder.append("&x=").append(longitude).append("&y=").append(latitude);
				urlBuilder.append("&show_addr=true&formatted=true&addr_desc=true&src=map_app&number=").append(poiCount);
				requestUrl = urlBuilder.toString();
			}

			String response = WebGeocoder.fetchUrl(requestUrl, WebGeocoder.useRestEndpoint);
			if(response == null) {
				return null;
			}

			// The cast assumes the top-level JSON value is an object; anything else throws
			// ClassCastException, which the catch below absorbs with code left at 2.
			JSONObject root = (JSONObject)new JSONTokener(response).nextValue();
			JSONObject regeocode = root.optJSONObject("regeocode");
			if(regeocode == null) {
				return null;
			}
			Geocoder.QHAddress address = new Geocoder.QHAddress(options.source);
			// The queried coordinate is stored, not a coordinate taken from the response.
			address.setLongitude(longitude);
			address.setLatitude(latitude);
			String formattedAddress = regeocode.optString("formatted_address");
			address.setAddressLine(0, formattedAddress);
			address.setFormatedAddress(formattedAddress);
			JSONObject component = regeocode.optJSONObject("addressComponent");
			if(component != null) {
				String province = component.optString("province");
				String city = component.optString("city");
				String district = component.optString("district");
				String adcode = component.optString("adcode");
				String cityName = component.optString("city_name");
				String township = component.optString("township");
				String village = component.optString("village");
				JSONObject streetNumber = component.optJSONObject("streetNumber");
				if(streetNumber != null) {
					String street = streetNumber.optString("street");
					String number = streetNumber.optString("number");
					address.setThoroughfare(street);
					address.setSubThoroughfare(number);
					address.setStreet(street);
					address.setNumber(number);
				}
				JSONArray businessAreas = component.optJSONArray("businessAreas");
				address.setProvince(province);
				address.setCity(city);
				address.setDistrict(district);
				address.setAdcode(adcode);
				address.setCityName(cityName);
				address.setTownship(township);
				address.setVillage(village);
				// Country is fixed whatever the response says. The Android-style fields reuse the
				// service fields: province becomes admin area, city sub-admin area, township
				// locality, village sub-locality and adcode postal code.
				address.setCountryCode("CN");
				address.setCountryName("China");
				address.setAdminArea(province);
				address.setSubAdminArea(city);
				address.setLocality(township);
				address.setSubLocality(village);
				address.setPostalCode(adcode);
				if(businessAreas != null) {
					address.setBusinessAreas(businessAreas.toString());
				}

				// POIs are read from regeocode itself, not from addressComponent, and the address
				// is only added when addressComponent exists.
				address.setPois(WebGeocoder.parsePois(regeocode));
				result.address.add(address);
				// Both the formatted address and the city name missing counts as an empty result
				if(WebGeocoder.isNullOrEmpty(formattedAddress) && WebGeocoder.isNullOrEmpty(cityName)) {
					result.code = 1;
				}
				else {
					result.code = 0;
				}
			}
			else {
				// Nothing is added here, so with an initially empty address list the warning below
				// logs the URL and raw response.
				result.code = 1;
			}

			if(result.address.size() == 0) {
				Log.w("Geocoder", requestUrl + "=>" + response);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public String geocode(String query, Geocoder.GeocodeOptions options, Geocoder.GeocoderResult result) {
		String requestUrl;
		try {
			// As in reverseGeocode, code stays 2 if the fetch returns null, geocodes is absent or
			// parsing throws.
			result.code = 2;
			if(WebGeocoder.useRestEndpoint) {
				StringBuilder urlBuilder = new StringBuilder(WebGeocoder.baseUrl);
				urlBuilder.append("/geo?");
				// Percent-encoding keeps spaces and non-ASCII text inside a single parameter
				// value.
				urlBuilder.append("address=").append(URLEncoder.encode(query));
				urlBuilder.append("&formatted=true");
				requestUrl = urlBuilder.toString();
			}
			else {
				StringBuilder urlBuilder = new StringBuilder(WebGeocoder.baseUrl);
				urlBuilder.append("?sid=7000");
				urlBuilder.append("&address=").append(URLEncoder.encode(query));
				urlBuilder.append("&src=map_app&formatted=true");
				requestUrl = urlBuilder.toString();
			}

			String response = WebGeocoder.fetchUrl(requestUrl, WebGeocoder.useRestEndpoint);
			if(response == null) {
				return null;
			}

			JSONObject root = (JSONObject)new JSONTokener(response).nextValue();
			JSONArray geocodes = root.optJSONArray("geocodes");
			if(geocodes == null) {
				return null;
			}

			int count = geocodes.length();
			for(int index = 0; index < count; ++index) {
				// getJSONObject throws on a non-object entry. That sends control to the catch with
				// code still 2, and any addresses added by earlier iterations stay in result.
				JSONObject geocodeObject = geocodes.getJSONObject(index);
				String formattedAddress = geocodeObject.optString("formatted_address");
				String location = geocodeObject.optString("location");
				double longitude = 0;
				double latitude = 0;
				String[] parts;
				// location is "longitude,latitude"
				if((location != null) && ((parts = location.split(",")).length == 2)) {
					longitude = Double.parseDouble(parts[0]);
					latitude = Double.parseDouble(parts[1]);
				}

				Geocoder.QHAddress address = new Geocoder.QHAddress(options.source);
				address.setLongitude(longitude);
				address.setLatitude(latitude);
				address.setAddressLine(0, formattedAddress);
				address.setFormatedAddress(formattedAddress);
				JSONObject component = geocodeObject.optJSONObject("addressComponent");
				if(component != null) {
					String province = component.optString("province");
					String city = component.optString("city");
					String district = component.optString("district");
					String adcode = component.optString("adcode");
					String cityName = component.optString("city_name");
					String township = component.optString("township");
					String village = component.optString("village");
					JSONObject streetNumber = component.optJSONObject("streetNumber");
					if(streetNumber != null) {
						String street = streetNumber.optString("street");
						String number = streetNumber.optString("number");
						address.setThoroughfare(street);
						address.setSubThoroughfare(number);
						address.setStreet(street);
						address.setNumber(number);
					}

					JSONArray businessAreas = component.optJSONArray("businessAreas");
					address.setProvince(province);
					address.setCity(city);
					address.setDistrict(district);
					address.setAdcode(adcode);
					address.setCityName(cityName);
					address.setTownship(township);
					address.setVillage(village);
					address.setCountryCode("CN");
					address.setCountryName("China");
					address.setAdminArea(province);
					address.setSubAdminArea(city);
					address.setLocality(township);
					address.setSubLocality(village);
					address.setPostalCode(adcode);
					if(businessAreas != null) {
						address.setBusinessAreas(businessAreas.toString());
					}

					// Entries lacking addressComponent are dropped even though their coordinates
					// were parsed.
					result.address.add(address);
				}
			}

			// The code depends only on whether any address was added, unlike reverseGeocode, which
			// also checks the formatted address and city name.
			if(result.address.size() == 0) {
				Log.w("Geocoder", requestUrl + "=>" + response);
				result.code = 1;
			}
			else {
				result.code = 0;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private static String readStream(InputStream stream) throws IOException {
		// Lines are appended without separators, so the body loses its line breaks; JSON stays
		// valid because raw line breaks cannot occur inside JSON strings.
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		StringBuffer buffer = new StringBuffer();
		String line;
		for(line = null; (line = reader.readLine()) != null; buffer.append(line)) {
		}

		return buffer.toString();
	}

	static String fetchUrl(String url, boolean signed) throws IOException {
		String body = null;
		if(signed) {
			// Signing rewrites the URL before it is opened, so the signed form is what gets
			// requested.
			url = SignatureUtil.instance.signature(url);
		}

		URL requestUrl = new URL(url);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)requestUrl.openConnection();
			// Unsigned requests identify the client with Geocoder's qid headers instead of a
			// signature.
			if(!signed) {
				connection.setRequestProperty("Http-Qid", Geocoder.qid);
				connection.setRequestProperty("Http-Qid64", Geocoder.qid64);
			}

			connection.setConnectTimeout(WebGeocoder.timeoutMillis);
			connection.setReadTimeout(WebGeocoder.timeoutMillis);
			// Any status other than 200 leaves body null without reading it, which both callers
			// treat as a failed request and return early.
			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream stream = null;
				try {
					stream = connection.getInputStream();
					body = WebGeocoder.readStream(stream);
				}
				finally {
					if(stream != null) {
						stream.close();
					}
				}
			}
		}
		finally {
			if(connection != null) {
				// disconnect runs even when getResponseCode or reading throws, and the IOException
				// still propagates to the caller's catch.
				connection.disconnect();
			}
		}

		return body;
	}
}
