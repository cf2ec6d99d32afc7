/*
 * Notification subtype for shares that only forwards the stored id, fault flag, property values
 * and fetched property names to Notification.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ShareNotification extends Notification
{
    public ShareNotification(long id, boolean isFault, @Nullable PropertyMap values, @NonNull PropertySet fetchedPropertyNames)
    {
        super(id, isFault, values, fetchedPropertyNames);
    }
}
