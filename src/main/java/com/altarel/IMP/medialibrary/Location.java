package com.altarel.IMP.medialibrary;

import java.io.Serializable;
import java.util.List;

/**
 * A class to encapsulate the concept of a location: either a lat/lon position with reverse
 * geo-coded names or a user defined location name.
 */
public class Location implements Serializable {
    /**
     * Member data.
     */
    private static final long serialVersionUID = 1L;
    private double mLongitude;
    private double mLatitude;
    /** True if the real geo-location information is available. */
    boolean mHasGeoLocation;
    /** Reverse geo-code matching */
    private String mLocationName;
    private String mLocationCity;
    private String mLocationRegion;

    private String mLocationCountry;

    /**
     *
     * @param item  MediaItem to create location from.
     *
     */
    public Location(MediaItem item) {

        // If the mediaItem is a virtual item then use the first in the cluster to create a location object
        if (item.isVirtual()) {
            VirtualMediaItem vitem = (VirtualMediaItem) item;
            List<MediaItem> containedItems = vitem.getContainedItems();
            // A virtual item is represented by its first contained item. An empty list throws
            // IndexOutOfBoundsException.
            item = containedItems.get(0);
        }

        // Without coordinates every field stays unset, including the name, so the name cannot
        // serve as the edited-location note.
        mHasGeoLocation = item.hasCoordinates();
        if (mHasGeoLocation) {
            this.setLocationName(item.getLocationName());
            this.setLocationCity(item.getLocationCity());
            this.setLocationRegion(item.getLocationRegion());
            this.setLocationCountry(item.getLocationCountry());
            this.setLongitude(item.getLongitude());
            this.setLatitude(item.getLatitude());
        }
    }

    /**
     * Constructor.
     *
     * @param longitude The longitude in degrees.
     * @param latitude  The latitude in degrees.
     */
    public Location(double longitude, double latitude) {
        // The location counts as geo-located even at 0,0.
        this.setLocation(longitude, latitude);
    }

    /**
     * Compute the approximate distance along the longitude between two locations that are near each
     * other.
     *
     * @param lon1 longitude of the first location.
     * @param lon2 longitude of the second location.
     * @param lat1 latitude of the first location.
     * @param lat2 latitude of the second location.
     * @return The distance in miles. Miles per longitude degree has a latitude dependent
     *         shrinkage.
     */
    static public double longitudeDistance(double lon1, double lon2, double lat1, double lat2) {
        // 69.171 miles per degree at the equator is scaled by the cosine of the mean latitude. One
        // degree at latitude 60 gives 69.171 × 0.5 ≈ 34.59 miles.
        double miles = (69.171 * (lon1 - lon2) * Math.cos(Math.toRadians((lat1 + lat2) / 2.0)));
        return (miles >= 0 ? miles : -miles);
    }

    /**
     * Compute the approximate distance along the latitude between two locations that are near each
     * other.
     *
     * @param lat1 latitude of the first location.
     * @param lat2 latitude of the second location.
     * @return The distance in miles.
     */
    static public double latitudeDistance(double lat1, double lat2) {
        // 68.686 miles per degree of latitude, so half a degree gives about 34.34 miles.
        double miles = (68.686 * (lat1 - lat2));
        return (miles >= 0 ? miles : -miles);
    }

    /**
     * Compute the approximate distance in miles between this location and another nearby location.
     *
     * @param location The second location to compute the distance to.
     */
    public double distanceTo(Location location) {

        // This is a flat-plane estimate that only holds for nearby points. Longitudes are
        // subtracted directly, so 179 and -179 are 358 degrees apart.
        double latDistance = Location.latitudeDistance(this.mLatitude, location.getLatitude());
        double longDistance = Location.longitudeDistance(
                this.mLongitude,
                location.getLongitude(),
                this.mLatitude,
                location.getLatitude());

        return (Math.sqrt((latDistance * latDistance) + (longDistance * longDistance)));
    }

    /**
     * Return true if real geo-location information is available.
     */
    public boolean hasGeoLocation() {
        return mHasGeoLocation;
    }

    /**
     * Get the location's longitude.
     *
     * @return Longitude in degrees.
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Set the location's longitude.
     *
     * @param longitude The longitude in degrees.
     */
    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    /**
     * Get the location's latitude.
     *
     * @return Latitude in degrees.
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Set the location's latitude.
     *
     * @param latitude The latitude in degrees.
     */
    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    /**
     * Set this location.
     *
     * @param longitude The longitude in degrees.
     * @param latitude  The latitude in degrees.
     */
    public void setLocation(double longitude, double latitude) {
        mHasGeoLocation = true;
        this.setLongitude(longitude);
        this.setLatitude(latitude);
    }




    /**
     * Get the location name such as "Cape Cod National Seashore" which might actually be a park
     * composed of dozens of square miles.
     *
     * @return The name.
     */

    public String getLocationName() {
        return mLocationName;
    }

    public void setLocationName(String locationName) {
        mLocationName = locationName;
    }

    public String getLocationCity() {
        return mLocationCity;
    }

    public void setLocationCity(String locationCity) {
        mLocationCity = locationCity;
    }




    /**
     * Return true if this location is equal to or near to the given location's lat-long.
     *
     * @param otherLocation The location to compare this location to for nearness.
     * @param radius        The radius distance, specified in miles.
     */
    public boolean isNear(Location otherLocation, double radius) {
        // Returns false when the other location is null or when either side lacks geolocation.
        if (otherLocation == null || !otherLocation.hasGeoLocation() || !this.hasGeoLocation()) {
            return false;
        }
        else {
            return this.isWithinRadius(otherLocation.getLongitude(), otherLocation.getLatitude(), radius);
        }
    }

    /**
     * Return true if this location is equal or near the given lat-long.
     *
     * @param longitude The longitude of point to compare to.
     * @param latitude  The latitude of point to compare to.
     * @param radius    The radius distance, specified in miles.
     *
     * @return true if point specified in with long,lat is within radius
     */
    public boolean isWithinRadius(double longitude, double latitude, double radius) {
        // Check the latitude distance first, then the longitude distance, and finally the
        // straight-line distance for points inside the bounding square.
        double latitudeDistance = Location.latitudeDistance(latitude, this.mLatitude);
        boolean isWithinRadius = true;

        if (latitudeDistance <= radius) {
            double longitudeDistance = Location
                    .longitudeDistance(longitude, this.mLongitude, latitude, this.mLatitude);

            if (longitudeDistance <= radius) {
                // If we are within the radius for both lat and lon then it gets complicated by the case where
                // your point might be in the triangle not near enough.
                double distance = (longitudeDistance * longitudeDistance)
                        + (latitudeDistance * latitudeDistance);

                // Squared distances are compared to avoid a square root. Offsets of 3 and 4 miles
                // give 25, which is within a radius of 5.
                isWithinRadius = (distance <= (radius * radius));
            }
            else {
                isWithinRadius = false;
            }
        }
        else {
            // Outside the latitude radius only an identical point counts as within.
            isWithinRadius = (latitudeDistance == 0)
                    && ((longitude - this.mLongitude) == 0);
        }

        return isWithinRadius;
    }

    /**
     * Return the region (state currently) component of this location.
     *
     * @return The location region.
     */
    public String getLocationRegion() {
        return mLocationRegion;
    }

    /**
     * Set the region (state) component of this location.
     *
     * @param locationRegion The location region.
     */
    public void setLocationRegion(String locationRegion) {
        mLocationRegion = locationRegion;
    }

    /**
     * Return the country component of this location.
     *
     * @return The location country.
     */
    public String getLocationCountry() {
        return mLocationCountry;
    }

    /**
     * Set the country component of this location.
     *
     * @param locationCountry The location country.
     */
    public void setLocationCountry(String locationCountry) {
        mLocationCountry = locationCountry;
    }

    /**
     * Overrides the objet's parent class toString method.
     */
    @Override
    public String toString() {
        String description = null;

        if (this.hasGeoLocation()) {
            StringBuilder s = new StringBuilder();

            if (mLocationName != null) {
                s.append("Location name: ");
                s.append(mLocationName);
            }

            if (mLocationCity != null) {
                s.append(" Location city: ");
                s.append(mLocationCity);
            }

            if (mLocationRegion != null) {
                s.append(" Location region: ");
                s.append(mLocationRegion);
            }

            if (mLocationCountry != null) {
                s.append(" Location country: ");
                s.append(mLocationCountry);
            }

            s.append(" Lat/Long: ");
            s.append(mLatitude);
            s.append(",");
            s.append(mLongitude);

            description = s.toString();
        }
        else {
            // Without geolocation, the name comes only from an explicit setLocationName() call.
            String note = this.getLocationName();

            if (note != null) {
                StringBuilder s = new StringBuilder();

                s.append("Edited location name: ");
                s.append(note);

                description = s.toString();
            }
            else {
                description = "Has no Geo location";
            }
        }

        return description;
    }
}
