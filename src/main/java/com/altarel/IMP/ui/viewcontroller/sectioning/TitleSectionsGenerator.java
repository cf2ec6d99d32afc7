package com.altarel.IMP.ui.viewcontroller.sectioning;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.RealTimesSDK.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class partitions a set of media entities into sub-sets, by the first
 * character of each entity's title.
 */
public final class TitleSectionsGenerator extends SectionsGenerator
{

    /**
     * The context.
     */
    private final Context context;

    /**
     * The default locale.
     */
    private final Locale locale;

    /**
     * A collator, used to compare the characters in a title string.
     */
    private final Collator collator;

    /**
     * A working buffer holding a single Unicode code point.
     */
    private final int[] codePointBuffer;

    /**
     * Instantiates a {@link TitleSectionsGenerator}.
     *
     * @param context The context.
     */
    public TitleSectionsGenerator(@NonNull Context context)
    {
        this.context = context.getApplicationContext();
        locale = Locale.getDefault();

        collator = Collator.getInstance(locale);
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        // Tertiary strength separates case, which is why sectionKey uppercases keys before they
        // are compared.
        collator.setStrength(Collator.TERTIARY);

        // One buffer is shared by every sectionKey call, so one instance must not run
        // groupEntities concurrently.
        codePointBuffer = new int[1];
    }

    /**
     * Partitions media entities into sub-sets by the first character of each
     * entity's title.
     *
     * @param entities The list of entities to partition.
     * @return The list of groups.
     */
    @Override
    @NonNull
    List<Section> groupEntities(@NonNull List<MediaEntity> entities)
    {
        List<Section> sections = new ArrayList<>();

        int sectionRow = 0;
        Section currentSection = null;
        String lastSectionTitle = null;
        int sectionItemCount = 0;
        for (MediaEntity entity : entities)
        {
            // Every entity must be a MediaItem, or this cast throws ClassCastException.
            String sectionTitle = sectionKey((MediaItem) entity);

            // If the key character differs from the previous key, create a new group.
            if (!isSameGroup(sectionTitle, lastSectionTitle))
            {
                if (currentSection != null)
                {
                    currentSection.setItemCount(sectionItemCount);
                }

                // Initially, the section title is a single character.
                currentSection = new Section(sectionRow, sectionTitle, sectionTitle);
                currentSection.setDate(sectionTitle);
                currentSection.setShortTitle(sectionTitle);
                sections.add(currentSection);

                lastSectionTitle = sectionTitle;
                sectionItemCount = 0;
            }

            ++sectionRow;
            ++sectionItemCount;
        }

        // Finalize last section.
        if (currentSection != null)
        {
            currentSection.setItemCount(sectionItemCount);
        }

        removeTrailingEmpty(sections);

        // The relabelled no-name section sits last and is left out of disambiguation, since its
        // title is localized text, not a prefix.
        boolean hasEmptyKey = false;
        if (!sections.isEmpty())
        {
            Section firstSection = sections.get(0);
            if (firstSection.getTitle().isEmpty())
            {
                firstSection.setTitle(context.getString(R.string.name_grouping_no_name));
                firstSection.setShortTitle("\u2423"); // open box (U+2423)
                firstSection.setKey(firstSection.getTitle());

                // Make empty section last.
                sections.add(sections.remove(0));
                hasEmptyKey = true;
            }
        }

        // If a title appears more than once, use longer title prefixes to disambiguate.
        for (int i = 0, iCount = sections.size() - (hasEmptyKey ? 1 : 0); i < iCount; ++i)
        {
            disambiguateTitles(sections, i, iCount, entities);
        }

        return sections;
    }

    /**
     * If a section title appears in multiple sections, modifies it so that
     * there are no duplicates.
     *
     * @param sections The ordered list of sections.
     * @param index The index of the first section.
     * @param count The end index (exclusive) of the sections to consider.
     * @param entities The array of entities, used to compute title sub-sets.
     */
    private void disambiguateTitles(@NonNull List<Section> sections, int index, int count, @NonNull List<MediaEntity> entities)
    {
        // Determine whether any of the other section's titles match this one.
        Section section = sections.get(index);
        String title = section.getTitle();

        for (int i = index + 1; i < count; ++i)
        {
            Section otherSection = sections.get(i);
            if (otherSection.getTitle().equals(title))
            {
                // On a match, use a title prefix one code point longer than the
                // current title (counted in code points, not chars).
                int longestTitleLength = title.codePointCount(0, title.length());
                longestTitleLength += 1;

                // The longer prefix is built from the entity at otherSection.getIndex() in the
                // same list the sections came from; for example, title "A" (1 code point) becomes
                // a 2-code-point prefix such as "Ap".
                String longestTitle = formatTitlePrefix(entities.get(otherSection.getIndex()).getTitle(), longestTitleLength);

                otherSection.setTitle(longestTitle);
                otherSection.setDate(longestTitle);
                otherSection.setShortTitle(longestTitle);

                // Later sections are compared against the new title.
                title = longestTitle;
            }
        }
    }

    /**
     * Normalizes and returns the first (at the most) {@code length} Unicode
     * code points of the given string.
     *
     * The string is transformed as follows:
     *
     * <ul>
     * <li>Only the first {@code length} Unicode code points are considered.
     * <li>The first code point is uppercased.
     * <li>All subsequent code points are lowercased.
     * </ul>
     *
     * @param str The string.
     * @param length The number of characters to return.
     * @return The normalized title prefix.
     */
    private String formatTitlePrefix(@NonNull String str, int length)
    {
        // Report (element) length of code point string.
        int strCodePointLen = str.codePointCount(0, str.length());

        // Determine number of characters (at most) to normalize.
        int prefixLen = Math.min(strCodePointLen, length);
        // An empty str gives a zero-length array and the write below throws, so callers must pass
        // a non-empty title.
        int[] codePoints = new int[prefixLen];

        int dstIndex = 0;
        // The first code point is uppercased and the rest lowercased; for example, ("bEACH", 3)
        // gives "Bea".
        codePoints[dstIndex] = Character.toUpperCase(str.codePointAt(dstIndex));
        for (++dstIndex; dstIndex < prefixLen; ++dstIndex)
        {
            codePoints[dstIndex] = Character.toLowerCase(str.codePointAt(str.offsetByCodePoints(0, dstIndex)));
        }
        return new String(codePoints, 0, codePoints.length);
    }

    /**
     * Determines whether two title sub-strings belong to the same group.
     *
     * @param x One title string.
     * @param y Another title string.
     * @return {@code true} if the two title sub-strings belong to the same group,
     * otherwise {@code false}.
     */
    private boolean isSameGroup(@Nullable String x, @Nullable String y)
    {
        // Either both are null, or they're the same instance.
        if (x == y)
        {
            return true;
        }

        // If one is null, the other is not.
        if ((x == null) || (y == null))
        {
            return false;
        }

        // At this point, neither of them is null.
        return (collator.compare(x, y) == 0);
    }

    /**
     * Gets the section key for a media item. If the item's title is an empty
     * string or {@code null}, an empty string is returned.
     *
     * @param mediaItem The media item.
     * @return The section key for the media item.
     */
    @NonNull
    private String sectionKey(@NonNull MediaItem mediaItem)
    {
        String sectionKey = "";

        // Digits share the "#" key; anything else uses its uppercased first code point.
        String title = mediaItem.getTitle();
        if ((title != null) && (title.length() > 0))
        {
            codePointBuffer[0] = title.codePointAt(0);
            // Character.isDigit accepts digits of any script, not only 0-9, so all of them share
            // the "#" key.
            if (Character.isDigit(codePointBuffer[0]))
            {
                sectionKey = "#";
            }
            else
            {
                // Uppercasing keeps "apple" and "Apple" in one section despite the case-sensitive
                // collator.
                codePointBuffer[0] = Character.toUpperCase(codePointBuffer[0]);
                sectionKey = new String(codePointBuffer, 0, 1);
            }
        }

        return sectionKey;
    }
}
