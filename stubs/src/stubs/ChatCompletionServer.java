// Stand-in for the LLM host the AI translation talks to: an OpenAI-style chat completions server on
// 127.0.0.1. "POST .../chat/completions" answers in the shape LlmTranslator reads; its reply is
// computed from the request: each "N. [key] text" line of the user message (or, with a json_schema
// response format, each numbered item of the schema) comes back as "N. <prefix>text", so counts and
// numbers line up. It can answer an error status instead, or hold requests. Not part of the app.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatCompletionServer implements AutoCloseable {
    private static final Pattern LINE = Pattern.compile("(\\d+)\\. (?:\\[[^\\]]*\\] )?(.*)");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "chat-completion-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final CountDownLatch release = new CountDownLatch(1);
    /** Put before every translated text. */
    public final String prefix;
    /** The body and Authorization header of each request, in order. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    public final List<String> authorizations = new CopyOnWriteArrayList<>();
    /** When set, every request is answered with this status and an OpenAI-style error body. */
    public volatile int errorStatus;
    public volatile String errorMessage = "the stand-in refused";
    /** Requests after this many are held until {@link #close()}. */
    public volatile int answerFirst = Integer.MAX_VALUE;

    public ChatCompletionServer(String prefix) throws IOException {
        this(prefix, 0);
    }

    public ChatCompletionServer(String prefix, int port) throws IOException {
        this.prefix = prefix;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Answers with PREFIX on PORT (any free one when left out) until stopped, and prints the endpoint. */
    public static void main(String[] args) throws IOException {
        System.out.println(new ChatCompletionServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0).endpoint());
    }

    /** The endpoint to put in the settings, e.g. "http://127.0.0.1:40123/v1". */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    private void handle(HttpExchange exchange) {
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
                send(exchange, 404, error("unknown path"));
                return;
            }
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(request);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            authorizations.add(authorization == null ? "" : authorization);
            if (requests.size() > answerFirst) {
                release.await(30, TimeUnit.SECONDS);
                send(exchange, 503, error("held"));
                return;
            }
            if (errorStatus != 0) {
                send(exchange, errorStatus, error(errorMessage));
                return;
            }
            String content = request.has("response_format") ? schemaReply(request) : textReply(request);
            JSONObject reply = new JSONObject()
                .put("model", request.optString("model") + "-stand-in")
                .put("choices", new JSONArray().put(new JSONObject()
                    .put("finish_reason", "stop")
                    .put("message", new JSONObject().put("role", "assistant").put("content", content))))
                .put("usage", new JSONObject().put("prompt_tokens", 10).put("completion_tokens", 5));
            send(exchange, 200, reply.toString());
        } catch (Exception e) {
            send(exchange, 500, error(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /** "N. <prefix>text" for each numbered line after "Lines:" in the user message. */
    private String textReply(JSONObject request) throws JSONException {
        String user = request.getJSONArray("messages").getJSONObject(1).getString("content");
        String lines = user.substring(user.indexOf("\nLines:\n") + 8);
        StringBuilder reply = new StringBuilder();
        for (String line : lines.split("\n")) {
            if (line.isEmpty()) break;
            Matcher match = LINE.matcher(line);
            if (match.matches()) reply.append(match.group(1)).append(". ").append(prefix).append(match.group(2)).append('\n');
        }
        return reply.toString();
    }

    /** {"N": {source: original, target: prefix + original}} from the schema's numbered items. */
    private String schemaReply(JSONObject request) throws JSONException {
        JSONObject items = request.getJSONObject("response_format").getJSONObject("json_schema")
            .getJSONObject("schema").getJSONObject("properties");
        JSONObject reply = new JSONObject();
        for (Iterator<String> numbers = items.keys(); numbers.hasNext(); ) {
            String number = numbers.next();
            JSONObject languages = items.getJSONObject(number).getJSONObject("properties");
            JSONObject answer = new JSONObject();
            String original = null;
            String target = null;
            for (Iterator<String> keys = languages.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (languages.getJSONObject(key).has("const")) {
                    original = languages.getJSONObject(key).getString("const");
                    answer.put(key, original);
                } else {
                    target = key;
                }
            }
            reply.put(number, answer.put(target, prefix + original));
        }
        return reply.toString();
    }

    private static String error(String message) {
        return "{\"error\":{\"message\":" + JSONObject.quote(message) + "}}";
    }

    private static void send(HttpExchange exchange, int status, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        try {
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (IOException ignored) {
            // The client hung up (a stopped translation disconnects).
        }
    }

    @Override
    public void close() {
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
    }
}
