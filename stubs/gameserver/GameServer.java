package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the game's server, JDK only: java stubs/gameserver/GameServer.java PORT FOLDER.
 * POST /api/app/version answers FOLDER/version.json, POST /log/apk/log/report prints the posted
 * logContent, and GET serves FOLDER's other files.
 */
public class GameServer {

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/app/version", exchange -> send(exchange, 200, Files.readAllBytes(folder.resolve("version.json"))));
        server.createContext("/log/apk/log/report", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : form.split("&")) {
                if (field.startsWith("logContent=")) {
                    System.out.println("crash report:\n" + URLDecoder.decode(field.substring(11), StandardCharsets.UTF_8));
                }
            }
            send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("game server stand-in on port " + args[0] + ", serving " + folder);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
