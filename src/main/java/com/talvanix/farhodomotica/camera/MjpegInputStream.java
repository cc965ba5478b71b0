package com.talvanix.farhodomotica.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Lee los fotogramas JPEG de un flujo multipart/x-mixed-replace (videostream.cgi).
 */
public class MjpegInputStream extends DataInputStream {
	private static final String LOG_TAG = "MjpegInputStream";

	/**
	 * 10 seconds, both to connect and for each read.
	 */
	private static final int CONN_TIMEOUT = 10*1000;
	private static final int FRAME_MAX_LENGTH = 40000;
	private static final String CONTENT_LENGTH = "Content-Length";

	/** The stream lives as long as its client */
	private DefaultHttpClient client;

	/** Abre el flujo de video de la camara; null si no se puede conectar. */
	public static MjpegInputStream read(String url) {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, CONN_TIMEOUT);
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		try {
			HttpResponse res = client.execute(new HttpGet(url));
			MjpegInputStream in = new MjpegInputStream(res.getEntity().getContent());
			// The client stays with the stream so that close() can shut its connection.
			in.client = client;
			return in;
		} catch (Exception e) {
			Log.e(LOG_TAG, "read()", e);
		}
		// Reached only when the request or reading the body threw.
		client.getConnectionManager().shutdown();
		return null;
	}

	public MjpegInputStream(InputStream in) {
		// The buffer size does not limit the frame size. readFully reads frames of any length.
		super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
	}

	/** Shuts the client down first: the video never ends, so closing the body alone would read on */
	@Override
	public void close() throws IOException {
		if (client != null) client.getConnectionManager().shutdown();
		super.close();
	}

	/** Cabecera de la parte: lineas hasta la linea en blanco. */
	private int readContentLength() throws IOException {
		// Stays -1 until a Content-Length header is seen, so blank lines before it, such as the
		// one after the boundary, do not end the header.
		int length = -1;
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = read()) != -1) {
			if (c == '\n') {
				// trim drops the '\r' of CRLF line endings.
				String header = line.toString("US-ASCII").trim();
				line.reset();
				// The header name is matched without regard to case. "Content-Length: 15324" gives
				// 15324.
				if (header.regionMatches(true, 0, CONTENT_LENGTH, 0, CONTENT_LENGTH.length())) {
					length = Integer.parseInt(header.substring(header.indexOf(':') + 1).trim());
				} else if (header.length() == 0 && length >= 0) {
					return length;
				}
			} else {
				line.write(c);
			}
		}
		// The stream ended before a complete part header was read.
		throw new IOException("End of the video stream");
	}

	public Bitmap readMjpegFrame() throws IOException {
		// Exactly Content-Length bytes follow the blank line. readFully blocks until it has them
		// all, or throws at end of stream.
		byte[] frameData = new byte[readContentLength()];
		readFully(frameData);
		// decodeByteArray returns null if the bytes do not decode to an image.
		return BitmapFactory.decodeByteArray(frameData, 0, frameData.length);
	}
}
