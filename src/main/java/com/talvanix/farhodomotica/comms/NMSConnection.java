/*
 * Sends one command and value to the NMS server and reduces the reply to one string. NMS_Handler,
 * built once in the constructor, does the encrypted network exchange. The reply's value field is
 * returned for GSAOK or IPOK tags, the message field for any other tag, and null when no usable
 * reply arrives.
 */
package com.talvanix.farhodomotica.comms;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NMSConnection {
    private static final String LOG_TAG = "Nexho Main Server (NMS) UDPConnection";
    private NMS_Handler nmsHandler = null;
    private InetAddress mAddress;
    private int mPort;
    protected static final int RESP_MAX_SIZE = 1024; // response max length
    /**
     * If the host name cannot be resolved, the error is only printed and nmsHandler stays null for
     * the rest of this object's life.
     */
    public NMSConnection(String idu){
        try {
            nmsHandler = new NMS_Handler(idu, Globals.HOST_NMS, Globals.PORT_NMS);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }
    private void setAddress(InetAddress address) {
        this.mAddress = address;
    }
    private void setPort(int port) {
        this.mPort = port;
    }

    public String sendtoNMSandRcvResp(String msg, String val) {
        return NMSRequest(msg, val);
    }

    /**
     * Example: ms "GSAOK" with vl "a" gives "a", and ms "AAT_OK" gives "AAT_OK". indexOf matches
     * anywhere in the tag, so any tag that contains IPOK also selects vl.
     */
    private String NMSRequest(String msg, String val) {
        String s = null;
        NMS_Response response = nmsHandler.request(msg,val);
        String mensajercvd = response != null ? response.getMs() : null;
        // GSAOK and IPOK carry their payload in the value field
        if (mensajercvd != null && (mensajercvd.indexOf("GSAOK") > -1 || mensajercvd.indexOf("IPOK") > -1)) {
            if (response != null) {
                s = response.getVl();
            }
        }
        else {
            if (response != null) {
                s = response.getMs();

            }
        }
        return s;
    }
}
