/*
 * Packages the entities added, updated and removed by one media library change and broadcasts them
 * through NotificationCenter. Each static notify method builds an instance from its lists and
 * hands it to postDidChange. That method posts it, adds its lists to the batch of an open
 * MediaLibrary.Operation, or drops it when that operation is closed. Receivers read the three
 * lists through the getters and can test with containsDevice or containsDeviceId whether any
 * MediaEntity in them carries a given device id.
 */
package com.altarel.IMP.medialibrary;

import com.altarel.IMP.device.Device;
import com.altarel.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public final class MediaLibraryNotification<T extends ManagedEntity>
{
// convenience API for posting notifications
    public static <T extends ManagedEntity> void notifyAdded(List<T> addedEntities, Object newOwner,
                                                             MediaLibrary.Operation op)
    {
        // No emptiness check is made here, so a null or empty list still produces a posted
        // notification unless op holds it back.
        new MediaLibraryNotification<T>(null, addedEntities, null).
                postDidChange(newOwner, op);
    }

    public static <T extends ManagedEntity> void notifyRemoved(List<T> removedEntities, Object newOwner,
                                                               MediaLibrary.Operation op)
    {
        new MediaLibraryNotification<T>(null, null, removedEntities).
                postDidChange(newOwner, op);
    }

    public static <T extends ManagedEntity> void notifyChanged(List<T> addedEntities, List<T> updatedEntities,
                                                               List<T> removedEntities, Object newOwner,
                                                               MediaLibrary.Operation op)
    {
        // hasChanges becomes true at the first non-empty list and the later checks are then
        // skipped; with all three lists null or empty nothing is built or posted.
        boolean hasChanges = false;

        // add
        if (addedEntities != null && addedEntities.size() > 0)
            hasChanges = true;

        // update
        if (!hasChanges && updatedEntities != null && updatedEntities.size() > 0)
            hasChanges = true;

        // remove
        if (!hasChanges && removedEntities != null && removedEntities.size() > 0)
            hasChanges = true;

        // broadcast any media library did change notifications
        if (hasChanges)
            new MediaLibraryNotification<T>(addedEntities, updatedEntities, removedEntities).
                    postDidChange(newOwner, op);
    }

    public static <T extends ManagedEntity> void notifyRemovedEntity(T entity, Object newOwner, MediaLibrary.Operation op)
    {
        // A null entity is stored as a null element, which the device checks pass over because
        // instanceof is false for null.
        List<T> removedEntity = new ArrayList<>(1);

        removedEntity.add(entity);

        // remove
        new MediaLibraryNotification<T>(null, null, removedEntity).
                postDidChange(newOwner, op);
    }

// instance methods
    public MediaLibraryNotification(List<T> addedEntities, List<T> updatedEntities, List<T> removedEntities)
    {
        // add
        if (addedEntities == null)
            addedEntities = new ArrayList<>();

        // Null lists become new empty lists so no reader sees null; lists passed in are kept by
        // reference, so the getters return the caller's own lists.
        this.addedEntities = addedEntities;

        // update
        if (updatedEntities == null)
            updatedEntities = new ArrayList<>();

        this.updatedEntities = updatedEntities;

        // remove
        if (removedEntities == null)
            removedEntities = new ArrayList<>();

        this.removedEntities = removedEntities;
    }

    public List<T> getAddedEntities()
    {
        return this.addedEntities;
    }

    public List<T> getUpdatedEntities()
    {
        return this.updatedEntities;
    }

    public List<T> getRemovedEntities()
    {
        return this.removedEntities;
    }

    public boolean containsDeviceId(String deviceId)
    {
        // Lists are checked in the order added, removed, updated, returning on the first match.
        if (listContainsDeviceId(this.addedEntities, deviceId))
            return true;

        if (listContainsDeviceId(this.removedEntities, deviceId))
            return true;

        return listContainsDeviceId(this.updatedEntities, deviceId);
    }

    public boolean containsDevice(Device device)
    {
        if (device != null)
        {
            // A null device gives false; otherwise the device's key is compared against each
            // entity's device id.
            return containsDeviceId(device.getKey());
        }

        return false;
    }

// private methods
    private void postDidChange(Object newOwner, MediaLibrary.Operation op)
    {
        boolean notify = true;

        // With no op the notification is posted. An open op with a batch takes the three lists
        // instead, and an open op without a batch lets the post go ahead. A closed op drops the
        // change with neither a post nor a batch entry.
        if (op != null)
        {
            if (op.isOpen())
            {
                if (op.hasBatch())
                {
                    op.addToBatch(this.addedEntities, this.updatedEntities,
                            this.removedEntities);

                    notify = false;
                }
            }
            else
            {
                notify = false;
            }
        }

        // The name is posted together with this instance and newOwner through the
        // NotificationCenter singleton.
        if (notify)
            NotificationCenter.getInstance().postNotification("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE", this, newOwner);
    }

    private boolean listContainsDeviceId(List<T> entities, String deviceId)
    {
        for (T entity : entities)
        {
            if (entity instanceof MediaEntity)
            {
                String entityDeviceId = ((MediaEntity) entity).getDeviceID();

                // A null entity device id never matches, and a null deviceId never matches either
                // because String.equals(null) returns false.
                if (entityDeviceId != null && entityDeviceId.equals(deviceId))
                {
                    return true;
                }
            }
        }

        return false;
    }

// private members
    private List<T> addedEntities;
    private List<T> updatedEntities;
    private List<T> removedEntities;
}
