package com.ellerel.sendtopacs.api;

import com.ellerel.sendtopacs.api.settings.Config;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * One app directory for the test run, laid out by app/setup.sh with its licence server
 * stand-in on a free port, and the start run on it once.
 */
public final class TestApp {

    /** The project's root; the tests run in api. */
    public static final Path ROOT = Path.of("").toAbsolutePath().getParent();
    public static final Path APP_DIR;
    private static final List<Process> HOSTS = new ArrayList<>();

    static {
        try {
            APP_DIR = Files.createTempDirectory("sendtopacs-app");
            run("bash", ROOT.resolve("api/app/setup.sh").toString(), APP_DIR.toString());
            int port = start(APP_DIR, "java", ROOT.resolve("stubs/licence-server/LicenceServer.java").toString());
            Files.writeString(APP_DIR.resolve("application.properties"),
                    "licUrl=http://127.0.0.1:" + port + "/licence\n");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> HOSTS.forEach(Process::destroyForcibly)));
            // Where the start, run from the app directory, puts the public directory on this system.
            Config.setAppPublicDirectory(Files.createDirectories(APP_DIR.resolve("SendToPACS")));
            Main.start(APP_DIR);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private TestApp() {
    }

    public static void run(String... cmd) {
        try {
            if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
                throw new IllegalStateException("Failed: " + String.join(" ", cmd));
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts a server in the folder with a free port as its last argument and waits until it
     * listens; it is stopped when the tests end.
     */
    public static int start(Path folder, String... command) throws IOException {
        int port = freePort();
        List<String> cmd = new ArrayList<>(List.of(command));
        cmd.add(Integer.toString(port));
        Process process = new ProcessBuilder(cmd).directory(folder.toFile()).redirectErrorStream(true)
                .redirectOutput(folder.resolve(Path.of(command[command.length - 1]).getFileName() + ".log").toFile())
                .start();
        HOSTS.add(process);
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return port;
            } catch (IOException e) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        throw new IllegalStateException(command[0] + " did not start");
    }

    /**
     * One call through the start, its JSON answer read back.
     */
    public static JsonNode call(String line) {
        try {
            return new ObjectMapper().readTree(Main.call(line));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
