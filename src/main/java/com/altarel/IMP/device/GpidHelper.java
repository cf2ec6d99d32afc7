package com.altarel.IMP.device;

import com.altarel.util.Logger;

public class GpidHelper {

    /**
     * Creates a GPID from a session id and a numeric sequence id.
     *
     * @param sessionId
     *            identifies a session
     * @param seqId
     *            positive item identifier
     * @return the GPID, or null if either argument is not valid
     */
    public static String createGpid(String sessionId, long seqId) {
        return (sessionId != null && sessionId.length() > 0 && seqId > 0) ? createGpid(
                sessionId, String.valueOf(seqId)) : null;
    }

    /**
     * Creates GPID Identifier
     *
     * @param sessionId
     *            identifies a session
     * @param seqId
     *            String containing a positive numeric item identifier
     * @return String - identifier created from sessionId and seqId, or null
     */
    public static String createGpid(String sessionId, String seqId) {
        String gpid = null;

        boolean validSessionId = sessionId != null && sessionId.length() > 0;
        boolean validSeqId = seqId != null && seqId.length() > 0;

        if (validSeqId && Long.parseLong(seqId) <= 0) {
            validSeqId = false;
        }

        if (validSessionId && validSeqId) {
            gpid = "dnl://" + seqId + "/" + sessionId;
        }

        if (gpid == null) {
            Logger.logError("RP-MediaAPIHelper", "Generated GPID is null");
        }

        return gpid;
    }
}
