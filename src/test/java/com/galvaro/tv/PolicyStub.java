/*
 * Runs stubs/PolicyServer.java beside the app, on 127.0.0.1:443, serving a folder: the plain
 * files in stubs/policy for the start, or a folder of a test's own that it writes policies into.
 */
package com.galvaro.tv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

final class PolicyStub implements AutoCloseable {
    final Path folder;
    private final Process server;
    private final java.util.Map<String, Integer> served = new java.util.concurrent.ConcurrentHashMap<>();

    PolicyStub(Path folder) throws Exception {
        this.folder = folder;
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/PolicyServer.java", "target/stub-server.p12", folder.toString())
                .redirectErrorStream(true).start();
        var lines = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line = lines.readLine();
        if (line == null || !line.contains("serves")) throw new IllegalStateException("policy server: " + line);
        System.out.println(line);
        Thread echo = new Thread(() -> lines.lines().forEach(served -> {
            System.out.println(served);
            if (served.contains(" GET /")) this.served.merge(served.split(" ")[3].substring(1), 1, Integer::sum);
        }));
        echo.setDaemon(true);
        echo.start();
    }

    /** How many times the file of that name has been asked for. */
    int served(String name) { return served.getOrDefault(name, 0); }

    /** Serves this text as the file of that name from now on. */
    void write(String name, String json) throws Exception {
        Files.writeString(folder.resolve(name), json);
    }

    @Override public void close() throws Exception {
        server.destroy();
        server.waitFor();
    }
}
