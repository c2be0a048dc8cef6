/* Stand-in for the Baidu location SDK (a GPS/network positioning service): a location fix. The
 * stand-in LocationClient fills latitude, longitude and address from the "baidu.location" setting;
 * the other fields stay empty as no positioning service is asked. */
package com.baidu.location;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class BDLocation implements Parcelable {
	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkException = 63;
	public static final int TypeOffLineLocation = 66;
	public static final int TypeNetWorkLocation = 161;
	public static final int TypeServerError = 167;

	private int locType;
	private String time;
	private double latitude;
	private double longitude;
	private String addrStr;

	BDLocation(int locType, String time, double latitude, double longitude, String addrStr) {
		this.locType = locType;
		this.time = time;
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
	}

	public int getLocType() {
		return locType;
	}

	public String getTime() {
		return time;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}

	/**
	 * Always 0 in this stub, whereas the Baidu SDK gives the fix's accuracy radius in metres.
	 */
	public float getRadius() {
		return 0;
	}

	public String getCountryCode() {
		return null;
	}

	public String getCountry() {
		return null;
	}

	public String getCityCode() {
		return null;
	}

	/**
	 * Always null in this stub, whereas the SDK's fix carries the city when address details were
	 * requested.
	 */
	public String getCity() {
		return null;
	}

	public String getDistrict() {
		return null;
	}

	public String getStreet() {
		return null;
	}

	public String getLocationDescribe() {
		return null;
	}

	public float getDirection() {
		return 0;
	}

	public List<Poi> getPoiList() {
		return null;
	}

	public float getSpeed() {
		return 0;
	}

	public int getSatelliteNumber() {
		return 0;
	}

	public double getAltitude() {
		return 0;
	}

	public int getOperators() {
		return 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(locType);
		dest.writeString(time);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(addrStr);
	}

	public static final Creator<BDLocation> CREATOR = new Creator<BDLocation>() {
		@Override
		public BDLocation createFromParcel(Parcel in) {
			return new BDLocation(in.readInt(), in.readString(), in.readDouble(), in.readDouble(), in.readString());
		}

		@Override
		public BDLocation[] newArray(int size) {
			return new BDLocation[size];
		}
	};
}
