/*
 * Stand-in for the pronunciation audio server, outside code that can't be had. On loopback it
 * answers the play urls the app's url builders make (".../playN?...&outFmt=wav&wordId=W" and
 * ".../play?...&outFmt=wav&wordId=W"): the sound held for the word W as audio/x-wav, or, for a
 * word it holds no sound for, a text/plain message as the real server does.
 *
 * The app's hosts are pointed at it with the system property msdict.server.<host>=getAddress().
 * Use: new AudioServer() starts it, addSound(word, wav) gives it a sound, stop() ends it.
 */
package dictserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioServer extends LoopbackServer {

	private final Map<String, byte[]> sounds = new ConcurrentHashMap<String, byte[]>();

	public AudioServer() throws IOException {
	}

	/** Holds the sound of a word: the bytes of a WAV file. */
	public void addSound(String word, byte[] wav) {
		sounds.put(word, wav);
	}

	@Override
	void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String word = query != null ? DictionaryServer.param(query, "wordId") : null;
		if (!(path.endsWith("/playN") || path.endsWith("/play")) || word == null) {
			DictionaryServer.sendText(exchange, 404, "Not found");
			return;
		}
		byte[] wav = sounds.get(word);
		if (wav == null) {
			DictionaryServer.sendText(exchange, 200, "No sound for the word " + word);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
		exchange.sendResponseHeaders(200, wav.length);
		OutputStream out = exchange.getResponseBody();
		out.write(wav);
		out.close();
	}
}
