// Stand-in for the Groq chat-completions service, not a language model: its answer repeats the last user message
// of the request and says how many messages it was sent.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ChatCompletionsServer {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/openai/v1/chat/completions", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            // No Authorization header is checked, so any apiKey is accepted; the real service
            // answers 401 to a bad key.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonArray messages = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("messages");
            String lastUserMessage = "";
            for (JsonElement element : messages) {
                if (element.getAsJsonObject().get("role").getAsString().equals("user")) {
                    lastUserMessage = element.getAsJsonObject().get("content").getAsString();
                }
            }
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", "You said \"" + lastUserMessage + "\" (" + messages.size() + " messages received)");
            JsonObject choice = new JsonObject();
            choice.add("message", message);
            JsonArray choices = new JsonArray();
            choices.add(choice);
            // The reply holds only choices, where the real service also sends fields such as id,
            // model and usage.
            JsonObject response = new JsonObject();
            response.add("choices", choices);
            byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Chat-completions stand-in listening on port " + server.getAddress().getPort());
    }
}
