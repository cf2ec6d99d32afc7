// Host stand-in: the host's client properties, stored per item on the server and in the item's
// local row, under these names.
package com.gallavio.client.controller;

public enum ClientProperty {
    IS_MOVIE("ismovie"),
    CURATION_INFO("curationinfo");

    private final String name;

    ClientProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
