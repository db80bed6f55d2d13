/*
 * Stand-in for the studio's server, which can't be had here: answers each GET with the file at
 * the request's path (query ignored) under the data folder it is given, 404 otherwise. The JVM's
 * hosts file (stubs/backend/hosts) points the server's host name at 127.0.0.1, where this listens
 * for HTTPS on port 443 with the JVM's default key store (javax.net.ssl.keyStore).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class StudioServer {

	private final HttpsServer server;

	public StudioServer(final File dataFolder) throws IOException, NoSuchAlgorithmException {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(dataFolder, exchange.getRequestURI().getPath());
				boolean found = exchange.getRequestMethod().equals("GET") && file.isFile();
				byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
				exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}
