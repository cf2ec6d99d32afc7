/*
 * Holds a fixed, ordered registry of background patterns, each pairing a lookup name with a raw
 * resource ID. The static block fills the list once, when the class is initialized. The
 * constructor is private, so these entries are the only instances that exist. Callers can get the
 * whole list, the first entry as the default, or an entry matched by name.
 */
package com.altarel.IMP.activity.photocollageeditor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;
import java.util.List;

public final class PatternItem
{
    @NonNull
    public static List<PatternItem> getPatterns()
    {
        // Returns the registry list itself, not a copy, so any change a caller makes to it affects
        // every later lookup and the default.
        return PATTERNS;
    }

    @NonNull
    public static PatternItem getDefault()
    {
        // The default is whichever entry the static block adds first, here "ipa1", so reordering
        // the block changes the default.
        return PATTERNS.get(0);
    }

    @Nullable
    public static PatternItem findByName(@NonNull String name)
    {
        // Scans the entries in registry order. The match is exact and case-sensitive, and the
        // first entry with an equal name wins.
        for (PatternItem pattern : PATTERNS)
        {
            if (pattern.getName().equals(name))
            {
                return pattern;
            }
        }

        // Returns null when no entry has the name, so callers that need a pattern must fall back,
        // for example to getDefault().
        return null;
    }

    private PatternItem(@NonNull String name, int resourceId)
    {
        this.name = name;
        this.resourceId = resourceId;
    }

    @NonNull
    public String getName()
    {
        return name;
    }

    public int getResourceId()
    {
        return resourceId;
    }

    /**
     * The key that findByName compares against; it must stay unique among entries for lookups to
     * be unambiguous.
     */
    private String name;
    /**
     * Raw resource ID of the pattern image, handed back unchanged by getResourceId.
     */
    private int resourceId;

    private static ArrayList<PatternItem> PATTERNS;

    static
    {
        // The initial capacity is only a sizing hint; the list grows as needed for the entries
        // added below.
        PATTERNS = new ArrayList<>(32);

        PATTERNS.add(new PatternItem("ipa1", R.raw.img_pattern_abstract_1));
        PATTERNS.add(new PatternItem("ipa2", R.raw.img_pattern_abstract_2));
        PATTERNS.add(new PatternItem("ipa3", R.raw.img_pattern_abstract_3));
        PATTERNS.add(new PatternItem("ipa4", R.raw.img_pattern_abstract_4));
        PATTERNS.add(new PatternItem("ipa5", R.raw.img_pattern_abstract_5));
        PATTERNS.add(new PatternItem("ipa6", R.raw.img_pattern_abstract_6));
        PATTERNS.add(new PatternItem("ipa7", R.raw.img_pattern_abstract_7));
        PATTERNS.add(new PatternItem("ipa8", R.raw.img_pattern_abstract_8));
        PATTERNS.add(new PatternItem("ipa9", R.raw.img_pattern_abstract_9));
        PATTERNS.add(new PatternItem("ipa10", R.raw.img_pattern_abstract_10));
        PATTERNS.add(new PatternItem("ipa11", R.raw.img_pattern_abstract_11));
        PATTERNS.add(new PatternItem("ipa12", R.raw.img_pattern_abstract_12));
        PATTERNS.add(new PatternItem("ipa13", R.raw.img_pattern_abstract_13));
        PATTERNS.add(new PatternItem("ipa14", R.raw.img_pattern_abstract_14));
        PATTERNS.add(new PatternItem("ipa15", R.raw.img_pattern_abstract_15));
        PATTERNS.add(new PatternItem("ipa16", R.raw.img_pattern_abstract_16));
        PATTERNS.add(new PatternItem("ipa17", R.raw.img_pattern_abstract_17));
        PATTERNS.add(new PatternItem("ipa18", R.raw.img_pattern_abstract_18));
        PATTERNS.add(new PatternItem("ipa19", R.raw.img_pattern_abstract_19));
        PATTERNS.add(new PatternItem("ipa20", R.raw.img_pattern_abstract_20));
        PATTERNS.add(new PatternItem("ipa21", R.raw.img_pattern_abstract_21));
        PATTERNS.add(new PatternItem("ipa22", R.raw.img_pattern_abstract_22));
        PATTERNS.add(new PatternItem("ipa23", R.raw.img_pattern_abstract_23));
        PATTERNS.add(new PatternItem("ipa24", R.raw.img_pattern_abstract_24));
        PATTERNS.add(new PatternItem("ipa25", R.raw.img_pattern_abstract_25));
        PATTERNS.add(new PatternItem("ipa26", R.raw.img_pattern_abstract_26));
        PATTERNS.add(new PatternItem("ipa27", R.raw.img_pattern_abstract_27));
        PATTERNS.add(new PatternItem("ipa28", R.raw.img_pattern_abstract_28));
        PATTERNS.add(new PatternItem("ipa29", R.raw.img_pattern_abstract_29));
        PATTERNS.add(new PatternItem("ipa30", R.raw.img_pattern_abstract_30));
        PATTERNS.add(new PatternItem("ipa31", R.raw.img_pattern_abstract_31));
        PATTERNS.add(new PatternItem("ipa32", R.raw.img_pattern_abstract_32));
        PATTERNS.add(new PatternItem("ipa33", R.raw.img_pattern_abstract_33));
    }
}
