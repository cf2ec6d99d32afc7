/*
 * Entry point for splitting a sorted media list into display sections. A SortOption's numeric sort
 * key is mapped to a Type. The Type selects the media properties the list must be loaded with and
 * the subclass whose groupEntities walks the list and emits Section objects. Subclasses open a
 * section only when the grouping value changes between neighbouring items, so they rely on the
 * list already being sorted by the matching key. They share removeTrailingEmpty for final cleanup.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.ui.viewcontroller.SortOption;

import java.util.List;

public abstract class SectionsGenerator {

    /**
     * Media Library sort types that support sectioning.
     */
    public enum Type {
        FILE_SIZE,
        GENRE,
        TITLE,
        LOCATION,
        CREATED_DATE_LOCATION,
        ADDED_DATE_LOCATION,
        MOD_DATE_LOCATION
    }


    /**
     * Maps the sort key of the given sort option to a sectioning type, or {@code null} if unsupported.
     */
    @Nullable
    public static Type typeFor(@NonNull SortOption sortOption) {
        // Keys not listed, such as 2, are unsupported and yield null. The three date keys 0, 1 and
        // 6 all map to date-plus-location sectioning.
        switch (sortOption.getSortKey()) {
            case 0:
                return Type.CREATED_DATE_LOCATION;

            case 1:
                return Type.ADDED_DATE_LOCATION;

            case 6:
                return Type.MOD_DATE_LOCATION;

            case 3:
                return Type.TITLE;

            case 7:
                return Type.GENRE;

            case 4:
                return Type.LOCATION;

            case 5:
                return Type.FILE_SIZE;

            default:
                return null;
        }
    }

    @NonNull
    public static PropertySet propertiesFor(@Nullable SortOption sortOption) {
        // A null option and an unsupported key both give an empty set sized 0, so callers can
        // fetch properties without a null check.
        Type type = (sortOption != null) ? typeFor(sortOption) : null;

        return (type != null) ? propertySetFor(type) : new PropertySet(0);
    }

    /**
     * Get a list of properties needed for each type of sectioning operation by primary sort key.
     */
    @NonNull
    public static PropertySet propertySetFor(@NonNull Type type) {
        // Each case adds one to three properties, so a capacity of 4 covers all of them.
        PropertySet properties = new PropertySet(4);

        switch (type) {
            case TITLE: {
                properties.add(MediaEntity.PROPERTY_TITLE);
                break;
            }

            case GENRE: {
                properties.add(MediaItem.artist);
                break;
            }

            case FILE_SIZE: {
                properties.add(MediaItem.fileSize);
                break;
            }

            // Location sectioning loads both the release and insertion dates alongside the
            // location name.
            case LOCATION: {
                properties.add(MediaEntity.PROPERTY_LOCATION_NAME);
                properties.add(MediaEntity.PROPERTY_RELEASE_DATE);
                properties.add(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE);
                break;
            }

            // Date types also fetch the location name because date sections also split when the
            // location changes.
            case CREATED_DATE_LOCATION: {
                properties.add(MediaEntity.PROPERTY_LOCATION_NAME);
                properties.add(MediaEntity.PROPERTY_RELEASE_DATE);
                break;
            }

            case ADDED_DATE_LOCATION: {
                properties.add(MediaEntity.PROPERTY_LOCATION_NAME);
                properties.add(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE);
                break;
            }

            case MOD_DATE_LOCATION: {
                properties.add(MediaEntity.PROPERTY_LOCATION_NAME);
                properties.add(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE);
                break;
            }

            default:                                        // unknown type
                new AssertionError();
        }

        return properties;
    }

    @Nullable
    public static List<Section> generateSections(@NonNull SortOption sortOption, @NonNull List<MediaEntity> entities,
                                                 @NonNull Context context) {

        SectionsGenerator.Type type = SectionsGenerator.typeFor(sortOption);
        // Returns null, not an empty list, when the sort key has no sectioning type. Callers must
        // tell that apart from a list with no sections.
        return (type != null) ? generateSections(type, entities, context) : null;
    }

    @NonNull
    public static List<Section> generateSections(@NonNull Type type, @NonNull List<MediaEntity> entityList,
                                                 @NonNull Context context) {
        SectionsGenerator generator;

        switch (type) {
            case TITLE: {
                generator = new TitleSectionsGenerator(context);
                break;
            }

            case GENRE : {
                generator = new GenreSectionsGenerator();
                break;
            }

            case FILE_SIZE: {
                generator = new SizeSectionsGenerator(context);
                break;
            }

            case LOCATION: {
                generator = new LocationSectionsGenerator(context);
                break;
            }

            // The three date types share one generator class and differ only in which date
            // property it reads from each item.
            case CREATED_DATE_LOCATION: {
                generator = new DateSectionsGenerator(MediaItem.PROPERTY_RELEASE_DATE);
                break;
            }

            case ADDED_DATE_LOCATION: {
                generator = new DateSectionsGenerator(MediaItem.PROPERTY_LIBRARY_INSERTION_DATE);
                break;
            }

            case MOD_DATE_LOCATION: {
                generator = new DateSectionsGenerator(MediaItem.PROPERTY_LAST_MODIFICATION_DATE);
                break;
            }
            // Every Type value has a case above, so this branch is reached only by a value not
            // handled there.
            default: {
                throw new AssertionError();
            }
        }

        // A fresh generator is built on each call, so no state carries over between lists.
        return generator.groupEntities(entityList);
    }

    /**
     * Generates {@link Section} objects corresponding to logical groups of data formed from the given,
     * already sorted list.
     *
     * @param comparableList The list to be considered for sectioning.
     *
     * @return A list of {@link Section} objects specifying the indices and titles of the starting
     *         item in each logical group.
     */
    @NonNull
    abstract /*package*/ List<Section> groupEntities(@NonNull List<MediaEntity> comparableList);

    /**
     * Remove last section if empty
     */
    void removeTrailingEmpty(@NonNull List<Section> list) {
        // Only the final section is checked, and a lone section is kept even when empty, so a list
        // never loses its only section.
        if (list.size() > 1 && list.get(list.size() - 1).getItemCount() == 0) { // hide last section if empty
            list.remove(list.size() - 1);
        }
    }
}
