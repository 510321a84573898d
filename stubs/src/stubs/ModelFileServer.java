// Stand-in for the model hosts (huggingface.co, modelscope.cn) and the online library's host: a
// static file server on 127.0.0.1 that serves the files of one folder by path (library.json, packs,
// images, models), and 404 for anything else. Like the model hosts, a ".../resolve/<revision>/<file>"
// path answers 302 to "/<file>", and a file answers 200, or 206 for "Range: bytes=N-" (416 when N is
// past the end). Not part of the app.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ModelFileServer implements AutoCloseable {
    private final HttpServer server;
    private final File root;
    /** The Range header of each file request, or "" when there was none. */
    public final List<String> ranges = new CopyOnWriteArrayList<>();

    public ModelFileServer(File root) throws IOException {
        this(root, 0);
    }

    public ModelFileServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves FOLDER on PORT (any free one when left out) until stopped, and prints the base URL. */
    public static void main(String[] args) throws IOException {
        System.out.println(new ModelFileServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0).url());
    }

    /** The base URL, e.g. "http://127.0.0.1:40123". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int resolve = path.indexOf("/resolve/");
        if (resolve >= 0) {
            String rest = path.substring(resolve + "/resolve/".length());
            exchange.getResponseHeaders().set("Location", "/" + rest.substring(rest.indexOf('/') + 1));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        File file = new File(root, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "" : range);
        long length = file.length();
        long start = range != null && range.startsWith("bytes=") ? Long.parseLong(range.substring(6, range.indexOf('-'))) : 0;
        if (start >= length && range != null) {
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        if (range != null) exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        exchange.sendResponseHeaders(range != null ? 206 : 200, length - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
