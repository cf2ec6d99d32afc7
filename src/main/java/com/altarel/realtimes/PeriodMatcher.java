package com.altarel.realtimes;

import java.util.Date;

/**
 * Interface defining a protocol encapsulating different period matching
 * criteria.
 */
interface PeriodMatcher {

    /**
     * Computes whether a media item matches the criteria implied by this matcher
     *
     * @param startDate     the start date against which to match
     * @param mediaItem     the media item to be matched.
     * @return              true if the media item matches the criteria; false otherwise.
     */
    boolean matches(Date startDate, MediaItem mediaItem);
}
