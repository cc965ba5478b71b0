/*
 * Sends one command to a gateway over TCP and returns its parsed reply, retrying according to the
 * status that the gateway reports. The command is wrapped with the user id and a pass into a
 * request, encrypted and Base64-encoded once, and that same string is written as a line on a fresh
 * socket for each attempt. send reads one reply line, decrypts it and parses the JSON into a
 * NodeJsGwResponse. The cipher is built once in the constructor and reused by every encrypt and
 * decrypt call.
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

public class NodeJsGwHandler{

	
	
	
	private static final String REQUEST_PASS = "REQUEST_PASS_PLACEHOLDER";

	private static final byte[] KEY_VALUE = "AES256_KEY_PLACEHOLDER_32_BYTES!".getBytes();
    private static final byte[] INIT_VECTOR = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private static final String TAG = "NodeJsGwHandler";

	private InetAddress remoteAddress = null;
	private int remotePort = -1;
	private String idU;
	private AES256Cipher cipher;


	protected NodeJsGwHandler(String idu, InetAddress address, int port) {
		idU= idu;
		this.remoteAddress = address;
		this.remotePort = port;


		this.cipher = new AES256Cipher(INIT_VECTOR, KEY_VALUE);

	}
	
	/**
	 * The host name is resolved here, so an unresolvable name fails with UnknownHostException at
	 * construction rather than at request time.
	 */
	protected NodeJsGwHandler(String idu, String address, int port) throws UnknownHostException {
		this(idu,InetAddress.getByName(address),port);
	}	
	


	/**
	 * Writes the request as one line and blocks for one reply line, bounded by the socket timeout
	 * that request sets. A closed stream, a timeout, a decryption failure or unparsable JSON all
	 * give null, which request treats as an attempt to retry.
	 */
	private NodeJsGwResponse send(String encMsg, PrintWriter output, BufferedReader input){
		NodeJsGwResponse response = null;

		try {
			output.println(encMsg);
			String resp = input.readLine();
			if(resp != null) {
				String decryptedResp = decrypt(resp);

				response = NodeJsGwResponse.fromJson(decryptedResp);

			}
		} catch (Exception ignored) {}

		return response;
	}


	/**
	 * Returns the reply for RETURN and for any type other than DELIVERED, BUSY1, BUSY2 and
	 * TIMEOUT. Returns null on TIMEOUT or when attempts run out. Any exception that escapes the
	 * loop, such as a refused connect, ends all retries at once and also gives null.
	 */
	protected NodeJsGwResponse request(String cmd) {
		NodeJsGwResponseMessage.Type prevRespType = NodeJsGwResponseMessage.Type.DELIVERED;
		int cnt = 1;
		Socket socket = null;
		PrintWriter output = null;
		BufferedReader input = null;
		NodeJsGwResponse serverResponse = null;
		try {
			// The request is built once outside the loop, so every attempt sends identical
			// ciphertext.
			String requestString = buildRequest(cmd);
			while(cnt <= Globals.RETRIES_REQUEST_GW_NODE_JS){
				socket = new Socket();
				socket.connect(new InetSocketAddress(this.remoteAddress, this.remotePort));
				socket.setSoTimeout(Globals.TIMEOUT_REQUEST_GW_NODE_JS);
				output = new PrintWriter(socket.getOutputStream(), true);
				input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				serverResponse = send(requestString, output, input);
				if (serverResponse != null) {
					switch (serverResponse.getResponseType()) {
						case DELIVERED:
							// Returning to DELIVERED from a busy state restarts the budget. With a
							// limit of 3, the replies BUSY1, BUSY2, DELIVERED set cnt to 0, and
							// the cnt++ below makes it 1, so three more attempts follow.
							if (prevRespType != NodeJsGwResponseMessage.Type.DELIVERED){
								cnt = 0;
							}
							prevRespType = NodeJsGwResponseMessage.Type.DELIVERED;
							break;
						case BUSY1:
							if (prevRespType == NodeJsGwResponseMessage.Type.BUSY1 || prevRespType == NodeJsGwResponseMessage.Type.DELIVERED) {
								prevRespType = NodeJsGwResponseMessage.Type.BUSY1;
							} else {
								prevRespType = NodeJsGwResponseMessage.Type.DELIVERED;
								cnt = 0;
							}
							break;
						// BUSY2 never resets the count, so repeated BUSY2 replies use up the
						// budget.
						case BUSY2:
							prevRespType = NodeJsGwResponseMessage.Type.BUSY2;
							break;
						case RETURN:
							return serverResponse;
						case TIMEOUT:
							return null;
						default:
							return serverResponse;
					}
				}

				try{
				Thread.sleep(Globals.SLEEP_BETWEEN_RETRIES_GW_NODE_JS_1);
				}catch (InterruptedException ignored){}

				// Each attempt opens its own socket, so the current one is closed between the two
				// pauses.
				socket.close();
				// A command that contains "OPH" and is longer than 10 characters, such as
				// "OPH/12:30:00" at 12 characters, waits the TIMESET interval instead of the
				// second interval.
				if(cmd.contains("OPH") && cmd.length() > 10){
					try{
						Thread.sleep(Globals.SLEEP_BETWEEN_RETRIES_GW_NODE_JS_TIMESET);
					}catch (InterruptedException ignored){}
				}
				else {
					try{
						Thread.sleep(Globals.SLEEP_BETWEEN_RETRIES_GW_NODE_JS_2);
					}catch (InterruptedException ignored){}
				}
				cnt++;
			}
		} catch (Exception ignored){
		} finally {
			// Only the streams and socket of the last attempt are still referenced here.
			if(output != null) {
				output.close();
			}
			if(input != null) {
				try {
					input.close();
				} catch (IOException ignored) {}
			}

			if ( socket != null && !socket.isClosed()){
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private String buildRequest(String cmd) throws Exception {	
		String requestString = new NodeJsGwRequest(idU,cmd,REQUEST_PASS).toString();
		return encrypt(requestString);
	}

    private String encrypt(String valueToEnc) throws Exception {
        // Sixty-four spaces are prepended before encryption. decrypt trims its result, so leading
        // and trailing whitespace of a reply is not kept.
        valueToEnc = "                                                                "+valueToEnc;
		byte[] encValue = cipher.encrypt(valueToEnc.getBytes());
		String encryptedValue = Base64.encode(encValue);
        return encryptedValue;
    }

    private String decrypt(String encryptedValue) throws Exception  {
        // The reply is Base64-decoded, decrypted, read as UTF-8 and trimmed. Any failure throws,
        // and send turns that into null.
        return new String(cipher.decrypt(Base64.decode(encryptedValue)), "UTF-8").trim();
	}
	
}
