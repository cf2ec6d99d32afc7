package com.altarel.IMP.imagemanager;

import com.altarel.util.URL;

/**
 * Container that holds all the required information needed to fetch the requested image.
 */
public final class ImageDescriptor
{
    // 32-bit packed configuration bit mask
    // Bits 0-7: sampling code (negative values request a native thumbnail)
    // Bits 8-11: EXIF orientation [1-8]
    // Bits 12-15: asset type
    // Bit 16: id passed in the url

    static final int INTERNAL_ID = 0x00010000;

    /**
     * These must match the bit layout above, because LocalImageFetcher packs and unpacks the
     * config with them. Four bits hold orientation 1 to 8, and eight bits hold the signed sampling
     * code.
     */
    static final int ASSET_TYPE_OFFSET = 12;
    static final int ORIENTATION_OFFSET = 8;
    static final int PACKED_CODE_OFFSET = 0;

    static final int ASSET_TYPE_MASK = 0xf;
    static final int ORIENTATION_MASK = 0xf;
    static final int PACKED_CODE_MASK = 0xff;

    /**
     * Each maximum equals its mask, so packing truncates any value wider than its field.
     */
    static final int MAX_ASSET_TYPE = ASSET_TYPE_MASK;
    static final int MAX_ORIENTATION = ORIENTATION_MASK;
    static final int MAX_PACKED_CODE = PACKED_CODE_MASK;

    /**
     * Within this class the flag is read only by toString.
     */
    private boolean noSampling;
    private int packedConfig;
    private URL url;

    public ImageDescriptor(final URL url, final int packedConfig, final boolean noSampling)
    {
        this.url = url;
        this.packedConfig = packedConfig;
        this.noSampling = noSampling;
    }

    /**
     * @return The standard url referencing the asset, that contains the resource id and type
     */
    public URL getUrl()
    {
        return this.url;
    }

    /**
     * @return The properties required to select the proper image decoder.
     */
    public int getPackedConfig()
    {
        return this.packedConfig;
    }

    @Override
    public String toString()
    {
        return "{" + this.url + ", " + this.packedConfig + ", " + this.noSampling + "}";
    }
}
