/*
 * A stand-in for the game's online score server, for trying the online scores on this machine.
 * It is not the real server: it only keeps what it is sent and answers from that.
 *
 * Start it (Java 11 or later) with
 *
 *     java stubs/ScoreServer.java 8642 /tmp/dcwind-scores.txt
 *
 * and put `DCWind-Score-URL: http://127.0.0.1:8642/score` in the game's JAD. It listens on
 * 127.0.0.1 only. The game sends GET /score?player=ID&points=TOTAL, its id and its total points;
 * the server keeps each player's latest total in the file (lines "ID TOTAL") and answers with
 * three numbers, "TOTAL RANK PLAYERS": the player's total, its place among all players it knows
 * (1 the most points) and how many players that is.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path file = Path.of(args[1]);
        Map<String, Integer> totals = new LinkedHashMap<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) {
                String[] parts = line.trim().split(" ");
                if (parts.length == 2) {
                    totals.put(parts[0], Integer.parseInt(parts[1]));
                }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/score", exchange -> {
            Map<String, String> query = new LinkedHashMap<>();
            String raw = exchange.getRequestURI().getQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            String player = query.get("player");
            int points;
            try {
                points = Integer.parseInt(query.get("points"));
            } catch (NumberFormatException e) {
                player = null;
                points = 0;
            }
            int status = 400;
            String answer = "player and points are needed\n";
            if (player != null) {
                synchronized (totals) {
                    totals.put(player, points);
                    List<String> lines = new ArrayList<>();
                    int rank = 1;
                    for (Map.Entry<String, Integer> entry : totals.entrySet()) {
                        lines.add(entry.getKey() + " " + entry.getValue());
                        if (entry.getValue() > points) {
                            rank++;
                        }
                    }
                    Files.write(file, lines);
                    status = 200;
                    answer = points + " " + rank + " " + totals.size() + "\n";
                }
            }
            byte[] body = answer.getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Score server stand-in on http://127.0.0.1:" + port + "/score, keeping " + file);
    }
}
