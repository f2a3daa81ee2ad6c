// Stand-in for the maker's ad/payment server (start report, ad JSON, click report, payment image).
// Run: java -cp target/classes maker.MakerServer [port]   (default port 9999, bound to localhost)
package maker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class MakerServer {

    private static int port;

    public static void main(String[] args) throws IOException {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 9999;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", MakerServer::handle);
        server.start();
        System.out.println("MakerServer (local stand-in) listening on http://localhost:" + port);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));

            if (path.equals("/h4/pc/open")) {
                System.out.println(method + " " + path + " pc=" + form.get("pc"));
                sendJson(ex, "{\"code\":1,\"message\":\"Welcome! (message from the local stand-in server)\"}");
            } else if (path.equals("/h4/ad/json")) {
                System.out.println(method + " " + path);
                sendJson(ex, adJson());
            } else if (path.equals("/h4/ad/advite")) {
                System.out.println(method + " " + path + " click: token=" + form.get("token")
                        + " code=" + form.get("code") + " pc=" + form.get("pc"));
                sendJson(ex, "{\"code\":1,\"message\":\"ok\"}");
            } else if (path.equals("/res/pay.jpg")) {
                System.out.println(method + " " + path);
                sendJpeg(ex, 300, 311);
            } else if (path.matches("/img/[A-Za-z0-9_-]+\\.jpg")) {
                System.out.println(method + " " + path);
                String name = path.substring(5);
                if (name.startsWith("big")) {
                    sendJpeg(ex, 281, 422);
                } else if (name.startsWith("small")) {
                    sendJpeg(ex, 90, 108);
                } else if (name.startsWith("banner")) {
                    sendJpeg(ex, 237, 95);
                } else {
                    sendJpeg(ex, 125, 125);
                }
            } else {
                System.out.println(method + " " + path + " -> 404");
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Blank light-grey placeholder image.
    private static void sendJpeg(HttpExchange ex, int width, int height) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xDD, 0xDD, 0xDD));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", buf);
        byte[] bytes = buf.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Same shape as api.SampleJsonDemo; status is the current yyyyMMddHH.
    private static String adJson() {
        String img = "http://localhost:" + port + "/img/";
        String status = new SimpleDateFormat("yyyyMMddHH").format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append("{\"status\":\"").append(status).append("\",\"response1\":[");
        for (int i = 1; i <= 2; i++) {
            if (i > 1) {
                sb.append(',');
            }
            sb.append("{\"picbig\":\"").append(img).append("big").append(i).append(".jpg\",\"picsmall\":[")
              .append('"').append(img).append("small").append(i).append("_0.jpg\",")
              .append('"').append(img).append("small").append(i).append("_1.jpg\",")
              .append('"').append(img).append("small").append(i).append("_2.jpg\"],")
              .append("\"buyHref\":\"https://example.com/item/").append(i).append("\",")
              .append("\"picInfo\":{\"total\":\"200\",\"rest\":\"10\",\"money\":\"20\",\"code\":\"stubpic").append(i).append("\"},")
              // name and city text taken from the sample
              .append("\"peopleInfo\":{\"name\":\"\u6653\u6708\u6e05\u6cc9\",\"height\":\"170\",\"age\":\"1982\",\"city\":\"\u5317\u4eac\"}}");
        }
        sb.append("],\"response2\":[");
        for (int i = 1; i <= 2; i++) {
            if (i > 1) {
                sb.append(',');
            }
            sb.append("{\"advpic\":\"").append(img).append("banner").append(i).append(".jpg\",")
              .append("\"advhref\":\"https://example.com/banner/").append(i).append("\",")
              .append("\"code\":\"stubbanner").append(i).append("\"}");
        }
        sb.append("],\"response3\":[");
        for (int i = 1; i <= 2; i++) {
            if (i > 1) {
                sb.append(',');
            }
            sb.append("{\"advpic\":\"").append(img).append("side").append(i).append(".jpg\",")
              .append("\"advhref\":\"https://example.com/side/").append(i).append("\",")
              // description and price text taken from the sample
              .append("\"advdescp\":\"\u5fc3\u5bb6\u5b9c \u5355\u6746\u4f38\u7f29\u843d\u5730\u667e\u8863\u67b6 \u53ef\u79fb\u52a8\u6652\u8863\u67b6 \u6302\u8863\",")
              .append("\"advpri\":\"\u00a569.00\",")
              .append("\"code\":\"stubside").append(i).append("\"}");
        }
        sb.append("]}");
        return sb.toString();
    }
}
