/*
 * Reports whether any network interface other than loopback is up, by scanning the Java interface
 * list rather than asking Android's connectivity service.
 */
package com.privatia.dev41191;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network availability without a Context.
 */
public class NetworkChecker {

    /**
     * @return {@code true} if an interface other than loopback is up
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ignore) { }
        // A SocketException while listing or checking interfaces also gives false.
        return false;
    }
}
