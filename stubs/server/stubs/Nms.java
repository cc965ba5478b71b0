/*
 * Stand-in for the maker's NMS push server (which cannot be had here), on 127.0.0.20:4001: it keeps
 * the push token of each installation. AAT registers one (AAT_OK), DAT removes it (AAT_DEL, or NODATA
 * when the installation has none).
 */
package stubs;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class Nms extends EncryptedLineServer {

	public static final String ADDRESS = "127.0.0.20";
	public static final int PORT = 4001;

	/** Push tokens by installation (idU) */
	public final Map<String, String> tokens = new HashMap<String, String>();

	public Nms() {
		super("PLACEHOLDER_NMS_KEY_32_BYTES_000");
	}

	public void start() throws java.io.IOException {
		start(ADDRESS, PORT);
	}

	@Override
	synchronized JsonObject answer(JsonObject request) {
		String id = request.get("id").getAsString();
		String command = request.get("ms").getAsString();
		String token = request.get("vl").getAsString();
		String result;
		if (command.startsWith("AAT,")) {
			tokens.put(id, token);
			result = "AAT_OK";
		} else if (command.equals("DAT/") && token.equals(tokens.get(id))) {
			tokens.remove(id);
			result = "AAT_DEL";
		} else {
			result = "NODATA";
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("id", id);
		answer.addProperty("ms", result);
		return answer;
	}
}
