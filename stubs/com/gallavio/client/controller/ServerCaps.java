// Host stand-in: the host's list of server capabilities.
package com.gallavio.client.controller;

public class ServerCaps {
    public enum Feature {
        CLIENT_PROPERTIES_FIELD_ON_SERVER
    }
}
