/*
 * Stand-in for the dictionary server, outside code that can't be had. It serves the dictionary
 * files of one directory on loopback, in the two ways the app reads them:
 *
 *   <any path>?file=NAME&header     no body; X-MSDict-Record-Count (records in NAME) and
 *                                   X-MSDict-Total-Length (its size), content type
 *                                   aplication/x-msdict-header
 *   <any path>?file=NAME&record=N   record N of NAME (a PDB container), content type
 *                                   aplication/x-msdict-record, X-MSDict-Timestamp the file's time
 *   /dicts/NAME                     the whole file, or its rest from "Range: bytes=N-" (206 with
 *                                   Content-Range), with Content-Length and Last-Modified
 *
 * The app's hosts are pointed at it with the system property msdict.server.<host>=getAddress().
 * Use: new DictionaryServer(dir) starts it; stop() ends it.
 */
package dictserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DictionaryServer extends LoopbackServer {

	private final File dir;
	private volatile long cutAfter = -1;

	public DictionaryServer(File dir) throws IOException {
		this.dir = dir;
	}

	/**
	 * The next whole-file response breaks off after this many bytes, as a dropped connection does.
	 */
	public void cutAfter(long bytes) {
		cutAfter = bytes;
	}

	@Override
	void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			if (path.startsWith("/dicts/")) {
				sendFile(exchange, new File(dir, path.substring("/dicts/".length())));
			} else if (query != null && param(query, "file") != null) {
				File file = new File(dir, param(query, "file"));
				if (!file.isFile()) {
					sendText(exchange, 404, "No dictionary " + file.getName());
				} else if (param(query, "header") != null) {
					sendHeader(exchange, file);
				} else if (param(query, "record") != null) {
					sendRecord(exchange, file, Integer.parseInt(param(query, "record")));
				} else {
					sendText(exchange, 400, "Neither header nor record asked");
				}
			} else {
				sendText(exchange, 404, "Not found");
			}
		} catch (RuntimeException e) {
			sendText(exchange, 400, String.valueOf(e.getMessage()));
		}
	}

	/** The value of a query parameter, "" for one without a value, null when absent. */
	static String param(String query, String name) throws IOException {
		for (String part : query.split("&")) {
			int eq = part.indexOf('=');
			String key = eq < 0 ? part : part.substring(0, eq);
			if (key.equals(name))
				return eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8");
		}
		return null;
	}

	/** The start offsets of the records of a PDB file, following chained record lists. */
	static List<Long> recordOffsets(File file) throws IOException {
		List<Long> offsets = new ArrayList<Long>();
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			long list = 72;
			while (true) {
				in.seek(list);
				long next = in.readInt() & 0xffffffffL;
				int count = in.readUnsignedShort();
				for (int i = 0; i < count; i++) {
					offsets.add(in.readInt() & 0xffffffffL);
					in.readInt();
				}
				if (next == 0)
					break;
				list = next;
			}
		} finally {
			in.close();
		}
		return offsets;
	}

	void sendHeader(HttpExchange exchange, File file) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "aplication/x-msdict-header");
		exchange.getResponseHeaders().set("X-MSDict-Record-Count",
				String.valueOf(recordOffsets(file).size()));
		exchange.getResponseHeaders().set("X-MSDict-Total-Length", String.valueOf(file.length()));
		exchange.sendResponseHeaders(200, -1);
	}

	void sendRecord(HttpExchange exchange, File file, int record) throws IOException {
		List<Long> offsets = recordOffsets(file);
		if (record < 0 || record >= offsets.size()) {
			sendText(exchange, 404, "No record " + record);
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		int start = offsets.get(record).intValue();
		int end = record + 1 < offsets.size() ? offsets.get(record + 1).intValue() : data.length;
		exchange.getResponseHeaders().set("Content-Type", "aplication/x-msdict-record");
		exchange.getResponseHeaders().set("X-MSDict-Timestamp", String.valueOf(file.lastModified()));
		exchange.sendResponseHeaders(200, end - start);
		OutputStream out = exchange.getResponseBody();
		out.write(data, start, end - start);
		out.close();
	}

	void sendFile(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			sendText(exchange, 404, "No file " + file.getName());
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		int from = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && range.endsWith("-"))
			from = Integer.parseInt(range.substring(6, range.length() - 1));
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(file.lastModified())));
		if (range != null) {
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			exchange.sendResponseHeaders(206, data.length - from);
		} else {
			exchange.sendResponseHeaders(200, data.length - from);
		}
		OutputStream out = exchange.getResponseBody();
		long cut = cutAfter;
		if (cut >= 0 && cut < data.length - from) {
			// a dropped connection: part of the body, then the socket closes
			cutAfter = -1;
			out.write(data, from, (int) cut);
			out.flush();
			throw new IOException("connection cut");
		}
		out.write(data, from, data.length - from);
		out.close();
	}

	static void sendText(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
