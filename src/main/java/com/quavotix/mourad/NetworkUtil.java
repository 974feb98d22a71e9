/*
 * Answers whether any network interface other than loopback is up. An interface being up says
 * nothing about reaching a server.
 */
package com.quavotix.mourad;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtil {

    private NetworkUtil() {}

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null, which the loop treats as no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A SocketException is logged and reported as unavailable.
            e.printStackTrace();
        }
        return false;
    }
}
