/*
 * Collects the geolocated locations of a story's media items and keeps summary data about them: a
 * running mean of their coordinates, the coordinates of the latest one, and the first and latest
 * distinct place, city, region and country names. addItem and addLocation update every one of
 * these structures together, so the list, the name trackers and the center always describe the
 * same set of locations. Callers then ask whether an item fits (by place name, or by radius around
 * the latest location), how far a location lies from the center, or which region goes with a
 * country.
 */
package com.altarel.realtimes;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

class LocationTracker {
    /**
     * Holds only locations that report a geolocation, in the order they were added; lastLocation
     * and regionForCountry rely on that order.
     */
    private List<Location> locations = new ArrayList<Location>();

    /**
     * Set by the first geolocated location and never cleared afterwards.
     */
    boolean anyLocationAdded = false;
    private double centerLongitude = 0;
    private double centerLatitude = 0;
    /**
     * Coordinates of the most recently added location; isWithinRadius measures from here, not from
     * the center.
     */
    private double lastLongitude = 0;
    private double lastLatitude = 0;
    private PlaceNames placeNames = new PlaceNames();
    private PlaceNames cities = new PlaceNames();
    private PlaceNames regions = new PlaceNames();
    private PlaceNames countries = new PlaceNames();

    public LocationTracker() {
    }

    public int getLocationCount() {
        return locations.size();
    }

    public void addItem(final MediaItem item) {
        final Location itemLocation = item.getLocation();
        if (itemLocation != null) {
            addLocation(itemLocation);
        }
    }

    public void addLocation(Location newLocation) {
        // A location without a geolocation is ignored entirely, names included.
        if (newLocation.hasGeoLocation()) {
            locations.add(newLocation);
            placeNames.addName(newLocation.getPlacename());
            cities.addName(newLocation.getCity());
            regions.addName(newLocation.getRegion());
            countries.addName(newLocation.getCountry());
            // Must come after the add above, because updateCenter divides by the new count.
            updateCenter(newLocation.getLongitude(), newLocation.getLatitude());
            anyLocationAdded = true;
        }
    }

    boolean hasLocations() {
        return anyLocationAdded;
    }

    /**
     * The running-mean center of the added locations; null before any location is added.
     */
    Location getCenterLocation() {
        return hasLocations() ? new Location(centerLongitude, centerLatitude) : null;
    }

    /**
     * Before any location is added the center is still (0, 0), so the result is the distance to
     * that point.
     */
    double distanceToCenter(Location location) {
        Location center = new Location(centerLongitude, centerLatitude);
        return location.distanceTo(center);
    }

    /**
     * Compares against the latest name that differs from the first one, falling back to the first
     * name when only one distinct name was seen. With names A then B, "B" matches and "A" does
     * not; a null name never matches.
     */
    public boolean matchesPlaceName(String placeName) {
        if (placeName != null) {
            if ((placeNames.getSecondary() != null && placeNames.getSecondary().equals(placeName)) ||
                (placeNames.getSecondary() == null && placeNames.getPrimary() != null && placeNames.getPrimary().equals(placeName))) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPlaceName() {
        return placeNames.getPrimary() != null;
    }

    /**
     * A place-name match is tried first; failing that, the item's coordinates are tested against
     * the last added location, and only when both sides have geolocations.
     */
    public boolean isWithinRadius(MediaItem item, double radius) {
        boolean matches = false;
        final Location itemLocation = item.getLocation();

        final String itemPlaceName = (itemLocation != null) ? itemLocation.getPlacename() : null;
        matches = matchesPlaceName(itemPlaceName);

        if (!matches) {
            if (itemLocation != null && itemLocation.hasGeoLocation() && hasLocations()) {
                matches = itemLocation.inRadius(lastLongitude, lastLatitude, radius);
            }
        }
        return matches;
    }

    public Location lastLocation() {
        return getLocationCount() > 0 ? locations.get(getLocationCount() - 1) : null;
    }

    /**
     * These getters return the live trackers, which keep changing as more locations are added.
     */
    public PlaceNames getPlaceNames() {
        return placeNames;
    }

    public PlaceNames getCities() {
        return cities;
    }

    public PlaceNames getRegions() {
        return regions;
    }

    public PlaceNames getCountries() {
        return countries;
    }

    /**
     * With reverse false the scan runs from newest to oldest, with reverse true from oldest to
     * newest. The first location in that country with a non-null region supplies the result; if
     * none has one, null is returned.
     */
    public String regionForCountry(final String countryName, boolean reverse) {
        String region = null;
        if (countryName != null) {
            if (!reverse) {
                final ListIterator<Location> iterator = locations.listIterator(locations.size());
                while (iterator.hasPrevious()) {
                    final Location itemLocation = iterator.previous();
                    final String itemCountry = itemLocation.getCountry();
                    if (itemCountry != null && itemCountry.equals(countryName)) {
                        region = itemLocation.getRegion();
                        if (region != null) {
                            break;
                        }
                    }
                }
            } else {
                for (final Location itemLocation : locations) {
                    final String itemCountry = itemLocation.getCountry();
                    if (itemCountry != null && itemCountry.equals(countryName)) {
                        region = itemLocation.getRegion();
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
     * Keeps an incremental mean without storing a sum: with count n, the new center is old*(n-1)/n
     * + value/n. Adding longitudes 10 then 20 gives 0*0 + 10/1 = 10, then 10*1/2 + 20/2 = 15.
     */
    private void updateCenter(double longitude, double latitude) {
        double locationCountFloat = getLocationCount();
        // Guards the division; addLocation always adds before calling, so the count is at least
        // one here.
        if (locationCountFloat != 0) {
            centerLongitude = centerLongitude * ((locationCountFloat - 1) / locationCountFloat) + longitude / locationCountFloat;
            centerLatitude = centerLatitude * ((locationCountFloat - 1) / locationCountFloat) + latitude / locationCountFloat;
        }
        lastLongitude = longitude;
        lastLatitude = latitude;
    }

    /**
     * Tracks the first non-null name seen (primary) and the most recent name that differs from it
     * (secondary).
     */
    class PlaceNames {
        private String primary = null;
        private String secondary = null;

        String getPrimary() {
            return primary;
        }

        public String getSecondary() {
            return secondary;
        }

        /**
         * Null names are skipped, and a name equal to either current value changes nothing. For A,
         * B, A, C the primary stays A, and the secondary becomes B after the second name and C
         * after the fourth.
         */
        private void addName(final String placeName) {
            if (placeName != null) {
                if (primary == null) {
                    primary = placeName;
                } else if (secondary == null) {
                    if (!primary.equals(placeName)) {
                        secondary = placeName;
                    }
                } else if (!secondary.equals(placeName) && !primary.equals(placeName)) {
                    secondary = placeName;
                }
            }
        }
    }
}
