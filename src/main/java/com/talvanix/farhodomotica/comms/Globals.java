/*
 * Holds the ports, the hosts and the retry, timeout and sleep settings for the server connections.
 * The NMS values are in milliseconds, as they are passed to setSoTimeout and Thread.sleep.
 */
package com.talvanix.farhodomotica.comms;

public final class Globals {
    protected static final int PORT_GW_NODE_JS = 4001;
    // Hosts of the maker's servers: the settings farhodomotica.gateway and farhodomotica.nms point them elsewhere
    protected static final String HOST_GW_NODE_JS = System.getProperty("farhodomotica.gateway", "203.0.113.10");
    /**
     * System.getProperty runs once, when Globals is first loaded, so the property must be set
     * before any class touches these fields.
     */
    public static final String HOST_NMS = System.getProperty("farhodomotica.nms", "203.0.113.20");
    protected static final int PORT_NMS = 4001;
    public static final int RETRIES_INITIAL_SYNC_LAN = 2;
    public static final int RETRIES_INITIAL_SYNC_REMOTE = 2;
    public static final int RETRIES_SET_TIME_REMOTE = 3;
    public static final int TIMEOUT_INITIAL_SYNC_REMOTE = 500;
    public static final int TIMEOUT_INITIAL_SYNC_LAN = 500;
    public static final int TIMEOUT_REQUEST_GW_NODE_JS = 1000;
    public static final int TIMEOUT_SET_TIME_REMOTE = 2000;
    public static final int RETRIES_REQUEST_GW_NODE_JS = 285;
    public static final int SLEEP_BETWEEN_RETRIES_GW_NODE_JS_1 = 80;
    public static final int SLEEP_BETWEEN_RETRIES_GW_NODE_JS_2 = 20;
    public static final int SLEEP_BETWEEN_RETRIES_GW_NODE_JS_TIMESET = 150;
    public static final int TIMEOUT_REQUEST_NMS = 1000;
    /**
     * A request that never gets a reply costs about 3 × (1000 ms read timeout + 1000 ms sleep) = 6
     * s, plus connect time.
     */
    public static final int RETRIES_REQUEST_NMS = 3;
    public static final int SLEEP_BETWEEN_RETRIES_NMS = 1000;
}
