/*
 * Maps a source name to a single bit flag after lowercasing it. Exact names cover the three
 * facebook sources and four camera aliases, and names starting with realtimes or real_times give
 * 256. Null, empty or unrecognized names give 0.
 */
package com.altarel.IMP.device.cloud;

/**
 * Empty mask is returned for unrecognized sources.
 */
public final class SourceFlags {
    private static boolean initialized;
            
    public static int getSourceFlags(String source) {
        int flags = 0;
        
        if (source != null && source.length() > 0) {
            // Lowercasing uses the default locale.
            source = source.toLowerCase();
            
            if (source.equals("facebook")) {
                flags = 2;
            } else if (source.equals("facebook_liked")) {
                flags = 32;
            } else if (source.equals("facebook_shared")) {
                flags = 64;
            } else if (source.equals("ioscam") || 
                    source.equals("ios_camera") || 
                    source.equals("android_camera") || 
                    source.equals("camera_roll")) {
                flags = 16;
            } else if (source.startsWith("realtimes") || source.startsWith("real_times")) {
                flags = 256;
            }            
        }
                
        return flags;
    }
}
