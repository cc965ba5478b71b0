/*
 * Stand-in for another phone with this app, sending its names and heating programs (a device, which
 * cannot be had here): it waits for the app to listen on UDP 6654, then sends an XML document in
 * datagrams ",,<n>,<last n>,,<part>" from 127.0.0.1. (The app acknowledges to port 6654 of the sender,
 * which on one host is the app's own listener, so the ACK is not awaited.)
 */
package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class OtherPhone {

	public static final int PORT = 6654;

	/** Sends the document in the given number of parts */
	public static void send(String xml, int parts) throws Exception {
		while (!CentralUnit.portInUse(PORT)) Thread.sleep(50);
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
			int size = (xml.length() + parts - 1) / parts;
			for (int i = 0; i < parts; i++) {
				String part = xml.substring(i * size, Math.min(xml.length(), (i + 1) * size));
				byte[] out = (",," + i + "," + (parts - 1) + ",," + part).getBytes("UTF-8");
				s.send(new DatagramPacket(out, out.length, InetAddress.getByName("127.0.0.1"), PORT));
			}
		}
	}
}
