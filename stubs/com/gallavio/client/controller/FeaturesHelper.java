// Host stand-in: the host's check of what its server supports. The local-folder server of this
// stand-in (SapiRemoteItemsRetriever) supports every feature listed in ServerCaps.
package com.gallavio.client.controller;

public final class FeaturesHelper {

    private FeaturesHelper() {
    }

    public static boolean isFeatureSupported(ServerCaps.Feature feature) {
        return feature != null;
    }
}
