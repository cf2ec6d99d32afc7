/*
 * Filters and ranks photos: a copy is sorted by creation date, neighbouring near-duplicates are
 * dropped, then blurry and non-personal items are moved out, and the kept, blurry and non-personal
 * lists are each sorted by score. The removal steps edit the list passed to them and return what
 * they took out, and LimitedPhotoCurator reuses them together with the date comparator.
 */
package com.altarel.realtimes.curation.selection;

import android.util.Log;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class PhotoCurator implements Curation {
    /**
     * Sorts best first, with items lacking curation info placed after all others; the rank is
     * score plus face score plus a bonus of 1 when the face score exceeds 0.5, so score 0.2 with
     * faces 0.6 ranks as 1.8.
     */
    public static final Comparator<MediaItem> scoreComparator = new Comparator<MediaItem>() {
        public int compare(MediaItem m1, MediaItem m2) {
            CurationInfo i1 = m1.getCurationInfo();
            CurationInfo i2 = m2.getCurationInfo();
            if(i1 == null)
                return i2 == null ? 0 : 1;
            if(i2 == null)
                return -1;
            if(m1 == m2)
                return 0;

            return -Double.compare(scoreOf(i1) , scoreOf(i2));
        }

        private double scoreOf(CurationInfo i1) {
            double score =  i1.getScore();
            double faceScore = i1.getFacesScore();
            double additionalFaceScore = faceScore > 0.5 ? 1 : 0;
            return score + faceScore + additionalFaceScore;
        }
    };

    /**
     * Ascending by creation date; removeDuplicates depends on this order because it only compares
     * neighbours.
     */
    Comparator<MediaItem> dateComparator = new Comparator<MediaItem>() {
        public int compare(MediaItem o1, MediaItem o2) {
            return o1.getCreationDate().compareTo(o2.getCreationDate());
        }
    };
        
    
    public CurationResult curate(List<MediaItem> items) {

        // Sort and prune items
    	List<MediaItem> workingItems = new ArrayList<MediaItem>(items);

    	// Sorting a copy leaves the caller's list unchanged, and the date order must be in place
    	// before duplicate removal.
    	Collections.sort(workingItems,dateComparator);
    	Log.d("RP-PhotoCuration","Sorted by date!!!!");

        Log.d("RP-PhotoCuration","Initial number of items: " + workingItems.size());

		// Duplicates go first, so a duplicate lands only in the duplicate list even if it is also
		// blurry or non-personal.
		List<MediaItem> duplicateItems = removeDuplicates(workingItems);
		Log.d("RP-PhotoCuration","Removed duplicates!!!!");
	    Log.d("RP-PhotoCuration","Number of items without duplicates: " + workingItems.size());

		List<MediaItem> blurryItems = removeBlurry(workingItems);
		Log.d("RP-PhotoCuration","Removed blurry!!!!");
	    Log.d("RP-PhotoCuration","Number of items without blurry: " + workingItems.size());

		List<MediaItem> nonPersonalItems = removeNonPersonal(workingItems);
		Log.d("RP-PhotoCuration","Removed non-personal!!!!");
	    Log.d("RP-PhotoCuration","Final number of items: " + workingItems.size());

    		// sort items by scores
        Collections.sort(workingItems, scoreComparator);
        Collections.sort(blurryItems, scoreComparator);
        Collections.sort(nonPersonalItems, scoreComparator);


    	return new CurationResult(workingItems, blurryItems, duplicateItems, nonPersonalItems);
    }
       
    protected List<MediaItem> removeBlurry(List<MediaItem> items) {
		List<MediaItem> blurryItems = new ArrayList<MediaItem>();
    	// Items without curation info stay in the list; removal goes through the iterator so the
    	// loop stays valid.
    	for (Iterator<MediaItem> iter = items.iterator(); iter.hasNext();) {
    		MediaItem i = iter.next();
    		CurationInfo info = i.getCurationInfo();
            Log.d("RP-VideoCuration", "Item has curationInfo " + info);
    		if (info != null){
                Log.d("RP-VideoCuration", "Sharpness for " + i.getAssetUri() + " is: "+info.getSharpness());
                if(isBlurry(info)) {
					blurryItems.add(i);
					iter.remove();
				}
    		}
    	}
		return blurryItems;
    }

	protected List<MediaItem> removeNonPersonal(List<MediaItem> items){
		List<MediaItem> nonPersonalItems = new ArrayList<MediaItem>();
		for (Iterator<MediaItem> iter = items.iterator(); iter.hasNext();) {
			MediaItem i = iter.next();
			CurationInfo info = i.getCurationInfo();
			Log.d("RP-VideoCuration", "Item has curationInfo " + info);
			if (info != null){
				Log.d("RP-VideoCuration", "Sharpness for " + i.getAssetUri() + " is: "+info.getSharpness());
				if(info.isNonPersonal()){
					nonPersonalItems.add(i);
					iter.remove();
				}
			}
		}
		return nonPersonalItems;
	}
    
    protected boolean isBlurry(CurationInfo info) {
        // Versions ending in "c" use the stricter cut-off -0.7, all others -0.383; a lower
        // sharpness counts as blurrier.
        return info.getVersion().endsWith("c") ? 
                (info.getSharpness() < -0.7f) : 
                (info.getSharpness() < -0.383f);
    }
    
    protected List<MediaItem> removeDuplicates(List<MediaItem> items) {
		List<MediaItem> duplicateItems = new ArrayList<MediaItem>();

    	// p1 is the most recent kept item, so a run of similar photos is always compared with its
    	// current winner.
    	MediaItem p1=null;
    	ListIterator<MediaItem> iter = items.listIterator();
    	// An empty list yields an empty duplicate list.
    	if(!iter.hasNext())
    		return new ArrayList<MediaItem>();
    	p1=iter.next();
    	
    	while(iter.hasNext()) {
    		MediaItem p2=iter.next();
    		long timeDiff = Math.abs(p1.getCreationDate().getTime()-p2.getCreationDate().getTime());
    		// Both items must be analysed, and the time gap between them is passed to the
    		// similarity test.
    		if(p2.isAnalysed() && p1.isAnalysed() &&
    		   p2.getCurationInfo().getSignature().isSimilarTo(p1.getCurationInfo().getSignature(), timeDiff)) {
    			// Ties keep the earlier photo: A at 0.5 then a similar B at 0.7 removes A and
    			// makes B p1; a following similar C at 0.7 is then removed.
    			if(p2.getCurationInfo().getScore()<=p1.getCurationInfo().getScore()) {
					duplicateItems.add(p2);
					iter.remove();
    			} else {
					duplicateItems.add(p1);
					// After next() returned p2 the cursor sits past it; two previous() calls
					// return p2 then p1, remove() deletes p1, and next() moves the cursor back
					// past p2.
					iter.previous();
					iter.previous();
					iter.remove();
					iter.next();
					p1=p2;
    			}
    		}
    		else {
    			p1=p2;
    		}
    	}
		return duplicateItems;
    }
}
