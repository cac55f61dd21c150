package com.teldavik.rw.stubs;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stand-in for name resolution on android.net.Network: the platform resolves through libcore's
 * InetAddress.getAllByNameOnNet, which a desktop JVM lacks, so under Robolectric every lookup
 * (even of an IP literal) fails with NoSuchMethodError. This shadow resolves with the JVM's own
 * resolver. It extends ShadowNetwork, so socket binding stays shadowed as before. Listed in
 * src/test/resources/robolectric.properties.
 */
@Implements(Network.class)
public class DnsShadowNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }
}
