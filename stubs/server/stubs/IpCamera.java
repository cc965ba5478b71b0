/*
 * Stand-in for an IP camera (a device, which cannot be had here): an HTTP server on
 * 127.0.0.<octet>:5000+<octet> that answers the CGI calls the app makes, as
 * ../shared/notes/camera.md describes them, from the settings it keeps. snapshot.cgi gives a
 * JPEG drawn from those settings and videostream.cgi a multipart stream of such JPEGs.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class IpCamera {

	public final String address;
	public final int port;
	public String password = "";
	/** Everything the camera has been set to: alias, alarm, schedule, mail, ftp, wifi, flip, mode, ... */
	public final Map<String, String> settings = new LinkedHashMap<String, String>();
	/** decoder_control commands received, in order */
	public final List<Integer> commands = new ArrayList<Integer>();
	public int reboots = 0;
	/** Access points the camera sees: ssid, mode, security */
	public final String[][] accessPoints = {{"HomeNet", "0", "4"}, {"Guest", "0", "0"}};

	private HttpServer server;
	private int frame = 0;

	public IpCamera(int octet) {
		address = "127.0.0." + octet;
		port = 5000 + octet;
		settings.put("id", "CAM00" + octet);
		settings.put("sys_ver", "17.25.2.30");
		settings.put("app_ver", "4.2.2.15");
		settings.put("alias", "Camera " + octet);
		settings.put("ftp_svr", "");
		settings.put("mail_user", "");
		settings.put("mail_pwd", "");
		for (int i = 1; i <= 4; i++) settings.put("mail_receiver" + i, "");
		settings.put("motion_armed", "0");
		settings.put("motion_sensitivity", "5");
		settings.put("schedule_enable", "0");
		for (String day : new String[]{"sun", "mon", "tue", "wed", "thu", "fri", "sat"}) {
			for (int i = 0; i < 3; i++) settings.put("schedule_" + day + "_" + i, "0");
		}
		settings.put("flip", "0");
		settings.put("mode", "0");
		settings.put("ssid", "");
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(address, port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		if (server != null) server.stop(0);
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		Map<String, String> q = query(ex);
		String pwd = q.containsKey("pwd") && !path.equals("set_ftp.cgi") && !path.equals("set_mail.cgi") ? q.get("pwd") : q.get("cam_pwd");
		if (!password.equals(pwd == null ? "" : pwd)) {
			reply(ex, 401, "text/plain", "401 Unauthorized".getBytes());
			return;
		}
		if (path.equals("videostream.cgi")) {
			stream(ex);
			return;
		}
		String body = "ok.\n";
		synchronized (this) {
			if (path.equals("get_params.cgi")) {
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> e : settings.entrySet()) {
					String key = e.getKey().startsWith("motion_") || e.getKey().startsWith("schedule_") ? "alarm_" + e.getKey() : e.getKey();
					boolean text = !key.startsWith("alarm_") && !key.equals("flip") && !key.equals("mode");
					sb.append("var ").append(key).append('=').append(text ? "'" + e.getValue() + "'" : e.getValue()).append(";\n");
				}
				body = sb.toString();
			} else if (path.equals("get_camera_params.cgi")) {
				body = "var flip=" + settings.get("flip") + ";\nvar mode=" + settings.get("mode") + ";\nvar resolution=32;\n";
			} else if (path.equals("get_status.cgi")) {
				body = "var id='" + settings.get("id") + "';\nvar alias='" + settings.get("alias") + "';\nvar alarm_status=0;\n";
			} else if (path.equals("snapshot.cgi")) {
				reply(ex, 200, "image/jpeg", jpeg());
				return;
			} else if (path.equals("camera_control.cgi")) {
				settings.put(q.get("param").equals("5") ? "flip" : "mode", q.get("value"));
			} else if (path.equals("decoder_control.cgi")) {
				commands.add(Integer.parseInt(q.get("command")));
			} else if (path.equals("set_alarm.cgi")) {
				settings.put("motion_armed", q.get("motion_armed"));
				settings.put("motion_sensitivity", q.get("motion_sensitivity"));
				for (String key : q.keySet()) {
					if (key.startsWith("schedule_")) settings.put(key, String.valueOf(Long.parseLong(q.get(key)) & 0xFFFFFFFFL));
				}
			} else if (path.equals("set_alias.cgi")) {
				settings.put("alias", q.get("alias"));
			} else if (path.equals("set_users.cgi")) {
				password = q.get("pwd1");
			} else if (path.equals("set_ftp.cgi")) {
				settings.put("ftp_svr", q.get("svr"));
			} else if (path.equals("set_mail.cgi")) {
				settings.put("mail_user", q.get("sender"));
				settings.put("mail_pwd", q.get("pwd"));
				for (int i = 1; i <= 4; i++) settings.put("mail_receiver" + i, q.get("receiver" + i));
			} else if (path.equals("wifi_scan.cgi") || path.equals("reboot.cgi")) {
				if (path.equals("reboot.cgi")) reboots++;
			} else if (path.equals("get_wifi_scan_result.cgi")) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < accessPoints.length; i++) {
					sb.append("var ap_ssid[").append(i).append("]='").append(accessPoints[i][0]).append("';\n");
					sb.append("var ap_mode[").append(i).append("]=").append(accessPoints[i][1]).append(";\n");
					sb.append("var ap_security[").append(i).append("]=").append(accessPoints[i][2]).append(";\n");
				}
				body = sb.append("var ap_number=").append(accessPoints.length).append(";\n").toString();
			} else if (path.equals("set_wifi.cgi")) {
				settings.put("ssid", q.get("ssid"));
				settings.put("wpa_psk", q.get("wpa_psk"));
			} else {
				reply(ex, 404, "text/plain", "404 Not Found".getBytes());
				return;
			}
		}
		reply(ex, 200, "text/plain", body.getBytes("UTF-8"));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public synchronized int jpegsServed() {
		return frame;
	}

	/** A frame: its colour follows the flip setting, a bar moves with each frame */
	public synchronized byte[] jpeg() throws IOException {
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(40, 80 + 40 * Integer.parseInt(settings.get("flip")), 120));
		g.fillRect(0, 0, 160, 120);
		g.setColor(Color.WHITE);
		g.fillRect((frame++ * 8) % 160, 50, 8, 20);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private void stream(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
		ex.sendResponseHeaders(200, 0);
		try (OutputStream out = ex.getResponseBody()) {
			while (true) {
				byte[] jpeg = jpeg();
				out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
				out.write(jpeg);
				out.write("\r\n".getBytes());
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the viewer went away
		}
	}
}
