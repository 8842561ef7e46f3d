/*
 * Stand-in for the market data server that the page downloads from. Listens on 127.0.0.1 only.
 * Run: java stubs/PriceServer.java PORT FILE, where FILE holds lines SYMBOL,yyyymmdd,close and is
 * re-read on every request.
 * GET /pack         every symbol as "@SYMBOL\n" followed by its "yyyymmdd,close\n" rows
 * GET /last/SYMBOL  the latest close as text; 404 "unknown symbol" for a symbol the file lacks
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PriceServer {
    public static void main(String[] args) throws IOException {
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", x -> {
            Map<String, TreeMap<String, String>> rows = read(file);
            String path = x.getRequestURI().getPath();
            if (path.equals("/pack")) {
                StringBuilder sb = new StringBuilder();
                rows.forEach((sym, days) -> {
                    sb.append('@').append(sym).append('\n');
                    days.forEach((d, c) -> sb.append(d).append(',').append(c).append('\n'));
                });
                answer(x, 200, sb.toString());
            } else if (path.startsWith("/last/") && rows.containsKey(path.substring(6))) {
                answer(x, 200, rows.get(path.substring(6)).lastEntry().getValue());
            } else if (path.startsWith("/last/")) {
                answer(x, 404, "unknown symbol");
            } else {
                answer(x, 404, "not found");
            }
        });
        server.start();
        System.out.println("PriceServer on http://127.0.0.1:" + args[0]);
    }

    static Map<String, TreeMap<String, String>> read(Path file) throws IOException {
        Map<String, TreeMap<String, String>> rows = new TreeMap<>();
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (String line : lines) {
            String[] f = line.trim().split(",");
            if (f.length == 3) rows.computeIfAbsent(f[0], k -> new TreeMap<>()).put(f[1], f[2]);
        }
        return rows;
    }

    static void answer(HttpExchange x, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
