// Dashboard stand-in: a plain replacement for the dashboard server (and the licence server
// behind it, which always refuses) that the gateway app talks to. It is not the real dashboard.
// Run from the project's root: java stubs/DashboardStub.java [port] [settings file]
// It listens on 127.0.0.1, prints the QR payload to scan, answers GET /poll with the settings
// file (edit it while it runs), always adding is_licensed false and a licence message, answers
// a wrong X-API-KEY with 401, and prints each POST /report and /disconnect it receives.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class DashboardStub {
    static final String LICENCE_MESSAGE = "No licence for this device: the dashboard stand-in always refuses.";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path settings = Path.of(args.length > 1 ? args[1] : "stubs/settings.json");
        String apiKey = UUID.randomUUID().toString();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-KEY"))) {
                respond(exchange, 401, "{\"error\": \"wrong api key\"}");
            } else if (path.equals("/poll") && exchange.getRequestMethod().equals("GET")) {
                // The settings object, its closing brace replaced by the licence refusal.
                String json = Files.readString(settings).trim();
                json = json.substring(0, json.lastIndexOf('}')).trim();
                respond(exchange, 200, json + (json.endsWith("{") ? "" : ",")
                        + " \"is_licensed\": false, \"license_message\": \"" + LICENCE_MESSAGE + "\"}");
            } else if ((path.equals("/report") || path.equals("/disconnect")) && exchange.getRequestMethod().equals("POST")) {
                System.out.println(path + " " + body);
                respond(exchange, 200, "{}");
            } else {
                respond(exchange, 404, "{\"error\": \"not found\"}");
            }
        });
        server.start();
        System.out.println("Dashboard stand-in on http://127.0.0.1:" + server.getAddress().getPort() + ", QR payload to scan:");
        System.out.println("{\"endpoint\": \"http://127.0.0.1:" + server.getAddress().getPort()
                + "\", \"api_key\": \"" + apiKey + "\", \"name\": \"Dashboard stand-in\"}");
    }

    static void respond(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
