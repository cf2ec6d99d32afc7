/*
 * Splits an already ordered list of media items into sections wherever the item's getArtistId
 * value changes. Values are compared with a locale collator that ignores case and accents. Each
 * section records its start index and item count. Its title and key are the raw value of the
 * group's first item, and its date object is that value's capitalized first letter.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sectionizer to group {@link MediaItem} objects by their grouping string.
 *
 * @see SectionsGenerator#groupEntities(List)
 */
public final class GenreSectionsGenerator extends SectionsGenerator {

    private final Collator collator;
    private final Locale locale;

    /**
     * Genre sectionizer constructor. Creates a section for every unique instance of the
     * entity's grouping string. Groups must comprise contiguous items.
     */
    public GenreSectionsGenerator() {
        locale = Locale.getDefault();
        collator = Collator.getInstance(locale);

        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        // PRIMARY strength compares base letters only, so "rock", "Rock" and "Róck" are equal.
        // Canonical decomposition makes precomposed and decomposed accented letters match.
        collator.setStrength(Collator.PRIMARY);
    }

    @Override
    /*package*/ @NonNull
    List<Section> groupEntities(@NonNull List<MediaEntity> list) {
        List<Section> sections = new ArrayList<>();
        Section previous = null;

        String previousGenre = null;

        int previousIndex = 0;  // start of current group
        int currentIndex = 0;   // items examined so far

        for (MediaEntity next: list) {

            MediaItem item = (MediaItem) next;
            String currentGenre = item.getArtistId();

            // previousGenre starts as null, so leading items whose value is null match it and open
            // no section. The first section then starts at the first item with a non-null value.
            if (!sameIgnoringCase(currentGenre, previousGenre)) {
                if (previous != null) {
                    // The count is known only when the next group begins. For example, reaching
                    // index 5 after a group that started at index 2 gives a count of 3.
                    previous.setItemCount(currentIndex - previousIndex);
                }

                previousIndex = currentIndex;
                previousGenre = currentGenre;

                previous = new Section(previousIndex, currentGenre, currentGenre);
                // Only the first character is kept, upper-cased in the default locale: "jazz"
                // gives "J", and null or empty gives "".
                previous.setDate(capitalizeFirst(currentGenre));

                sections.add(previous);
            }

            currentIndex++;
        }

        if (previous != null) {
            previous.setItemCount(currentIndex - previousIndex);
        }

        removeTrailingEmpty(sections);
        return sections;
    }

    /**
     * Caseless and diacritic-insensitive string comparison.
     */
    private boolean sameIgnoringCase(@Nullable String string1, @Nullable String string2) {
        if (string1 == string2) {
            return true;
        }

        if (string1 != null && string2 != null) {
            return collator.compare(string1, string2) == 0;
        }

        return false;
    }

    @NonNull
    private String capitalizeFirst(@NonNull String string) {
        if (string != null && string.length() >= 1) {
            return string.substring(0, 1).toUpperCase(locale);
        }

        return "";
    }
}
