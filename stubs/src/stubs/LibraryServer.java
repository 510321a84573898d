package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the online library's host: a static file server on 127.0.0.1 that serves the
 * files of a folder (library.json, packs, images) by path, and 404 for anything else.
 */
public final class LibraryServer implements AutoCloseable {
    private final HttpServer server;

    public LibraryServer(File root) throws IOException {
        this(root, 0);
    }

    public LibraryServer(File root, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.isFile() && file.getPath().startsWith(root.getCanonicalPath() + File.separator);
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException ignored) {
                // The client went away, e.g. a cancelled download.
            }
            exchange.close();
        });
        server.start();
    }

    /** Serves FOLDER on PORT (any free one when left out) until stopped, and prints the base address. */
    public static void main(String[] args) throws IOException {
        System.out.println(new LibraryServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0).url());
    }

    /** The base address, e.g. http://127.0.0.1:PORT/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
