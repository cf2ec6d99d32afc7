package com.altarel.IMP.ui.viewcontroller.grouping;

import android.content.Context;

import com.altarel.IMP.medialibrary.Location;
import com.altarel.IMP.medialibrary.Locations;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.RealTimesSDK.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateLocationFormatter {

    public static double maxDistance = 2.5;
    
    /**
     * Built once at class load with the default locale and time zone; later changes are not seen.
     */
    private static final Calendar calendar = Calendar.getInstance();
    /**
     * This instance is shared, and SimpleDateFormat is not thread-safe, so format from a single
     * thread.
     */
    private static final SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

    /**
     * Two nulls count as the same day; one null counts as different.
     */
    public static boolean isSameDay(Date aDate1, Date aDate2) {
        if (aDate1 == aDate2) {
            return true;
        }
        if (aDate1 == null || aDate2 == null) {
            return false;
        }

        long d1 = aDate1.getTime();
        long d2 = aDate2.getTime();
        long diff = (d1 > d2) ? (d1 - d2) : (d2 - d1);

        // More than a day apart
        if (diff > (24 * 60 * 60 * 1000)) {
            return false;
        }

        // Shift into local time before cutting into 86,400,000 ms days. Example at UTC+1: 23:30
        // and 00:30 the next day land in different days although they are an hour apart.
        d1 += calendar.getTimeZone().getOffset(d1);
        d2 += calendar.getTimeZone().getOffset(d2);

        // Integer division truncates
        return !(d1 / (24 * 60 * 60 * 1000) != d2 / (24 * 60 * 60 * 1000));
    }

    /**
     * Builds a title from the group's locations; vacation groups get a vacation title
     * zoomed out to city, region or country as far as the locations allow.
     */
    public static String getLocationTitle(MediaItemGroup group, Location location, Context context) {

        // Non-vacation titles are "secondary - primary" or just primary. With no primary the
        // result is null, even if a secondary exists.
        String suggested = null; 

        // Vacation groups carry the trip flag.
        boolean isVacation = (group.getFlags() & MediaEntity.FLAGS_GROUP_TRIP) != 0;
        Locations groupLocations = group.getLocations();
        String primaryLocation = groupLocations.getNames().getFirst();
        String secondaryLocation = groupLocations.getNames().getSecond();
        
    	if (!isVacation) {
    		suggested = primaryLocation;
    		if (primaryLocation != null && secondaryLocation != null) {
    			suggested = secondaryLocation + " - " + primaryLocation;
    		} else if (primaryLocation == null) {
    			suggested = null;
    		}
    	} else {
    		String primaryCityRange = groupLocations.getCities().getFirst();
    		String secondaryCityRange = groupLocations.getCities().getSecond();
    		String primaryRegionRange = groupLocations.getRegions().getFirst();
    		String secondaryRegionRange = groupLocations.getRegions().getSecond();
    		String primaryCountryRange = groupLocations.getCountries().getFirst();
    		String secondaryCountryRange = groupLocations.getCountries().getSecond();
    		
    		String vacationTitle = null;

    		// Vacation titles climb from city to region to country. A region or country equal to
    		// the current one in location is skipped. location must be non-null once the region or
    		// country branch is reached.
    		if (secondaryLocation == null) { // Single location, could be zoomed too much
    			if (primaryLocation != null) {
    				vacationTitle = getVacationTitle(primaryLocation, context);
    			}
    		} else if (secondaryLocation != null) {
    			// Multiple locations, attempt to zoom out
    			if (primaryCityRange != null && secondaryCityRange == null && secondaryRegionRange == null) { // Both locations belong to single city; call it the "myCity Vacation"
    				vacationTitle = getVacationTitle(primaryCityRange, context);
    			} else if (primaryRegionRange != null && secondaryRegionRange == null) { // There is a single region; name it unless it is the current region
    				String myCurrentRegion = location.getLocationRegion();

    				// An unknown current region falls through to the city range, which needs a
    				// second city.
    				if (myCurrentRegion != null && ! myCurrentRegion.equals(primaryRegionRange)) {
    					vacationTitle = getVacationTitle(primaryRegionRange, context);

    				} else if (secondaryCityRange != null) { // Otherwise name the city range
    					vacationTitle = getVacationRangeTitle(secondaryCityRange, primaryCityRange, context);
    				}
    			} else if (primaryCountryRange != null && secondaryCountryRange == null) { // There are cities and states only in one country; call it "country Vacation"
    				String myCurrentCountry = location.getLocationCountry();

    				if (myCurrentCountry != null && ! myCurrentCountry.equals(primaryCountryRange)) {
    					vacationTitle = getVacationTitle(primaryCountryRange, context);

    				} else if (secondaryRegionRange != null) {  // There are several states in one country; name it "state - state"
    					vacationTitle = getVacationRangeTitle(secondaryRegionRange, primaryRegionRange, context);
    				}
    			} else if (secondaryCountryRange != null) { // There are several countries
    				String myCurrentCountry = location.getLocationCountry();

    				// A current country at either end of the range is replaced by its adjacent
    				// country from findRegion. Without one, the fallback below applies.
    				if (myCurrentCountry != null && myCurrentCountry.equals(secondaryCountryRange)) {
    					String myNextTrip = groupLocations.findRegion(myCurrentCountry, false);
    					if (myNextTrip != null) {
    						vacationTitle = getVacationRangeTitle(myNextTrip, primaryCountryRange, context);
    					}
    				} else if (myCurrentCountry != null && myCurrentCountry.equals(primaryCountryRange)) {
    					String myPrevTrip = groupLocations.findRegion(myCurrentCountry, true);
    					if (myPrevTrip != null) {
    						vacationTitle = getVacationRangeTitle(secondaryCountryRange, myPrevTrip, context);
    					}
    				} else {
    					// Country range
    					vacationTitle = getVacationRangeTitle(secondaryCountryRange, primaryCountryRange, context);
    				}
    			}
    		}

    		// No zoom level produced a title, so use the raw location range or the single
    		// location.
    		if (vacationTitle == null) {
    			// No more zooming out
    			if ((primaryLocation != null) && (secondaryLocation != null)) {
    				vacationTitle = getVacationRangeTitle(secondaryLocation, primaryLocation, context);
    			} else if (primaryLocation != null) {
    				vacationTitle = getVacationTitle(primaryLocation, context);
    			}
    		}
    		
    		suggested = vacationTitle;
    		
    	}
        
        return suggested;
    }
    
    public static String getDateRangeTitle(MediaItemGroup group, boolean isVacation, boolean enableShortTitle, Context context) {
        String dateStr = null;

        Date startDate = group.getStartDate(enableShortTitle);
        Date endDate = group.getEndDate(enableShortTitle);
        
        // dateStr stays null when either date is missing.
        if((startDate != null) && (endDate != null)) {
          
          // After this, startDate holds the later date and endDate the earlier, so the range below
          // reads earlier - later. Equal dates are swapped without effect.
          if(! endDate.before(startDate)) {
            Date tempAux = endDate;
            endDate = startDate;
            startDate = tempAux;
          }
          
          Calendar endDateCalendar = Calendar.getInstance();
          Calendar startDateCalendar = Calendar.getInstance();
          
          endDateCalendar.setTime(endDate);
          startDateCalendar.setTime(startDate);
          
          // Same calendar day in the default zone including daylight saving, as in isSameDay.
          boolean sameDay = (endDateCalendar.get(Calendar.YEAR) == startDateCalendar.get(Calendar.YEAR)) && (endDateCalendar.get(Calendar.DAY_OF_YEAR) == startDateCalendar.get(Calendar.DAY_OF_YEAR));
          
          if(sameDay) {
              // Same day
              dateStr = dateFormat.format(startDate);
          } else { 
              // Date range
              dateStr = dateFormat.format(endDate) + " - " + dateFormat.format(startDate); 
          }
        }
        
        // The vacation date resource receives dateStr only when it is set.
        if (isVacation && dateStr != null) {
            dateStr = getVacationDateTitle(dateStr, context);
        }
        
        return dateStr;
    }
    
    private static String getVacationTitle(String aLocation, Context context) {

        String vacationStr = null;

        if (aLocation != null) {
            vacationStr = context.getResources().getString(R.string.mi_vacation_title, aLocation);
        }
        return vacationStr;
    }
    
    private static String getVacationRangeTitle(String aLocation1, String aLocation2, Context context) {

        String vacationRangeStr = null;

        // Null unless both locations are present; aLocation1 fills the first placeholder.
        if ((aLocation1 != null) & (aLocation2 != null)) {
            vacationRangeStr = context.getResources().getString(R.string.mi_vacation_title_range, aLocation1, aLocation2);
        }
        return vacationRangeStr;
    }
    
    private static String getVacationDateTitle(String aDateStr, Context context) {
        return formatWithResource(aDateStr, R.string.mi_vacation_date_title, context);
    }

    /**
     * The resource text is the pattern, and aDateStr fills its first placeholder.
     */
    private static String formatWithResource(String aDateStr, int idResource, Context context) {
        return String.format(context.getResources().getString(idResource), aDateStr );
    }
}
