// Host stand-in: the host's factory of platform services, over the Controller's context.
package com.gallavio.platform;

import com.gallavio.client.controller.BatteryLevelController;
import com.gallavio.client.controller.Controller;

public final class PlatformFactory {

    private PlatformFactory() {
    }

    public static BatteryLevelController getBatteryLevelController() {
        return new BatteryLevelController(Controller.getInstance().getContext());
    }

    public static DialogManager getDialogManager() {
        return new DialogManager();
    }
}
