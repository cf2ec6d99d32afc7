package com.altarel.realtimes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps location cells sorted by increasing minimum latitude and selects cells
 * by their visit and population counts.
 */
class LocationCellMap implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private List<LocationCell> locationCells = new ArrayList<LocationCell>();
	
	
    public LocationCellMap() {
    }
	
	// Maintain increasing order of getMin.getLatitude();
	// @cell assumed not null and added once
	void insertSorted(LocationCell cell) {
		// The cell goes after every cell with an equal minimum latitude, so ties keep their
		// insertion order.
		double lat = cell.getMin().getLatitude();
		Iterator<LocationCell> iterator = locationCells.iterator();
		int index = 0;
		while (iterator.hasNext()) {
			double cLat = iterator.next().getMin().getLatitude();
			if (cLat > lat) {
				break;
			}
			index++;
		}
		locationCells.add(index, cell);
	}
	
	/**
	 * Returns the first cell in list order that is near location, or null.
	 */
	LocationCell findCell(Location location) {
		// assumption: list is sorted by increasing minimum latitude
		for (LocationCell cell : locationCells) {
			double cLat = cell.getMax().getLatitude();
			
			// skip cells lying too far south of the location
			if (cLat + 0.6551553446117112 >= location.getLatitude()) {
				if (cell.isNear(location)) {
					return cell;
				}
				// later cells start even further north, so none of them can be near
				double limit = location.getLatitude() + 0.9827330169175668;
				if (cell.getMin().getLatitude() > limit) {
					return null;
				}
			}
		}
		return null;
	}
	
	LocationCellMap filterMaxVisits() {
		LocationCellMap filteredLocationCellMap = new LocationCellMap();
		// On an empty map the result is an empty map.
		int maxVisits = 0;
		for (LocationCell cell : locationCells) {
			if (maxVisits < cell.getVisitCount()) {
				maxVisits = cell.getVisitCount();
			}
		}
		for (LocationCell cell : locationCells) {
			if (cell.getVisitCount() == maxVisits) {
				filteredLocationCellMap.insertSorted(cell);
			}
		}
		return filteredLocationCellMap;
	}
	
	LocationCellMap filterMaxPopulation() {
		int maxPopulation = 0;
		for (LocationCell cell : locationCells) {
			if (maxPopulation < cell.getPopulationCount()) {
				maxPopulation = cell.getPopulationCount();
			}
		}
		// Stays null when no cell reaches the maximum, as on an empty map, so callers must allow
		// for a null result.
		LocationCellMap filteredLocationCellMap = null;
		for (LocationCell cell : locationCells) {
			if (cell.getPopulationCount() == maxPopulation) {
				if (filteredLocationCellMap == null) {
					filteredLocationCellMap = new LocationCellMap();
				}
				filteredLocationCellMap.insertSorted(cell);
			}
		}
		return filteredLocationCellMap;
	}
	
	LocationCell getFirstCell() {
		// Throws IndexOutOfBoundsException on an empty map.
		return locationCells.get(0);
	}
	
	public int getTotalPopulation() {
		int population = 0;
		for (LocationCell cell : locationCells) {
			population += cell.getPopulationCount();
		}
		return population;
		
	}

	/**
	 * Keeps the most visited cells first, then the most populated among them. Remaining ties go to
	 * the smallest minimum latitude. Needs at least one cell; otherwise filterMaxPopulation
	 * returns null and this throws NullPointerException.
	 */
	public LocationCell getTopCell() {
		// get top cell
		return (filterMaxVisits().filterMaxPopulation().getFirstCell());
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		int i  = 0;
		for (LocationCell cell : locationCells) {
			sb.append("Location cell: " + i + " ");
			sb.append(cell.toString());
			sb.append("\n");
			i++;
		}
		return sb.toString();
	}
}
