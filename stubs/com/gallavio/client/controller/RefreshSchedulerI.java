// Host stand-in: the host's interface of the refresh scheduler that the glue's RefreshScheduler
// implements.
package com.gallavio.client.controller;

import java.util.ArrayList;
import java.util.List;

public interface RefreshSchedulerI {

    void schedule(boolean startNow, boolean forced, Integer refreshablePluginId);

    void schedule(boolean startNow, boolean forced, List<Integer> refreshablePluginIds);

    void schedulePeriodic(ArrayList<Integer> refreshablePluginIds);
}
