/*
 * Stand-in web worklist server: it answers the worklist POST of WorklistService with the XML
 * that WorklistService.formatWorklistXml reads. The patients come from a data file, one a line:
 * "patientID;lastName;firstName;birthDate;sex". The device address ends in "?query=", so the
 * posted value is the query parameter "id^family^given"; an empty part matches any value and
 * '*' matches any run of characters, letter case aside. Any other request gets 404.
 * Run it with: java WebWorklistServer.java <data file> <port>
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class WebWorklistServer {

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String query = exchange.getRequestURI().getRawQuery();
            String[] keys = query == null || !query.matches("query=[^&]*") ? new String[0]
                    : URLDecoder.decode(query.substring("query=".length()), StandardCharsets.UTF_8).split("\\^", -1);
            if (!"POST".equals(exchange.getRequestMethod()) || keys.length != 3) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<worklist>\n");
            for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
                String[] patient = (line + ";;;;").split(";", -1);
                if (!line.isBlank() && matches(keys[0], patient[0]) && matches(keys[1], patient[1])
                        && matches(keys[2], patient[2])) {
                    xml.append("<patient><patientID>").append(escape(patient[0])).append("</patientID><patientLastName>")
                            .append(escape(patient[1])).append("</patientLastName><patientFirstName>")
                            .append(escape(patient[2])).append("</patientFirstName><patientBirthDate>")
                            .append(escape(patient[3])).append("</patientBirthDate><patientSex>")
                            .append(escape(patient[4])).append("</patientSex></patient>\n");
                }
            }
            byte[] body = xml.append("</worklist>\n").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Web worklist server on port " + args[1] + " serving " + data);
    }

    private static boolean matches(String key, String value) {
        if (key.isEmpty()) {
            return true;
        }
        String regex = Arrays.stream(key.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
