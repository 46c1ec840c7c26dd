/*
 * Decides whether the device is online by scanning the Java network interfaces, with no Android
 * connectivity service involved.
 */
package com.melroto.amin;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class ConnectivityUtil
{
    private ConnectivityUtil()
    {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isOnline()
    {
        try
        {
            for (final NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                // Any interface that is up and not loopback counts, whether or not it can reach a
                // server.
                if (ni.isUp() && !ni.isLoopback())
                {
                    return true;
                }
            }
        }
        catch (final SocketException e)
        {
        }
        return false;
    }
}
