/*
 * Stand-in for the maker's NodeJS gateway (a server that commands the central units, which cannot be
 * had here), on 127.0.0.10:4001. It forwards each command to the central unit over UDP and answers
 * DELIVERED while it waits, then RETURN with the unit's reply, or TIMEOUT when the unit says nothing.
 */
package stubs;

import com.google.gson.JsonObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class Gateway extends EncryptedLineServer {

	public static final String ADDRESS = "127.0.0.10";
	public static final int PORT = 4001;
	private static final int TIMEOUT = 3000;

	/** Commands on their way to the unit, by installation and command: the reply, "" while waiting, null for none */
	private final Map<String, String[]> pending = new HashMap<String, String[]>();
	public int forwarded = 0;

	public Gateway() {
		super("AES256_KEY_PLACEHOLDER_32_BYTES!");
	}

	public void start() throws java.io.IOException {
		start(ADDRESS, PORT);
	}

	@Override
	JsonObject answer(JsonObject request) {
		final String command = request.get("ms").getAsString();
		String key = request.get("id") + "|" + command;
		String[] reply;
		synchronized (pending) {
			reply = pending.get(key);
			if (reply == null) {
				final String[] slot = {""};
				pending.put(key, reply = slot);
				forwarded++;
				new Thread() {
					public void run() {
						slot[0] = forward(command);
					}
				}.start();
			} else if (reply[0] == null || reply[0].length() > 0) {
				pending.remove(key);
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("id", request.get("id"));
		answer.addProperty("sn", "0");
		if (reply[0] == null) {
			answer.addProperty("ms", "TIMEOUT");
		} else if (reply[0].length() == 0) {
			answer.addProperty("ms", "DELIVERED");
		} else {
			answer.addProperty("ms", "RETURN");
			answer.addProperty("rc", reply[0]);
		}
		return answer;
	}

	/** The unit's reply without its closing '/', or null */
	private static String forward(String command) {
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(TIMEOUT);
			byte[] out = command.getBytes();
			s.send(new DatagramPacket(out, out.length, new InetSocketAddress(CentralUnit.ADDRESS, CentralUnit.PORT)));
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			s.receive(p);
			return new String(p.getData(), 0, p.getLength() - 1);
		} catch (Exception e) {
			return null; // no reply in time
		}
	}
}
