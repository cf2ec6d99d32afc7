// Host stand-in: the host's start-up object. i(context) builds the host's Controller for the
// context's application (once per application) and hands it out, as the glue's jobs expect.
package com.gallavio.android;

import android.content.Context;

import com.gallavio.client.controller.Controller;

public final class AppInitializer {

    private static AppInitializer instance;

    private final Controller controller;

    private AppInitializer(Context appContext) {
        controller = new Controller(appContext);
    }

    public static synchronized AppInitializer i(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.controller.getContext() != appContext) {
            instance = new AppInitializer(appContext);
        }
        return instance;
    }

    public Controller getController() {
        return controller;
    }
}
