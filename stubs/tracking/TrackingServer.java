// Stand-in for the FlexXGPS tracking server: a small working replacement, not the real server.
package tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers the app's configuration request from DATA_DIR/devices.txt (a line each:
 * id|seller|company|readSecs|transSecs|distMeters|driver) and stores what the seven data
 * endpoints get under DATA_DIR/&lt;imei&gt;/; a file DATA_DIR/&lt;imei&gt;/PEDIR_LOG asks once for
 * the log. Start: java stubs/tracking/TrackingServer.java PORT DATA_DIR
 */
public class TrackingServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("TrackingServer on http://127.0.0.1:" + server.getAddress().getPort() + "/ with " + args[1]);
    }

    /** Port 0 takes a free port; the server runs until stopped. */
    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, dataDir));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File dataDir) throws IOException {
        String answer;
        try {
            String endpoint = exchange.getRequestURI().getPath().substring(1);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> fields = type != null && type.startsWith("multipart/form-data")
                    ? multipart(body, type.substring(type.indexOf("boundary=") + 9)) : form(body);
            answer = answer(endpoint, fields, exchange.getRequestHeaders().getFirst("Host"), dataDir);
        } catch (Exception e) {
            answer = "ERRO";
        }
        byte[] reply = answer.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String answer(String endpoint, Map<String, String> fields, String host, File dataDir) throws IOException {
        if (endpoint.equals("tracking_config_android.php")) {
            String id = fields.get("IdEmp");
            String[] device = device(dataDir, id);
            if (device == null)
                device = new String[] {id, "x", "x", "5", "300", "20", "x"};
            return "0|" + id + "|" + device[1] + "|" + device[2] + "|" + device[3] + "|" + device[4] + "|" + device[5]
                    + "|http://" + host + "/|" + device[6];
        }

        String imei = fields.get("Imei");
        String[] device = device(dataDir, imei);
        if (device == null || !device[2].equals(fields.get("IdEmp")))
            return "ERRO";
        File dir = new File(dataDir, imei);
        dir.mkdirs();
        String dados = fields.get("dados");

        // What an endpoint gets is kept in DATA_DIR/<imei>/<endpoint>.txt; photos in a file of their own.
        File store = new File(dir, endpoint.replace(".php", ".txt"));
        switch (endpoint) {
            case "tracking_posicao_android.php":
            case "tracking_posicao_android_veiculo.php":
                StringBuilder records = new StringBuilder();
                for (String record : dados.replace("[#]", "").split("\\|")) {
                    if (record.isEmpty())
                        continue;
                    if (record.split(";", -1).length != 8)
                        return "ERRO";
                    records.append(record).append("|\n");
                }
                append(store, records.toString());
                return new File(dir, "PEDIR_LOG").delete() ? "LG" : "OK";
            case "tracking_pedidos_android.php":
            case "tracking_entregas_android.php":
                append(store, dados.replace("[#]", "\n"));
                return "OK";
            case "tracking_logs_android.php":
            case "tracking_logs_android_veiculo.php":
                append(store, dados + "\n");
                return "OK";
            case "tracking_fotos_android.php":
                Files.write(new File(dir, fields.get("Versao")).toPath(), Base64.getMimeDecoder().decode(dados));
                return "OK";
            default:
                return "ERRO";
        }
    }

    /** The devices.txt line of that id, split on '|', or null. */
    private static String[] device(File dataDir, String id) throws IOException {
        File devices = new File(dataDir, "devices.txt");
        if (id == null || !devices.exists())
            return null;
        for (String line : Files.readAllLines(devices.toPath(), StandardCharsets.ISO_8859_1)) {
            String[] device = line.trim().split("\\|", -1);
            if (device.length == 7 && device[0].equals(id))
                return device;
        }
        return null;
    }

    /** name=value&amp;... as the app sends it: split on the first '=', each side URL-decoded byte for byte. */
    private static Map<String, String> form(byte[] body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
        }
        return fields;
    }

    private static Map<String, String> multipart(byte[] body, String boundary) {
        Map<String, String> fields = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + boundary)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headersEnd < 0 || name < 0 || name > headersEnd)
                continue;
            String value = part.substring(headersEnd + 4);
            fields.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                    value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return fields;
    }

    private static void append(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        }
    }
}
