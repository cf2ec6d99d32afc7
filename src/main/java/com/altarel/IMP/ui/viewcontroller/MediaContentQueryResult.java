package com.altarel.IMP.ui.viewcontroller;

import androidx.annotation.Nullable;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.util.GridPosition;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * an <code>MediaContentQueryResult</code> encapsulates the result of an
 * object query.
 */
public final class MediaContentQueryResult {
    
    // the query result entities
    private List<MediaEntity> entities;

    // the (optional) sectioning information
    private List<Section> sections;

    // the query result count
    private int count;

    /**
     * Constructs an empty, unsectioned result.
     * <p>
     * <b>Note:</b><code>MediaContentQueryResult</code> objects returned by
     * this default constructor always return zero for item counts; they can
     * only be used to indicate an empty result set.
     */
    public MediaContentQueryResult() {
        this(null, null);
    }

    /**
     * Constructs a new result instance.
     * @param entities the list of entities returned by the query. Requires a
     * flattened list of all entities returned; <code>null</code> stands for
     * an empty list.
     * @param sections the sectioning information for the entities, or
     * <code>null</code> for an unsectioned result.
     */
    public MediaContentQueryResult(@Nullable List<MediaEntity> entities, @Nullable List<Section> sections) {
        // A null list becomes an empty one, so entity access needs no null checks. A non-null list
        // is stored as given, not copied, so later changes to it show here.
        this.entities = (null == entities ? new ArrayList<>() : entities);
        this.sections = sections;

        // With sections, the count is the sum of section item counts and can differ from
        // entities.size(). isEmpty looks at entities instead.
        int count = 0;
        if (null != this.sections) {
            for (Section section : this.sections) {
                count += section.getItemCount();
            }
        } else {
            count = this.entities.size();
        }
        this.count = count;
    }

    /**
     * Returns a flag indicating if the query result is empty.
     *
     * @return <code>true</code> if the query result is empty, otherwise <code>false</code>.
     */
    public boolean isEmpty() {
        return this.entities.isEmpty();
    }

    /**
     * Returns a flag indicating whether the query result contains sections.
     *
     * @return <code>true</code> if the query result contains
     * sections, otherwise <code>false</code>.
     */
    public boolean hasSections() {
        return (null != this.sections);
    }

    /**
     * Returns the number of matches for the query.
     */
    public int getCount() {
        return this.count;
    }

    /**
     * Returns the number of result sections in the query result.
     */
    public int getSectionCount() {
        // An unsectioned result reports one section holding all entities, even when it is empty.
        return (null != this.sections) ? this.sections.size() : 1;
    }

    /**
     * Returns the number of items on a per-section basis.
     * @param sectionIndex the (zero-based) section index.
     */
    public int getSectionSize(int sectionIndex) {
        int count = 0;

        if (null != this.sections) {
            count = this.sections.get(sectionIndex).getItemCount();
        } else if (0 == sectionIndex) {
            count = entities.size();
        } else {
            // An unsectioned result accepts only section index 0.
            throw new ArrayIndexOutOfBoundsException(sectionIndex);
        }

        return count;
    }

    /**
     * Returns an <code>MediaEntity</code> in a specified section and index.
     * @param sectionIndex the (zero-based) section index.
     * @param itemIndex the (zero-based) item index.
     * @return an <code>MediaEntity</code> with the specified indices.
     */
    public MediaEntity getEntityAt(int sectionIndex, int itemIndex) {
        int index = itemIndex;

        if (null != this.sections) {
            Section section = this.sections.get(sectionIndex);
            // The section index is the offset of the section's first entity in the flat list. For
            // example, section index 10 with item 2 reads entities.get(12).
            index += section.getIndex();
        } else if (0 != sectionIndex) {
            throw new ArrayIndexOutOfBoundsException(sectionIndex);
        }

        return this.entities.get(index);
    }
    
    /**
     * Returns a <code>Section</code> object with a specified section index.
     *
     * @param sectionIndex the (zero-based) section index.
     *
     * @return a <code>Section</code> object with the specified section index, or <code>null</code> if the result is not sectioned.
     */
    public Section getSection(int sectionIndex) {
        Section section = null;
        
        if (null != this.sections) {
            section = this.sections.get(sectionIndex);
        } else if (0 != sectionIndex) {
            throw new ArrayIndexOutOfBoundsException(sectionIndex);
        }
        
        return section;
    }

    /**
     * Returns a list of entities in a specified section.
     * @param sectionIndex the (zero-based) section index.
     * @return a list of entities in a specified section.
     */
    public List<MediaEntity> getSectionEntities(int sectionIndex) {
        List<MediaEntity> entities;

        if (null != this.sections) {
            int sectionSize = this.sections.get(sectionIndex).getItemCount();

            entities = new ArrayList<MediaEntity>(sectionSize);
            for (int i = 0; i < sectionSize; i++) {
                entities.add(getEntityAt(sectionIndex, i));
            }
        } else if (0 == sectionIndex) {
            // A fresh list, so callers may change it without touching the result.
            entities = new ArrayList<MediaEntity>(this.entities);
        } else {
            throw new ArrayIndexOutOfBoundsException(sectionIndex);
        }

        return entities;
    }

    /**
     * Computes the section position in the result set for a chronological value.
     * The first entity released on or before the specified date is located; its
     * section is returned if the date is closer to it than to the entity scanned
     * before it, otherwise the preceding section.
     * @param chronology the chronological value to locate (typically the <code>Date created</code>).
     * @return the position for the specified chronological value, or <code>null</code>
     * if no position could be determined.
     */
    public GridPosition findPositionForDate(Date chronology) {
        if (null == chronology) {
            return null;
        }

        // an unsectioned result always maps to the first section
        int section = 0;

        if (null != this.sections) {
            // scan the document entities to find the target
            Date prevReleaseDate = null;
            // Stays -1, and null is returned, when no entity is dated at or before chronology.
            section = -1;

            search:
            for (int sectionIndex = 0, sectionCount = this.sections.size(); sectionIndex < sectionCount; sectionIndex++) {
                // iterate over individual entities in a section
                for (int itemIndex = 0, lastIndex = this.sections.get(sectionIndex).getItemCount(); itemIndex < lastIndex; itemIndex++) {
                    // get entity's release date to compare
                    Date reldate = getEntityAt(sectionIndex, itemIndex).getReleaseDate();

                    // if we've found a date at or before the
                    // specified value, pick its section
                    if ((null != reldate) && (reldate.equals(chronology) || reldate.before(chronology))) {
                        // Example: chronology at 1000 ms, a hit at 900 and the previous date at
                        // 1200 gives 100 < 200, so the hit's section is kept.
                        long prevms = (null != prevReleaseDate) ? prevReleaseDate.getTime() : 0;
                        long reldatems = reldate.getTime();
                        long chronoms = chronology.getTime();

                        // keep this section if the date is closer to this entity
                        // than to the previous one; otherwise take the one before
                        if ((null == prevReleaseDate) || ((chronoms - reldatems) < (prevms - chronoms))) {
                            section = sectionIndex;
                        } else {
                            section = sectionIndex - 1;
                        }
                        break search;
                    }

                    prevReleaseDate = reldate;
                }
            }
        }

        if (-1 == section) {
            return null;
        }

        return new GridPosition(section, -1);
    }

    /**
     * Tries to locate a specific entity in the results, trying to match either the global ID or the persistent ID of the entity in question.
     * @param entityToFind the entity to look for.
     * @return the equivalent entity contained in the results or <code>null</code> if no such entity is found.
     */
    public MediaEntity findEntity(MediaEntity entityToFind) {
        // Matches by identity, then by global ID. The persistent ID is compared only when both
        // global IDs are null, so an entity with a global ID never matches by persistent ID alone.
        String globalID = entityToFind.getGlobalPersistentID();
        String persistentID = entityToFind.getPersistentID();
        
        for (MediaEntity entity : this.entities) {
            if (entity == entityToFind) {
                return entity;
            }
            
            String entityGlobalID = entity.getGlobalPersistentID();
            if ((null != entityGlobalID) && entityGlobalID.equals(globalID)) {
                return entity;
            }
            
            if ((null == entityGlobalID) && (null == globalID)) {
                String entityPersistentID = entity.getPersistentID();
                if ((null != entityPersistentID) && entityPersistentID.equals(persistentID)) {
                    return entity;
                }
            }
        }
        
        return null;
    }
}
