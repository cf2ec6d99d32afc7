// Host stand-in: the host's holder of the encrypted RealTimes SDK key (Base64 of the AES-encrypted
// key, key and IV). This stand-in holds no key: its three fields are empty.
package com.gallavio.client.controller;

public class Hj128I {
    public final String B52 = "";
    public final String H64 = "";
    public final String V32 = "";
}
