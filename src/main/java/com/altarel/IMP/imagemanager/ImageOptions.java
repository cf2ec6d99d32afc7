package com.altarel.IMP.imagemanager;

/**
 * How an image request is served: its quality (priority), retry count (at 1 a cached image of
 * another decode is dropped), sample size mode (0 keeps the size, 1 only shrinks, 2 scales either
 * way) and the flags: disk (the orientation is drawn into the image), memory caching, decoder
 * (remote images are loaded) and the persistent cache. An image view draws the orientation itself
 * and its tiles set the decoder and persistent cache flags (9).
 */
public class ImageOptions {

    public static final int USE_DECODER = 0x1;
    public static final int USE_MEMORY = 0x2;
    public static final int USE_DISK = 0x4;
    public static final int PERSISTENT_CACHE = 0x8;

    private int quality = 0;
    private int retryCount = 2;
    private int sampleSize = 1;
    private int flags = USE_DISK | USE_MEMORY | USE_DECODER | PERSISTENT_CACHE;

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean isUseDisk() {
        return (flags & USE_DISK) != 0;
    }

    public void setUseDisk(boolean useDisk) {
        setFlag(USE_DISK, useDisk);
    }

    public boolean isUseMemory() {
        return (flags & USE_MEMORY) != 0;
    }

    public void setUseMemory(boolean useMemory) {
        setFlag(USE_MEMORY, useMemory);
    }

    public boolean isUseDecoder() {
        return (flags & USE_DECODER) != 0;
    }

    public boolean usesPersistentCache() {
        return (flags & PERSISTENT_CACHE) != 0;
    }

    private void setFlag(int flag, boolean on) {
        flags = on ? (flags | flag) : (flags & ~flag);
    }
}
