package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.LocationProxy;

import java.io.Serializable;

/**
 * Represents location information. A Location object represents a geographical place on Earth.
 * If this location is present within a MediaItem it describes the
 * place associated with that item when it was captured in digital form.
 */
public class Location implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	boolean mHasGeoLocation = true; // initial location is a valid location
	private double mLongitude;
	private double mLatitude;
	private String mCountry;
	private String mRegion;
    private String mCity;
    private String mPlaceName;
	
    /**
     * Rejects coordinates outside the ranges with IllegalArgumentException before any field is
     * set. The name fields stay null.
     */
    public Location(double longitude, double latitude) {
    	if (longitude < -180f || longitude > 180f) {
    		throw new IllegalArgumentException("Longitude must be withing range [-180, 180]");
    	} else if (latitude < -90 || latitude > 90) {
    		throw new IllegalArgumentException("Latitude must be within range [-90, 90]");
    	}
    	mLongitude = longitude;
    	mLatitude = latitude;
    }
    
    /**
     * Same range checks as the two-argument constructor. The name fields are not checked and may
     * be null.
     */
    public Location(double longitude, double latitude, String country, String region, String city, String placeName) {
    	if (longitude < -180f || longitude > 180f) {
    		throw new IllegalArgumentException("Longitude must be withing range [-180, 180]");
    	} else if (latitude < -90 || latitude > 90) {
    		throw new IllegalArgumentException("Latitude must be within range [-90, 90]");
    	}
    	mPlaceName = placeName;
    	mLongitude = longitude;
    	mLatitude = latitude;
    	mCountry = country;
    	mRegion = region;
    	mCity = city;
    }
    
    /**
     * Flat east-west distance in miles. The longitude difference is scaled by the miles per degree
     * at the equator and by the cosine of the mean latitude. For 1 degree at latitude 60, 69.171 *
     * 0.5 ≈ 34.6 miles. The result is never negative.
     */
    static double longitudeDistance(double long1, double long2, double lat1, double lat2) {
    	final double DISTANCE_PER_DEGREE_AT_EQUATOR = 69.171;
       	double longDiff = long1 - long2;
    	double radLat = Math.toRadians((lat1 + lat2)/2);
    	double distance = longDiff * DISTANCE_PER_DEGREE_AT_EQUATOR * Math.cos(radLat);
    	if (distance < 0) {
    		distance = -distance;
    	}
    	return distance;
    }
    /**
     * North-south distance in miles at a fixed 68.686 miles per degree. A 0.5 degree difference
     * gives about 34.3 miles, and the result is never negative.
     */
    static double latitudeDistance(double lat1, double lat2) {
    	final double DISTANCE_PER_DEGREE_AT_MERIDIAN = 68.686;
        double latDiff = lat1 - lat2;
    	double distance = DISTANCE_PER_DEGREE_AT_MERIDIAN * latDiff;
    	if (distance < 0) {
    		distance = -distance;
    	}
    	return distance;
    }
    
    /**
     * Combines both components by Pythagoras on a flat plane, so legs of 3 and 4 miles give 5.
     */
    double distanceTo(Location otherLocation) {
    	double latDiff = latitudeDistance(mLatitude, otherLocation.getLatitude());
    	double longDiff = longitudeDistance(mLongitude, otherLocation.getLongitude(), (mLatitude), (otherLocation.getLatitude()));
    	return Math.sqrt(latDiff * latDiff + longDiff * longDiff);
    }
    
    /**
     * This is method used internally to update the bounds of a location cell
     */
    void updateCoordinates(double longitude, double latitude) {
    	mHasGeoLocation = true;
    	mLongitude = longitude;
    	mLatitude = latitude;
    }
	
    /**
     * Get the geo tagged longitude in the range -180 to +180 where positive is East
     * and negative is West
     * @return longitude
     */
	public double getLongitude() {
		return mLongitude;
	}

    /**
     * Get the geo tagged latitude in the range -90 to +90 where positive is North
     * and negative is South
     * @return latitude
     */
	public double getLatitude() {
		return mLatitude;
	}
	
    /**
     * Get the country of this location
     * @return country
     */
	public String getCountry() {
		return mCountry;
	}

	public void setCountry(String country) {
		this.mCountry = country;
	}

    /**
     * Get the region (territory, state, etc.) of this location
     * @return region
     */
	public String getRegion() {
		return mRegion;
	}

	public void setRegion(String region) {
		this.mRegion = region;
	}

    /**
     * Get the city for this location
     * @return city
     */
	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		this.mCity = city;
	}

    /**
     * Get the name of this location
     * @return name
     */
	public String getPlacename() {
		return mPlaceName;
	}
	
	public void setPlacename(String name) {
		this.mPlaceName = name;
	}
    
	/**
	 * Return true if the argument specifies the same position as this object
	 */
	@Override
    public boolean equals(Object object) {
        // Only coordinates count and names are ignored. Double.compare treats NaN as equal to
        // itself and tells 0.0 from -0.0. This keeps equals consistent with hashCode.
        if (object instanceof Location) {
        	Location other = (Location) object;
            return Double.compare(mLongitude, other.mLongitude) == 0 && Double.compare(mLatitude, other.mLatitude) == 0;
        }
        return false;
    }
	
	boolean hasGeoLocation() {
		return mHasGeoLocation;
	}
	
	
	
	/**
	 * False when loc is null or either side has no geolocation.
	 */
	boolean isWithinRadius(Location loc, double rad) {
		return (loc != null && loc.hasGeoLocation() && this.hasGeoLocation())
				? inRadius(loc.getLongitude(), loc.getLatitude(), rad)
				: false;
	}
	
	// @rad distance in miles
	public boolean inRadius(double longitude, double latitude, double rad) {
		double latDistance = latitudeDistance(latitude, mLatitude);
		// rough check for latitude
		if (!(latDistance <= rad)) {
			// Reached when the latitude gap exceeds rad or rad is NaN. Only the identical point
			// passes, so a negative radius still matches the point itself.
			return (latDistance == 0 && longitude - mLongitude == 0);
		}
		// longitude check
		double longDistance = longitudeDistance(longitude, mLongitude, latitude, mLatitude);
		// Each leg alone must fit within rad before the squared comparison is done.
		if (longDistance > rad) {
			return false;
		}
		
		// fine check
		double dist2 = longDistance * longDistance + latDistance * latDistance;
		double rad2 = rad * rad;
		return dist2 <= rad2;
	}
	
	@Override
	public int hashCode() {
	    int result = 17 + doubleHash(mLongitude);
	    result = 31 * result + doubleHash(mLatitude);
	    return result;
	}
	
	/**
	 * Folds the 64 bits the same way as Double.hashCode, so positions that are equal under equals
	 * hash alike.
	 */
	private int doubleHash(double value) { 
		long longValue = Double.doubleToLongBits(value);
		return (int)(longValue ^ (longValue >>> 32)); 
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Location = {\n");
		sb.append("   latitude = ");
		sb.append(mLatitude);
		sb.append(";\n");
		sb.append("   longitude = ");
		sb.append(mLongitude);
		sb.append(";\n");
		sb.append("   country = \"");
		sb.append(mCountry);
		sb.append("\";\n");
		sb.append("   region = \"");
		sb.append(mRegion);
		sb.append("\";\n");
		sb.append("   city = \"");
		sb.append(mCity);
		sb.append("\";\n");
		sb.append("   placename = \"");
		sb.append(mPlaceName);
		sb.append("\";\n");
		sb.append("}");
		return sb.toString();
	}
	
    /*
     * Conversion methods
     */
	LocationProxy toProxy() {
		return new LocationProxy(mLongitude, mLatitude, mCountry, mRegion, mCity, mPlaceName);
	}

	static Location fromProxy(LocationProxy proxyLocation) {
		if (proxyLocation == null) {
			return null;
		} else {
			// Goes through the checked constructor, so a proxy with out-of-range coordinates makes
			// this throw IllegalArgumentException.
			Location location = new Location(proxyLocation.getLongitude(), proxyLocation.getLatitude());
			location.mCountry = proxyLocation.getCountry();
			location.mRegion = proxyLocation.getRegion();
			location.mCity = proxyLocation.getCity();
			location.mPlaceName = proxyLocation.getPlacename();
			return location;
		}
	}
}
