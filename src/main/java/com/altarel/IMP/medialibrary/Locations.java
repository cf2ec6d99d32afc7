package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * An ADT class for Locations.
 */
public class Locations {

    /**
     * Only geo-located entries are kept here, so size() excludes name-only items.
     */
    private List<Location> locations = new ArrayList<Location>();
    /** True if any of the media items have a real location */
    boolean hasLocation = false;
    /** Average of the media item longitudes */
    private double centerLongitude = 0.0;
    /** Average of the media item latitudes */
    private double centerLatitude = 0.0;
    /** Most recent longitude */
    private double lastLongitude = 0.0;
    /** Most recent latitude */
    private double lastLatitude = 0.0;

    /** The distinct location names found in any of the media items. */
    private DistinctPair names = new DistinctPair();
    /** The distinct city names found in any of the media items. */
    private DistinctPair cities = new DistinctPair();
    /** The distinct region names found in any of the media items. */
    private DistinctPair regions = new DistinctPair();
    /** The distinct country names found in any of the media items. */
    private DistinctPair countries = new DistinctPair();

    /**
     * A utility class to handle pairs of distinct string objects.
     */
    public class DistinctPair {

        private String first = null;
        private String second = null;

        public DistinctPair() {

        }

        /**
         * pair member access.
         *
         * @return The string specified in the pair tag 'first'.
         */

        public String getFirst() {
            return first;
        }

        /**
         * pair member access.
         *
         * @return The string specified in the pair tag 'second'.
         */

        public String getSecond() {
            return second;
        }

        /**
         * Adds a non-null string to the distinct pair. The first string added is kept as 'first';
         * any later string that differs from both current values replaces 'second'.
         *
         * @param string A new string object we don't already have to add to the pair.
         */
        private void add(String string) {
            // Nulls are ignored. Adding A, A, B, C leaves first = A and second = C, and a later A
            // leaves them unchanged.
            if (string != null) {
                if (this.first == null) {
                    this.first = string;
                }
                else if (this.second == null) {
                    this.second = this.first.equals(string) ? null : string;
                }
                else if (!this.second.equals(string)) {
                    this.second = !this.first.equals(string) ? string : this.second;
                }
            }
        }
    }

    /**
     * The number of media items with lat/lon.
     *
     * @return The size of the locations list. This should be the same as the number of media items
     * when hasLocations returns true.
     */
    public int size() {
        return this.locations.size();
    }

    /**
     * Adds a new location from the given MediaItem.
     */

    public void addItem(MediaItem item) {

        // For a virtual item, the geo check uses its first contained item, but a non-geo name is
        // read from the item itself.
        Location location = new Location(item);

        if (!location.hasGeoLocation()) {
            // A name-only item affects only the names pair, not the center, the size or
            // hasLocations().
            String nonGeo = item.getLocationName();
            this.names.add(nonGeo);
        }
        else {
            this.addLocation(location);
        }
    }

    public void addLocation(Location location) {

        if (location.hasGeoLocation()) {
            // The entry must be added before the center is updated, because updateCenter() divides
            // by size() including this entry.
            this.locations.add(location);

            // Construct the names collection. Location names are things like "Cape Cod national sea
            // shore".
            this.names.add(location.getLocationName());

            // Construct the cities collection.
            this.cities.add(location.getLocationCity());

            // Construct the regions collection.
            this.regions.add(location.getLocationRegion());

            // Construct the countries collection.
            this.countries.add(location.getLocationCountry());

            // Compute the average location.
            this.updateCenter(location.getLongitude(), location.getLatitude());

            this.hasLocation = true;
        }
    }

    /**
     * Return true if any of the media items have a real location.
     *
     * @return True if at least one item in the location collection.
     */
    boolean hasLocations() {
        return this.hasLocation;
    }

    /**
     * Return the distance in miles to a given other location from the collection's center.
     *
     * @param location The location.
     * @return The distance in miles.
     */
    public double distanceFromCenter(Location location) {
        // With no entries the center is 0,0, so the distance is measured from there.
        return location.distanceTo(new Location(this.centerLongitude, this.centerLatitude));
    }

    /**
     * Return a location in this collection that is near another given location.
     *
     * @param location The other location.
     * @param radius   The radius distance, specified in miles.
     * @return The nearby location, null otherwise.
     */
    public Location findNearby(Location location, double radius) {
        // Returns the first entry in insertion order that is within the radius and has a name.
        // Unnamed nearby entries are skipped.
        if (location.hasGeoLocation() && this.hasLocations()) {
            for (Location currentLocation : this.locations) {
                if (location.isNear(currentLocation, radius)
                        && (currentLocation.getLocationName() != null)) {
                    return currentLocation;
                }
            }
        }

        return null;
    }

    /**
     * Return a boolean indicating whether the location name of this collection matches a given
     * location name.
     *
     * @param name The given location name.
     * @return True if a matching name is found. False otherwise.
     */
    public boolean hasLocationName(String name) {
        if (name != null) {
            // Once two distinct names exist, only the second one matches. After names A then B,
            // "A" is false and "B" is true.
            if (this.names.getSecond() != null && this.names.getSecond().equals(name)) {
                return true;
            }

            if ((this.names.getSecond() == null) && (this.names.getFirst() != null)
                    && this.names.getFirst().equals(name)) {
                return true;
            }
        }

        return false;
    }

    // ===============================================================================

    /**
     * Return true if this collection has a location name.
     *
     * @return True when at least one media item with a user defined geo location name was found.
     */
    public boolean hasName() {
        // This is also true for names from items without coordinates, since addItem() records
        // those too.
        return (this.names.getFirst() != null);
    }

    // ===============================================================================

    /**
     * Return true if the given media item matches this collection's location name or lies within
     * the radius of the most recently added location.
     *
     * @param item   The MediaItem to use as input.
     * @param radius The radius distance, specified in miles.
     * @return True if the two locations are near each other.
     */
    public boolean isNearby(MediaItem item, double radius) {
        // The name is checked first. Otherwise the item is compared with the most recently added
        // location, not with the center.
        boolean isNearby = this.hasLocationName(item.getLocationName());

        if (!isNearby) {
            Location location = new Location(item);

            // Until a geo-located entry exists, the last position is 0,0, so it must not be used.
            if (location.hasGeoLocation() && this.hasLocations()) {
                isNearby = location.isWithinRadius(this.lastLongitude, this.lastLatitude, radius);
            }
            else {
                isNearby = false;
            }
        }

        return isNearby;
    }

    /**
     * Return the distinct location names of the collection.
     *
     * @return The pair of location names.
     */
    public DistinctPair getNames() {
        // These getters return the live pairs, so later additions show through.
        return names;
    }

    /**
     * Return the distinct city names of the collection.
     *
     * @return The pair of city names.
     */
    public DistinctPair getCities() {
        return cities;
    }

    /**
     * Return the distinct region names of the collection.
     *
     * @return The pair of region names.
     */
    public DistinctPair getRegions() {
        return regions;
    }

    /**
     * Return the distinct country names of the collection.
     *
     * @return The pair of country names.
     */
    public DistinctPair getCountries() {
        return countries;
    }

    /**
     * Return  a region for a given country in a collection.
     *
     * @param country The country.
     * @param first   true to scan from the first item, false otherwise.
     * @return A string for the region, or null if not found.
     */
    public String findRegion(String country, boolean first) {
        String region = null;

        // Find any non-null region for the given country, scanning from either end of the
        // collection.

        if (country != null) {
            if (first) {
                // Matches with a null region are passed over, and scanning continues until a
                // non-null region turns up.
                for (Location location : this.locations) {
                    String candidate = location.getLocationCountry();

                    if ((candidate != null) && candidate.equals(country)) {
                        region = location.getLocationRegion();

                        if (region != null) {
                            break;
                        }
                    }
                }
            }
            else {
                // The iterator starts past the last entry so that previous() walks back from the
                // newest location.
                ListIterator<Location> it = this.locations.listIterator(this.locations.size());

                while (it.hasPrevious()) {
                    Location location = it.previous();
                    String candidate = location.getLocationCountry();

                    if ((candidate != null) && candidate.equals(country)) {
                        region = location.getLocationRegion();

                        if (region != null) {
                            break;
                        }
                    }
                }
            }
        }

        return region;
    }

    /**
     * This method updates the location center by averaging against the center every time a new
     * value is added to the list.
     *
     * @param longitude The longitude of the location just added to the list.
     * @param latitude  The latitude of the location just added to the list.
     */
    private void updateCenter(double longitude, double latitude) {
        // This keeps a running mean. Adding longitudes 10 and then 20 gives 10, then 10 × 0.5 + 20
        // / 2 = 15. A size of 0 leaves the center unchanged.
        double listSize = this.size();

        if (listSize != 0) {
            // Update the center as the average
            double ratio = (listSize - 1.0) / listSize;
            this.centerLongitude = (this.centerLongitude * ratio)
                    + (longitude / listSize);
            this.centerLatitude = (this.centerLatitude * ratio)
                    + (latitude / listSize);
        }

        // Update the most recent location
        this.lastLongitude = longitude;
        // The last position is what isNearby() compares against.
        this.lastLatitude = latitude;
    }
}
