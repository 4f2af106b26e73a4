package com.ellerel.sendtopacs.api;

import com.ellerel.sendtopacs.api.client.ApiServices;
import com.ellerel.sendtopacs.api.client.ClientServices;
import com.ellerel.sendtopacs.api.files.FileAutoForward;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.StationSettings;
import com.ellerel.utils.ObjectUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start: the part of the host program that loads this facade. It sets the app directory,
 * gives the client its station settings, starts the auto-forward on them, then runs one call a
 * line from standard input, "ClientServices.method [json]" or "ApiServices.method [json]", and
 * prints each result as one JSON line, or {"error": message}.
 */
public final class Main {

    private static final Logger LOG = LoggerFactory.getLogger(Main.class);
    private static final Map<String, Class<?>> SERVICES = Map.of("ClientServices", ClientServices.class,
            "ApiServices", ApiServices.class);

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        // With no argument this is Paths.get(""), which resolves to the current working directory
        // once made absolute.
        start(Paths.get(args.length > 0 ? args[0] : "").toAbsolutePath());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Autoflush is on so each result line reaches the reading process as soon as it is
        // printed, without waiting for a buffer to fill.
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        String line;
        while ((line = in.readLine()) != null) {
            // Blank lines get no reply at all, so a reader cannot count on exactly one output line
            // per input line.
            if (!line.isBlank()) {
                out.println(call(line.trim()));
            }
        }
        // This is reached only when standard input ends. System.exit then stops the JVM even if
        // job threads started by earlier calls are still running.
        ClientServices.close();
        System.exit(0);
    }

    /**
     * Sets the app directory, loads its translation file, gives the client its settings and starts
     * the auto-forward, which restarts whenever the settings are saved.
     */
    public static FileAutoForward start(Path appDirectory) {
        Config.setAppDirectory(appDirectory);
        Config.loadLanguage();
        StationSettings settings = new StationSettings();
        settings.setPrivateConfigData(Config.getPrivateData(""));
        ClientServices.client.setSettings(settings);
        FileAutoForward autoForward = new FileAutoForward(settings);
        autoForward.start();
        // The first start is explicit above. From here on, each settings save calls start again on
        // the same FileAutoForward.
        settings.setSettingsUpdater(autoForward::start);
        return autoForward;
    }

    /**
     * Runs one call and gives its result as JSON.
     */
    public static String call(String line) {
        // The line is split at most once, so JSON with spaces stays whole: "ApiServices.worklist
        // {\"a\": 1}" gives the name and "{\"a\": 1}".
        String[] parts = line.split("\\s+", 2);
        // A name without a dot, such as "ClientServices", gives a single element and ends as an
        // unknown call.
        String[] name = parts[0].split("\\.", 2);
        Class<?> service = SERVICES.get(name[0]);
        Object[] args = parts.length > 1 ? new Object[]{parts[1]} : new Object[0];
        try {
            // getMethods lists only public methods, so private helpers such as getSettings can
            // never be reached. The first overload that matches wins.
            for (Method method : service == null || name.length < 2 ? new Method[0] : service.getMethods()) {
                if (method.getName().equals(name[1]) && Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == args.length
                        && (args.length == 0 || method.getParameterTypes()[0] == String.class)) {
                    // A void method yields null from invoke, which json prints as the literal
                    // null, so every call still produces one line.
                    return json(method.invoke(null, args));
                }
            }
            return error("Unknown call: " + parts[0]);
        } catch (InvocationTargetException e) {
            // The cause is unwrapped so the reply carries the service's own exception message
            // rather than the reflection wrapper.
            LOG.error("Failed call:{}", line, e.getCause());
            return error(e.getCause().getMessage());
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.error("Failed call:{}", line, e);
            return error(e.getMessage());
        }
    }

    private static String json(Object result) {
        return result == null ? "null" : ObjectUtils.stringJson(result);
    }

    private static String error(String message) {
        // String.valueOf turns a null message into "null"; Map.of rejects null values and would
        // otherwise throw here.
        return ObjectUtils.stringJson(Map.of("error", String.valueOf(message)));
    }
}
