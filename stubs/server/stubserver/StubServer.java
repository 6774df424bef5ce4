/*
 * Stand-in for the servers the app talks to and that are not here: the content server (zip-info
 * JSON and data zip), the survey host and the media-upload API. A small HTTP server on 127.0.0.1,
 * compiled with the tests and the start command only.
 *
 * GET and HEAD serve the files below the root folder, with Content-Length and Last-Modified; a
 * request for "x.zip" where only the folder "x" exists gets that folder zipped. A POST to
 * ".../rest/media/upload/" stores the parts of its multipart body in the uploads folder. Requests in
 * absolute form (GET http://host/path) are served by their path, so that http.proxyHost and
 * http.proxyPort can point the app's fixed hosts here (the tests fetch their https addresses over
 * http).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {

	public static final String UPLOAD_PATH = "/rest/media/upload/";

	private final HttpServer server;
	private volatile File root;
	private volatile File uploads;

	public StubServer(File root, File uploads) throws IOException {
		this.root = root;
		this.uploads = uploads;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + getPort() + path;
	}

	/** Serves another folder from now on, e.g. a fresh copy of the sample content for each test. */
	public void setFolders(File root, File uploads) {
		this.root = root;
		this.uploads = uploads;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if ("POST".equals(exchange.getRequestMethod()) && path.endsWith(UPLOAD_PATH)) {
				storeUpload(exchange);
			} else if ("GET".equals(exchange.getRequestMethod()) || "HEAD".equals(exchange.getRequestMethod())) {
				serveFile(exchange, path);
			} else {
				exchange.sendResponseHeaders(405, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private void serveFile(HttpExchange exchange, String path) throws IOException {
		File file = new File(root, path);
		File folder = new File(root, path.replaceAll("\\.zip$", ""));
		byte[] body;
		long lastModified;
		if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
			exchange.sendResponseHeaders(403, -1);
			return;
		} else if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
			lastModified = file.lastModified();
		} else if (path.endsWith(".zip") && folder.isDirectory()) {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				lastModified = zipFolder(folder, "", out);
			}
			body = zip.toByteArray();
		} else {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
		exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(lastModified)));
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
			exchange.sendResponseHeaders(200, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** Adds the folder's files to the zip and returns the newest modification time among them. */
	private long zipFolder(File folder, String prefix, ZipOutputStream out) throws IOException {
		long newest = folder.lastModified();
		File[] children = folder.listFiles();
		if (children == null) {
			return newest;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				newest = Math.max(newest, zipFolder(child, prefix + child.getName() + "/", out));
			} else {
				out.putNextEntry(new ZipEntry(prefix + child.getName()));
				out.write(Files.readAllBytes(child.toPath()));
				out.closeEntry();
				newest = Math.max(newest, child.lastModified());
			}
		}
		return newest;
	}

	/**
	 * Stores each part of the multipart body as a file named after the part, plus the query (the
	 * session) as "query", in a new numbered folder below uploads.
	 */
	private void storeUpload(HttpExchange exchange) throws IOException {
		Matcher boundaryMatcher = Pattern.compile("boundary=\"?([^\";]+)")
				.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
		if (!boundaryMatcher.find()) {
			exchange.sendResponseHeaders(400, -1);
			return;
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		// ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the body.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundaryMatcher.group(1);

		File folder;
		synchronized (this) {
			uploads.mkdirs();
			folder = new File(uploads, Integer.toString(uploads.list().length + 1));
			folder.mkdirs();
		}
		Files.write(new File(folder, "query").toPath(),
				String.valueOf(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));

		Pattern namePattern = Pattern.compile("name=\"([^\"]+)\"");
		int start = text.indexOf(delimiter);
		while (start >= 0 && !text.startsWith("--", start + delimiter.length())) {
			int headersEnd = text.indexOf("\r\n\r\n", start);
			int next = text.indexOf("\r\n" + delimiter, headersEnd);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			Matcher name = namePattern.matcher(text.substring(start, headersEnd));
			if (name.find()) {
				byte[] content = new byte[next - headersEnd - 4];
				System.arraycopy(body, headersEnd + 4, content, 0, content.length);
				Files.write(new File(folder, name.group(1)).toPath(), content);
			}
			start = next + 2;
		}
		exchange.sendResponseHeaders(200, 2);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write("OK".getBytes(StandardCharsets.UTF_8));
		}
	}
}
