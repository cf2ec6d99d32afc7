/*
 * Groups geotagged locations into one cell by tracking the bounding box of every point added,
 * along with a visit count and a population count. addLocation widens the box and raises the
 * population, isNear tests whether adding a candidate would keep the box within 45 miles on each
 * axis, and getCenter returns the box midpoint. Min and max exist only after the first geotagged
 * location is added, so isNear, getCenter and toString need that to happen first.
 */
package com.altarel.realtimes;

import java.io.Serializable;
import java.util.ArrayList;

class LocationCell implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private ArrayList<Location> mLocations;
	private Location mMax;
	private Location mMin;
	private int mVisitCount;
	private int mPopulationCount;
	
	
	/**
	 * Visits start at 1 and population at 0. Only addLocation raises the population, so the
	 * Location constructor gives a population of 1 for a geotagged point.
	 */
	public LocationCell() {
		// new cells have zero population 
		// when a new media item with location is added to the cell, the population increases
		// because it represents the total population of the cell
		setVisitCount(1);
		setPopulationCount(0);
	}
	public LocationCell(Location location) {
		this();
		addLocation(location);
	}

	// The min and max locations are included 
	/*package protected*/ void addLocation(Location cellLocation) {
		// Null locations and locations without a geolocation are ignored: they change neither the
		// bounds, the list nor the population.
		if (cellLocation != null && cellLocation.hasGeoLocation()) {
			Location max = getMax();
			Location min = getMin();
			if (max == null || min == null) {
				double latitude = cellLocation.getLatitude();
				double longitude = cellLocation.getLongitude();
				// Min and max are fresh copies, so later updateCoordinates calls widen the bounds
				// without altering the caller's Location, which is kept in mLocations.
				min = new Location(longitude, latitude); 
				max = new Location(longitude, latitude); 
				setMin(min);
				setMax(max);
			} else {
				double latitude = cellLocation.getLatitude();
				double longitude = cellLocation.getLongitude();
				double maxLat = max.getLatitude();
				double maxLong = max.getLongitude();
				double minLat = min.getLatitude();
				double minLong = min.getLongitude();
				
				// Each axis widens independently, so min and max can combine coordinates from
				// different points; e.g. (lon 2, lat 5) and (lon 4, lat 3) give min (2, 3) and max
				// (4, 5).
				if (minLong > longitude) {
					minLong = longitude;
				}
				
				if (maxLong < longitude) {
					maxLong = longitude;
				}
				
				if (minLat > latitude) {
					minLat = latitude;
				}
				
				if (maxLat < latitude) {
					maxLat = latitude;
				}
			
				
				min.updateCoordinates(minLong, minLat);
				max.updateCoordinates(maxLong, maxLat);
				
			}
			if (mLocations == null) {
				mLocations = new ArrayList<Location>();
			}
			mLocations.add(cellLocation);
			setPopulationCount(getPopulationCount() + 1);
		}
	}
	
	// epsilon is taken to be 45 miles
	boolean isNear(Location l) {
		final double epsilon = 45; // miles
		// Builds the box that adding l would produce, then checks each of its spans against
		// epsilon.
		double maxlong = getMax().getLongitude() > l.getLongitude() ? getMax().getLongitude() : l.getLongitude();
		double maxlat = getMax().getLatitude() > l.getLatitude() ? getMax().getLatitude(): l.getLatitude();
		double minlong = getMin().getLongitude() < l.getLongitude() ? getMin().getLongitude(): l.getLongitude();
		double minlat = getMin().getLatitude() < l.getLatitude() ? getMin().getLatitude(): l.getLatitude();
		// E.g. box latitudes 10.0 to 10.3 with l at 10.8 give a span of 0.8 × 68.686 ≈ 54.9 miles,
		// which exceeds 45, so the method returns false before checking longitude.
		double latdist = Location.latitudeDistance(maxlat, minlat);
		if (!(latdist <= epsilon)) {
			return false;
		}
		
		// The longitude span is scaled by the cosine of the mean of maxlat and minlat, so the same
		// degree span counts as fewer miles farther from the equator.
		double longdist = Location.longitudeDistance(maxlong, minlong, maxlat, minlat);
		return (longdist <= epsilon);
	}
	
	/**
	 * Returns this so the call can be chained.
	 */
	LocationCell recordVisit() {
		setVisitCount(getVisitCount() + 1);
		return this;
	}
	
	////// Getters and setters
	
	public Location getCenter() {
		// Returns a new Location on each call, so changing it does not move the cell's bounds.
		double longitude = (getMax().getLongitude() + getMin().getLongitude())/2; 
		double latitude = (getMax().getLatitude() + getMin().getLatitude())/2; 
		return new Location(longitude, latitude);
	}
	
	/**
	 * Number of visits recorded for this cell.
	 */
	public int getVisitCount() {
		return mVisitCount;
	}

	public void setVisitCount(int visitCount) {
		this.mVisitCount = visitCount;
	}
	
	/**
	 * Number of locations added to this cell.
	 */
	public int getPopulationCount() {
		return mPopulationCount;
	}

	public void setPopulationCount(int populationCount) {
		this.mPopulationCount = populationCount;
	}

	public Location getMax() {
		return mMax;
	}

	public void setMax(Location max) {
		this.mMax = max;
	}

	public Location getMin() {
		return mMin;
	}

	public void setMin(Location min) {
		this.mMin = min;
	}
	
	/**
	 * Null until the first geotagged location is added; returns the live list rather than a copy.
	 */
	public ArrayList<Location> getLocations() {
		return mLocations;
	}
	
	@Override
	public String toString() {
		return "VisitCount :" +mVisitCount +" PopulationCount :" +mPopulationCount +" Max Lat, Long: " +mMax.getLatitude() +" , " +mMax.getLongitude()+ " Min Lat, Long : " +mMin.getLatitude() +" , " +mMin.getLongitude();
	}
}
