/*
 * Stand-in for the app's API server, which isn't here: it serves a site folder on this machine.
 * "setup" answers the folder's setup file; "update?timestamp=T" answers the files changed after T
 * (epoch seconds), the files gone since the server started and the time now; any other path
 * answers that file, or 404. It prints each request line, so the device's parameters show.
 * Run: java stubs/host/com/fenvevio/contact/host/ApiServer.java <site folder> <port>
 */
package com.fenvevio.contact.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ApiServer {

    /** The request lines, as printed. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final Path site;
    private final Set<String> initialFiles;
    private final HttpServer server;

    public ApiServer(String site, int port) throws IOException {
        this.site = Paths.get(site);
        initialFiles = files().keySet();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Each file's path in the site, with the time it last changed in epoch seconds. */
    private Map<String, Long> files() throws IOException {
        Map<String, Long> files = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(site)) {
            for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                files.put(site.relativize(file).toString().replace('\\', '/'), Files.getLastModifiedTime(file).to(TimeUnit.SECONDS));
            }
        }
        return files;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        System.out.println(line);
        requests.add(line);
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = null;
        if (path.equals("update")) {
            Matcher timestamp = Pattern.compile("(^|&)timestamp=(\\d+)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            body = update(timestamp.find() ? Long.parseLong(timestamp.group(2)) : 0).getBytes(StandardCharsets.UTF_8);
        } else if (Files.isRegularFile(site.resolve(path))) {
            body = Files.readAllBytes(site.resolve(path));
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private String update(long since) throws IOException {
        Map<String, Long> files = files();
        List<String> changed = new ArrayList<>();
        files.forEach((file, time) -> {
            if (time > since && !file.equals("setup")) changed.add(file);
        });
        List<String> gone = new ArrayList<>(initialFiles);
        gone.removeAll(files.keySet());
        return "{\"update\": " + json(changed) + ", \"delete\": " + json(gone)
                + ", \"last_update\": \"" + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + "\"}";
    }

    private static String json(List<String> paths) {
        return paths.stream().map(p -> "\"" + p + "\"").collect(Collectors.joining(", ", "[", "]"));
    }

    public static void main(String[] args) throws IOException {
        new ApiServer(args[0], Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " on http://localhost:" + args[1] + "/");
    }
}
