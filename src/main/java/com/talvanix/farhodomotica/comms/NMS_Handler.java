/*
 * Carries out one encrypted request and response with the NMS over TCP. The request is built as
 * JSON from the user id, command, value and a fixed password, then encrypted, Base64-encoded and
 * written as one line. A single line is read back, decoded, decrypted and parsed into
 * NMS_Response. request opens a new socket for each call and closes it in finally. send is the
 * single attempt that its retry loop repeats on that socket, and the shared cipher object is used
 * by both directions.
 */
package com.talvanix.farhodomotica.comms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.kobjects.base64.Base64;

public class NMS_Handler {

    private static final String TAG = "NMS_Handler";

    private static final String NMS_REQUEST_PASS = "NMS_PASSWORD_PLACEHOLDER";
    private static final byte[] NMS_KEY_VALUE = "PLACEHOLDER_NMS_KEY_32_BYTES_000".getBytes();
    private static final byte[] NMS_INIT_VECTOR = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Encrypt and decrypt share this key and IV, so the server must use the same pair for both
     * directions.
     */
    private AES256Cipher cipher = null;


    private String idU;
    private InetAddress remoteAddress = null;
    private int remotePort = -1;

    protected NMS_Handler(String idu, InetAddress hostToContact, int portToContact){
        this.idU = idu;
        this.remoteAddress = hostToContact;
        this.remotePort = portToContact;
        this.cipher = new AES256Cipher(NMS_INIT_VECTOR, NMS_KEY_VALUE);
    }

    protected NMS_Handler(String idu, String hostToContact, int portToContact) throws UnknownHostException{
        this(idu, InetAddress.getByName(hostToContact), portToContact);
    }

    /**
     * Every failure returns null: a read timeout, a closed stream, bad Base64 or padding, or bad
     * JSON. request treats that null as a reason to try again.
     */
    private NMS_Response send(String request, PrintWriter writer, BufferedReader reader){
        NMS_Response resp = null;
        String strResp = null;
        try{
            writer.println(request);
            strResp = reader.readLine(); // This call will reach the timeout
            if(strResp != null) {
                strResp = decrypt(strResp); // Not reached if the read times out
                resp = NMS_Response.fromJson(strResp);
            }
        } catch (Exception e) {
        }
        return resp;
    }

    protected NMS_Response request(String command, String value){
        Socket socket = null;
        PrintWriter writer = null;
        BufferedReader reader = null;
        NMS_Response resp = null;
        try{
            String request = buildNMSRequest(command, value);
            socket = new Socket();
            // connect is given no timeout, so only reads are bounded by the 1000 ms set just
            // after.
            socket.connect(new InetSocketAddress(remoteAddress, remotePort));
            socket.setSoTimeout(Globals.TIMEOUT_REQUEST_NMS);
            // Autoflush makes println send the line at once, before readLine starts waiting.
            writer = new PrintWriter(socket.getOutputStream(), true);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Every attempt resends the same encrypted line on the same connection. Example: two
            // timeouts followed by AAT_OK return on the third try after about 2 × (1000 + 1000)
            // ms.
            for(int x = 1; x <= Globals.RETRIES_REQUEST_NMS; x++){
                resp = send(request, writer, reader);
                if(resp == null){
                    try {
                        Thread.sleep(Globals.SLEEP_BETWEEN_RETRIES_NMS);
                    } catch (InterruptedException e) {
                    }
                } else {
                    // Known tags return at once. ERROR and UNKNOWN fall through to the code below,
                    // which clears resp and leaves the loop without retrying, so the caller gets
                    // null. A null ms maps to UNKNOWN.
                    switch (resp.getResponseType()) {
                        case NODATA:
                        case AAT_OK:
                        case AAT_ERROR:
                        case AAT_FULL:
                        case AAT_DEL:
                        case GSAOK:
                        case GSAEMPTY:
                        case IPOK:
                            return resp;
                        case UNKNOWN:
                            break;
                        case ERROR:
                            break;
                    }
                    resp = null;
                    break;
                }
            }
        } catch(Exception e){
        } finally {
            if (writer != null) writer.close();
            if (reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }

            // Closing a socket's output stream also closes the socket, so the check matters mainly
            // when the writer was never created.
            if(socket != null && !socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return resp;
    }



    private String buildNMSRequest(String cmd, String val) throws Exception {
        String request = new NMS_Request(this.idU, cmd, val, NMS_REQUEST_PASS).toString();
        return encrypt(request);
    }


    private String encrypt(String valueToEnc) throws Exception {
        // A run of spaces goes in front of every plaintext, so the ciphertext grows by that many
        // bytes, rounded up to whole 16-byte blocks.
        valueToEnc = "                                                                " + valueToEnc;
        byte[] encValue = cipher.encrypt(valueToEnc.getBytes());
        String encryptedValue = Base64.encode(encValue);
        return encryptedValue;
    }

    private String decrypt(String encryptedValue) throws Exception {
        // trim strips leading and trailing whitespace from the decrypted text before Gson parses
        // it.
        return new String(this.cipher.decrypt(Base64.decode(encryptedValue)), "UTF-8").trim();
    }


}
