/*
 * Stand-in for the mobility app server's "mobilityappskins" API, which no registry serves: it
 * answers each posted app ("mobilityApps", one a line) with the skin that suits the posted screen
 * width ("dev.resWidth": "large" from 720 pixels, else "default"), or refuses a device type it
 * was told to refuse with 403 and that refusal's code. It listens on 127.0.0.1 only.
 */
package skinserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SkinServer implements HttpHandler {
    private final HttpServer server;
    private final Map<String, String> refusals = new HashMap<String, String>();

    public SkinServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/mobilityappskins", this);
        server.start();
    }

    /** The server's base URL, ending with "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Devices of this type are refused with the code. */
    public void refuse(String deviceType, String code) {
        refusals.put(deviceType, code);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(read(exchange.getRequestBody()));
        JSONObject answer = new JSONObject();
        int status = 200;
        try {
            String refusal = refusals.get(form.get("dev.type"));
            if (refusal != null) {
                status = 403;
                answer.put("code", refusal);
            } else {
                String skin = Integer.parseInt(form.get("dev.resWidth")) >= 720 ? "large" : "default";
                for (String app : form.get("mobilityApps").split("\\s+")) {
                    if (app.length() > 0) {
                        answer.put(app, skin);
                    }
                }
            }
        } catch (JSONException e) {
            status = 500;
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }
}
