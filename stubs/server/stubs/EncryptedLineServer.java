/*
 * What the maker's two servers (the NodeJS gateway and the NMS push server) share, as the app
 * talks to them: a TCP server on loopback where each line is 64 spaces + JSON, AES/CBC/PKCS5Padding
 * with a zero IV, in Base64; each reply goes back the same way on one line (in two parts when split).
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

abstract class EncryptedLineServer {

	private final byte[] key;
	private ServerSocket server;
	/** Each reply is sent in two parts */
	public boolean split = false;

	EncryptedLineServer(String key) {
		this.key = key.getBytes();
	}

	/** The answer to one request, null for none */
	abstract JsonObject answer(JsonObject request) throws Exception;

	public void start(String address, int port) throws IOException {
		server = new ServerSocket();
		server.bind(new InetSocketAddress(address, port));
		Thread t = new Thread() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						new Thread() {
							public void run() {
								serve(s);
							}
						}.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try {
			server.close();
		} catch (Exception ignored) {}
	}

	private void serve(Socket s) {
		try (Socket socket = s;
			 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			 PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
			String line;
			while ((line = in.readLine()) != null) {
				JsonObject reply = answer(new Gson().fromJson(crypt(Cipher.DECRYPT_MODE, line), JsonObject.class));
				if (reply == null) continue;
				String encrypted = crypt(Cipher.ENCRYPT_MODE, "                                                                " + reply);
				if (split) { // the line's start arrives first, as over a slow network
					out.print(encrypted.substring(0, 16));
					out.flush();
					Thread.sleep(100);
					encrypted = encrypted.substring(16);
				}
				out.println(encrypted);
			}
		} catch (Exception e) {
			// the app went away
		}
	}

	private String crypt(int mode, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		if (mode == Cipher.ENCRYPT_MODE) return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), "UTF-8").trim();
	}
}
