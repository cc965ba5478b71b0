/*
 * Sends a text command and returns the reply text. It goes either over UDP to a configured address
 * and port or, when the type is GATEWAY_NODE_JS, through a NodeJsGwHandler over TCP, in which case
 * the rc field of the reply is returned. Address, port and type are set by the four-argument
 * constructor, setServerURL or setServerUrlGw, and each send reads them at call time. The
 * one-argument constructor leaves the address null and the type LAN, so a target must be set
 * before sending over UDP.
 */
package com.talvanix.farhodomotica.comms;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import com.talvanix.farhodomotica.utils.Constants;

public class UDPConnection {

	public enum ConnType{LAN,REMOTE,GATEWAY_NODE_JS};
	
	private static final String LOG_TAG = "UDPConnection";


	private InetAddress mAddress;
	private int mPort;
	
	private ConnType connectionType = ConnType.LAN;
	
	
	/**
	 * Stays null when the gateway host fails to resolve in a constructor. It is used only when
	 * connectionType is GATEWAY_NODE_JS.
	 */
	private NodeJsGwHandler gwNodeJsHandler = null;

	public UDPConnection(String idu){
		try {
			this.gwNodeJsHandler = new NodeJsGwHandler(idu, Globals.HOST_GW_NODE_JS, Globals.PORT_GW_NODE_JS);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	
	}
	
	public UDPConnection(String idu, int port, String address, ConnType type) throws UnknownHostException {
		setAddress(InetAddress.getByName(address));
		setPort(port);
		setConnType(type);
		try {
			this.gwNodeJsHandler = new NodeJsGwHandler(idu, Globals.HOST_GW_NODE_JS, Globals.PORT_GW_NODE_JS);
		} catch (UnknownHostException e) {
			e.printStackTrace();

		}
	}

	/**
	 * If the gateway name fails to resolve, the address keeps its previous value, but the port and
	 * type still change.
	 */
	public void setServerUrlGw(){
		try {
			setAddress(InetAddress.getByName(Globals.HOST_GW_NODE_JS));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		setPort(Globals.PORT_GW_NODE_JS);
		setConnType(ConnType.GATEWAY_NODE_JS);
	}

	public void setServerURL(String address, int port, ConnType type) throws UnknownHostException{
		setAddress(InetAddress.getByName(address));
		setPort(port);
		setConnType(type);
	}
	
	
	private void setAddress(InetAddress address){
		this.mAddress = address;
	}
	private void setPort(int port){
		this.mPort = port;
	}

	private void setConnType(ConnType type){
		this.connectionType = type;
	}

	public ConnType getConnectionType(){
		return this.connectionType;
	}

	public String getAddressAsString(){
		return this.mAddress.getHostAddress();
	}

	public int getPort(){
		return this.mPort;
	}


	/**
	 * Opens a fresh socket per call and reads no reply. A SocketException is printed rather than
	 * thrown, while other IOExceptions from send propagate after the socket is closed.
	 */
	public void sendDatagram(String msg) throws IOException{
		DatagramSocket s = null;
		try {
			s = new DatagramSocket();
			byte[] byteMsg = msg.getBytes();
			DatagramPacket packet = new DatagramPacket(byteMsg, byteMsg.length, mAddress, mPort);
			s.send(packet);
		}
		catch(SocketException ex){
			ex.printStackTrace();
		}
		finally{
			try{
				s.close();
			}catch(Exception ignored){}
		}
	}
	
	/**
	 * Uses the caller's socket so the reply can be received on the same local port the request
	 * left from.
	 */
	private void sendDatagram(DatagramSocket socket, String msg) throws IOException{
		byte[] byteMsg = msg.getBytes();
		DatagramPacket packet = new DatagramPacket(byteMsg, byteMsg.length, mAddress, mPort);
		socket.send(packet);		
	}
	
	protected static final int RESP_MAX_SIZE = 1024;
	private static String receiveMsg(DatagramSocket socket) throws IOException{
		byte buffer[] = new byte[RESP_MAX_SIZE];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		socket.receive(packet);
		// The final byte of each datagram is dropped, so a 5-byte packet gives a 4-character
		// string. Datagrams longer than 1024 bytes are cut to the buffer size.
		String resp = new String(packet.getData(), 0, packet.getLength() - 1);
		return resp;
	}

	
	
	private static String receiveMsgAsString(DatagramSocket socket, int retries, int firstTimeout) throws IOException{
		try {
			socket.setSoTimeout(firstTimeout);	
		} catch (SocketException e1) {
			e1.printStackTrace();
			return null;
		}
		
		String resp = "";
		byte buffer[] = new byte[RESP_MAX_SIZE];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		for(int i=1; i<=retries; i++){
			try {
				socket.receive(packet);
				resp = new String(packet.getData(), 0, packet.getLength() - 1);
			} catch (SocketTimeoutException e) {
				if(i == 1){ 
					try {
						socket.setSoTimeout(Constants.TIMEOUT_5);
					} catch (SocketException e1) {
						e1.printStackTrace();
						return null;
					}
				}				
				if( i == retries){
					return null;
				}
			}
		}
		return resp; 		
	}
	
	public String sendDataAndRcvResp(String msg){
		return sendDataAndRcvResp(msg, Constants.RETRIES, Constants.TIMEOUT_5);
	}
	/**
	 * Each attempt resends the message and then waits for a reply. The first wait uses
	 * firstTimeout and every later one uses Constants.TIMEOUT_5. Returns null when every attempt
	 * fails, and an empty string when retries is 0 or less, since the loop never runs.
	 */
	public String sendDataAndRcvResp(String msg, int retries, int firstTimeout){
		DatagramSocket s = null;
		try {
			s = new DatagramSocket();
		} catch (SocketException e1) {
			e1.printStackTrace();
			return null;
		}
		String resp = "";

		if(this.connectionType != ConnType.GATEWAY_NODE_JS) {
		
		try {			
			s.setSoTimeout(firstTimeout);
		} 
		catch (SocketException e) {
			e.printStackTrace();
		}
		for(int i=1; i<=retries; i++){
			try {
				sendDatagram(s, msg);
				resp = receiveMsg(s);		
				// A reply ends the loop at once. Any exception, including a receive timeout, moves
				// on to the next attempt.
				break;
			} catch (Exception e) {
				if(i == 1){ 
					try {
						s.setSoTimeout(Constants.TIMEOUT_5);
					} catch (SocketException e1) {
						e1.printStackTrace();
						resp = null;
						break;
					}
				}
				if( i == retries){
					resp = null;
					break;
				}
			}
		}
		try {
			s.close();		
		} catch (Exception ignored){} }
		else {
				// The datagram socket goes unused in gateway mode and is closed before the TCP
				// request.
				s.close();
				resp = gwNodeJsRequest(msg);
		}
		
		return resp;
	}
	
	
	private String gwNodeJsRequest(String msg){
		NodeJsGwResponse response = this.gwNodeJsHandler.request(msg);
		// Null from the handler (timeout, exhausted retries or failure) becomes null here;
		// otherwise the rc field is returned, which may itself be null.
		return  (response == null) ? null : response.getRc();
	}
	
	
	/**
	 * Being static, the first non-null result is cached for every instance and never refreshed. A
	 * null result is not cached, so the lookup runs again on the next call.
	 */
	private static String remotePublicAddress;
	public String getRemotePublicAddress(){
		if(remotePublicAddress == null){
			String result = sendDataAndRcvResp("OPIP/");
			// a null result would resolve to the loopback address
			if(result != null){
				try {
					// getByName accepts a literal address or resolves a host name. A failure
					// leaves the cache null.
					InetAddress addr = InetAddress.getByName(result);
					remotePublicAddress = addr.getHostAddress();
				} catch (Exception ex){}
			}
		}
		return remotePublicAddress;
	}
}
