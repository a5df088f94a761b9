/*
 * Stand-in for the sky-mask inference server: a small loopback HTTP server (the JDK's
 * com.sun.net.httpserver) that computes a real mask from the uploaded photo. Point the app at it
 * with YoModel.rootDomain = server.rootDomain() and the inference-server scheme "http://".
 *
 * POST /q_sky_mask?cid=ID, multipart field "file" (the photo): replies the mask as image/png, or,
 * while statusReplies > 0, an application/json status
 *   {"state": "processing", "waitMillis": N, "params": {"taskId": "..."}}
 * GET /q_sky_mask_result?cid=ID&task_id=... : the same image-or-status reply for that task.
 * A failed inference is {"state": "failed", "errorMessage": "..."}.
 * The mask is white where a pixel is sky (bright, or blue-ish and not dark) in an unbroken run
 * from the top of its column, black elsewhere.
 */
package inference;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class SkyMaskServer {
    /** Status replies sent before the mask of each task. */
    public volatile int statusReplies;
    /** The wait each status reply asks for. */
    public volatile long waitMillis = 1000;
    /** When set, every inference fails with this message. */
    public volatile String failure;
    /** The content type the mask is sent with. */
    public volatile String maskType = "image/png";
    /** When > 0, every request is answered with this HTTP status and no body. */
    public volatile int httpErrorCode;

    public final AtomicInteger requestCount = new AtomicInteger();
    public volatile String lastClientId;

    private final Map<String, Task> tasks = new HashMap<>();
    private int nextTaskId = 1;
    private HttpServer server;

    private static final class Task {
        final byte[] mask;
        int waitsLeft;

        Task(byte[] mask, int waitsLeft) {
            this.mask = mask;
            this.waitsLeft = waitsLeft;
        }
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/q_sky_mask", this::handleUpload);
        server.createContext("/q_sky_mask_result", this::handleResult);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The root domain that makes "ml." + rootDomain reach this server. */
    public String rootDomain() {
        return "localhost:" + getPort();
    }

    private void handleUpload(HttpExchange ex) throws IOException {
        Map<String, String> query = query(ex);
        if (!ex.getRequestURI().getPath().equals("/q_sky_mask") || !"POST".equals(ex.getRequestMethod())) {
            reply(ex, 404, null, new byte[0]);
            return;
        }
        if (refused(ex, query)) {
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] photo = filePart(body, type);
        BufferedImage image = photo == null ? null : ImageIO.read(new ByteArrayInputStream(photo));
        if (image == null) {
            replyJson(ex, "{\"state\":\"failed\",\"errorMessage\":\"no photo in the upload\"}");
            return;
        }
        byte[] mask = computeMask(image);
        String id;
        Task task = new Task(mask, statusReplies);
        synchronized (this) {
            id = "t" + nextTaskId++;
            tasks.put(id, task);
        }
        replyTask(ex, id, task);
    }

    private void handleResult(HttpExchange ex) throws IOException {
        Map<String, String> query = query(ex);
        if (refused(ex, query)) {
            return;
        }
        String id = query.get("task_id");
        Task task;
        synchronized (this) {
            task = id == null ? null : tasks.get(id);
        }
        if (task == null) {
            replyJson(ex, "{\"state\":\"failed\",\"errorMessage\":\"unknown task\"}");
            return;
        }
        replyTask(ex, id, task);
    }

    private boolean refused(HttpExchange ex, Map<String, String> query) throws IOException {
        requestCount.incrementAndGet();
        lastClientId = query.get("cid");
        if (httpErrorCode > 0) {
            reply(ex, httpErrorCode, null, new byte[0]);
            return true;
        }
        if (failure != null) {
            replyJson(ex, "{\"state\":\"failed\",\"errorMessage\":\"" + failure.replace("\"", "'") + "\"}");
            return true;
        }
        return false;
    }

    private void replyTask(HttpExchange ex, String id, Task task) throws IOException {
        boolean wait;
        synchronized (this) {
            wait = task.waitsLeft > 0;
            if (wait) {
                task.waitsLeft--;
            }
        }
        if (wait) {
            replyJson(ex, "{\"state\":\"processing\",\"waitMillis\":" + waitMillis
                    + ",\"params\":{\"taskId\":\"" + id + "\"}}");
        } else {
            reply(ex, 200, maskType, task.mask);
        }
    }

    private static void replyJson(HttpExchange ex, String json) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The content of the multipart part named "file", or null. */
    static byte[] filePart(byte[] body, String contentType) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int headersStart = pos + delimiter.length + 2;
            int contentStart = indexOf(body, headerEnd, headersStart);
            if (contentStart < 0) {
                return null;
            }
            String headers = new String(body, headersStart, contentStart - headersStart, StandardCharsets.ISO_8859_1);
            contentStart += headerEnd.length;
            int next = indexOf(body, delimiter, contentStart);
            if (next < 0) {
                return null;
            }
            if (headers.contains("name=\"file\"")) {
                byte[] out = new byte[next - 2 - contentStart];
                System.arraycopy(body, contentStart, out, 0, out.length);
                return out;
            }
            pos = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A grey PNG: 255 for sky, 0 for the rest. */
    static byte[] computeMask(BufferedImage image) throws IOException {
        int w = image.getWidth();
        int h = image.getHeight();
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (!isSky(image.getRGB(x, y))) {
                    break;
                }
                mask.getRaster().setSample(x, y, 0, 255);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(mask, "png", out);
        return out.toByteArray();
    }

    static boolean isSky(int rgb) {
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        int brightness = (r + g + b) / 3;
        boolean blueish = b >= r && b + 10 >= g && brightness > 80;
        return brightness > 200 || blueish;
    }
}
