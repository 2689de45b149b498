/*
 * STAND-IN: a small replacement for the licence library's handle, which cannot be had here.
 * No licence server is reachable from it; it only reports this machine's host ids, which the
 * licence dialog shows. See README ("Stand-ins").
 */
package com.reprisesoftware.rlm;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A handle on the licence environment of this machine.
 */
public class RlmHandle {

    /** Host id type of the network interfaces' hardware addresses. */
    static final int HOSTID_ETHER = 1;
    /** Host id type of the host name. */
    static final int HOSTID_HOSTNAME = 3;

    /**
     * @param licensePath where licence files would be looked for
     * @param appPath where the program's own licence files would be looked for
     * @param licence a licence string, or empty
     */
    public RlmHandle(String licensePath, String appPath, String licence) throws RlmException {
    }

    /**
     * The ids of this machine of the given type: 1 gives the hardware addresses of its network
     * interfaces (12 hex digits each), 3 its host name; other types give none.
     */
    public String[] getAllHostIDs(int type) {
        List<String> ids = new ArrayList<String>();
        try {
            if (type == HOSTID_ETHER) {
                for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    byte[] mac = nif.getHardwareAddress();
                    if (mac == null || mac.length == 0) {
                        continue;
                    }
                    StringBuilder id = new StringBuilder();
                    for (byte b : mac) {
                        id.append(String.format("%02x", b));
                    }
                    if (!ids.contains(id.toString())) {
                        ids.add(id.toString());
                    }
                }
            } else if (type == HOSTID_HOSTNAME) {
                ids.add(InetAddress.getLocalHost().getHostName());
            }
        } catch (SocketException | UnknownHostException e) {
            // no id of this type can be read
        }
        return ids.toArray(new String[0]);
    }

    /**
     * Sets a licence setting for the licences asked for through this handle, as RLM_ROAM=days
     * asks for a roaming licence (-1 returns one). The stand-in has no licence server for the
     * setting to reach, so it is dropped: every licence asked for afterwards is refused as before.
     */
    public void putenv(String name, String value) {
    }

    /** Releases the handle. */
    public void close() {
    }
}
