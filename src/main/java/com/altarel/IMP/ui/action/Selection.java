/*
 * Holds a set of media entities chosen together, so duplicates collapse to one entry. Every
 * constructor passes its input through add, and clone gives the copy a set of its own.
 */
package com.altarel.IMP.ui.action;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class Selection implements Cloneable
{
    private Set<MediaEntity> entities = new HashSet<MediaEntity>();

    public Selection()
    {
    }

    public Selection(MediaEntity mediaEntity)
    {
        this();
        if (mediaEntity != null)
            add(mediaEntity);
    }

    public Selection(Collection<MediaEntity> mediaEntities)
    {
        this();

        if (mediaEntities != null)
        {
            for (MediaEntity o : mediaEntities)
                add(o);
        }
    }

	/**
	 * This is a separate overload because, in Java generics, a List<MediaItem> is not a
	 * Collection<MediaEntity>, even though each item is an entity.
	 */
	public Selection(List<MediaItem> mediaItems)
	{
		this();

		if (mediaItems != null)
		{
			for (MediaEntity o : mediaItems)
				add(o);
		}
	}

    /**
     * Copies the other selection's members into this selection's own set rather than sharing that
     * set. A null argument throws NullPointerException.
     */
    public Selection(Selection otherSelection)
    {
        this(otherSelection.getEntities());
    }

    /**
     * Returns the backing set itself, so a caller that changes it changes this selection.
     */
    public Set<MediaEntity> getEntities()
    {
        return entities;
    }

    /**
     * HashSet order is unspecified, so this returns an arbitrary member, not the earliest one
     * added. It returns null when the selection is empty.
     */
    public MediaEntity getFirst()
    {
        Iterator<MediaEntity> it = entities.iterator();
        if (it.hasNext())
            return it.next();
        else
            return null;
    }

    public void add(MediaEntity entity)
    {
        entities.add(entity);
    }

    public void remove(MediaEntity entity)
    {
        if (entity != null)
            entities.remove(entity);
    }

    public boolean contains(MediaEntity entity)
    {
        if (entity == null)
            return false;
        else
            return entities.contains(entity);
    }

    public void clear()
    {
        entities.clear();
    }

    public boolean isEmpty()
    {
        return entities.isEmpty();
    }

    public int size()
    {
        return entities.size();
    }

    public String toString()
    {
        return entities.toString();
    }

    /**
     * Each entity whose isVideoStory is true is cast to RealTimesGroup, so such entities must be
     * of that type. The list follows set order.
     */
    public List<RealTimesGroup> getVideoStories()
    {
        List<RealTimesGroup> selectionList = new ArrayList<RealTimesGroup>();
        for (MediaEntity mediaEntity : entities)
            if (mediaEntity.isVideoStory())
                selectionList.add((RealTimesGroup)mediaEntity);

        return selectionList;
    }
        
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone copies the field reference, so the set is replaced to keep the clone's later
        // changes out of the original.
        Selection cloned = (Selection)super.clone();
        cloned.entities = new HashSet<MediaEntity>(entities);
        return cloned;
    }
}
