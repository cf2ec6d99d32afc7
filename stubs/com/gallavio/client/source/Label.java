// Host stand-in: one of the host's labels (albums), as read from the server's labels.json.
package com.gallavio.client.source;

public class Label {

    private final long id;
    private final String guid;
    private final String name;
    private final String origin;
    private final boolean collaborative;

    public Label(long id, String guid, String name, String origin, boolean collaborative) {
        this.id = id;
        this.guid = guid;
        this.name = name;
        this.origin = origin;
        this.collaborative = collaborative;
    }

    public long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    /** A Labels.Origin name. */
    public String getOrigin() {
        return origin;
    }

    public boolean isCollaborative() {
        return collaborative;
    }
}
