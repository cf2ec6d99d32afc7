package com.altarel.realtimes.tracking;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Interface for registering events of interest from RealTimes SDK
 */
public interface SDKEvent extends Serializable {
    /**
     * Maps from all events are merged into one report, so a key repeated across events keeps only
     * one value.
     */
    HashMap<String, Object> toMap();
}
