// A plain stand-in for the Wi-Fi camera (a device); see the class comment below.
package camera.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A plain stand-in for the Wi-Fi camera (a device), used by the tests and the host runner.
 * HTTP on port 80 answers the app's CameraApi calls, port 8221 streams MJPEG, and port 8222 pushes
 * {"Event":1} when a recording ends by itself and {"Change":1}/{"Change":0} when night mode changes.
 * Its files are generated when it starts; its menu, translations and default values are in data/.
 */
public final class CameraStub {
    /** A recording ends by itself after this clip length. */
    public static final long CLIP_MS = 5000;
    private static final int FPS = 10;
    private static final String OK = "{\"Result\":0}";
    // Refusal texts, at these indices of data/translation.json too.
    private static final String[] ERRORS = {"Camera is recording", "Videos cannot be printed", "No such file"};
    private static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r, "camera-stub");
        t.setDaemon(true);
        return t;
    };

    /** Battery percent that the camera reports. */
    public volatile int battery = 80;
    /** SD card size in 512-byte blocks (2 GiB); the app reads 1 GiB or less as no card. */
    public volatile long totalBlocks = 4L << 20;

    private record Media(int fid, boolean video, long dt, Color color, byte[] data) {
        String name() { return String.format(video ? "MOV%04d.AVI" : "IMG%04d.JPG", fid); }
    }

    private final ExecutorService pool = Executors.newCachedThreadPool(DAEMON);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(DAEMON);
    private final List<Socket> listeners = new CopyOnWriteArrayList<>();
    private final Properties defaults = new Properties();
    private final Properties values = new Properties();
    private final List<Media> files = new ArrayList<>();
    private final byte[][] frames = new byte[FPS][];
    private final HttpServer http, mjpeg;
    private final ServerSocket events;
    private volatile boolean stopped;
    private int lastFid;
    private String mode = "VideoCapture";
    private ScheduledFuture<?> recording;
    private long recordStart;

    /** Binds ports 80, 8221 and 8222 on host and returns once they listen. */
    public static CameraStub start(String host) {
        try {
            return new CameraStub(host);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        start(args.length > 0 ? args[0] : "127.0.0.1");
        System.out.println("camera stand-in listening");
    }

    private CameraStub(String host) throws IOException {
        try (InputStream in = CameraStub.class.getResourceAsStream("/camera/values.properties")) {
            defaults.load(in);
        }
        values.putAll(defaults);
        add(false, 1_700_000_000L, new Color(230, 120, 30), jpeg(640, 480, new Color(230, 120, 30), 0));
        add(false, 1_700_003_600L, new Color(40, 160, 70), jpeg(320, 240, new Color(40, 160, 70), 0));
        add(true, 1_700_007_200L, new Color(200, 40, 40), avi(160, 120, new Color(200, 40, 40), 20));
        add(true, 1_700_010_800L, new Color(40, 70, 200), avi(320, 240, new Color(40, 70, 200), 30));
        for (int i = 0; i < frames.length; i++) frames[i] = jpeg(320, 240, new Color(60, 60, 90), i * 32);

        http = HttpServer.create(new InetSocketAddress(host, 80), 0);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
        mjpeg = HttpServer.create(new InetSocketAddress(host, 8221), 0);
        mjpeg.createContext("/", this::stream);
        mjpeg.setExecutor(pool);
        mjpeg.start();
        events = new ServerSocket();
        events.setReuseAddress(true);
        events.bind(new InetSocketAddress(host, 8222));
        pool.execute(() -> {
            try {
                while (!stopped) listeners.add(events.accept());
            } catch (IOException e) {
                // closed by stop()
            }
        });
    }

    /** Closes every port and connection, so the next start can bind them at once; a second call does nothing. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        http.stop(0);
        mjpeg.stop(0);
        close(events);
        listeners.forEach(CameraStub::close);
        pool.shutdownNow();
        timer.shutdownNow();
    }

    private static void close(AutoCloseable c) {
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    private void push(String json) {
        for (Socket s : listeners) {
            try {
                OutputStream out = s.getOutputStream();
                out.write(json.getBytes(UTF_8));
                out.flush();
            } catch (IOException e) {
                listeners.remove(s);
                close(s);
            }
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = new LinkedHashMap<>();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
            Object r;
            synchronized (this) {
                r = answer(ex.getRequestURI().getPath(), p);
            }
            byte[] body;
            String type = "image/jpeg";
            if (r instanceof Media m) {
                body = m.data;
                if (m.video) type = "video/x-msvideo";
            } else if (r instanceof byte[] b) {
                body = b;
            } else if (r instanceof String s) {
                body = s.getBytes(UTF_8);
                type = "application/json";
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private Object answer(String path, Map<String, String> p) throws IOException {
        String key = p.isEmpty() ? "" : p.keySet().iterator().next();
        String v = p.getOrDefault(key, "");
        switch (path + "?" + key) {
            case "/Setup?GetBatteryStatus": return "{\"Level\":" + battery + "}";
            case "/Setup?GetMenuJson": return data("menu.json");
            case "/Setup?GetTranslation": return data("translation.json");
            case "/Setup?GetFeatures": return "{\"nightMode\":true,\"remoteImagePrint\":true}";
            case "/Setup?GetCurrentValue": {
                StringJoiner j = new StringJoiner(",", "{", "}");
                values.forEach((k, val) -> j.add(quote(k) + ":" + quote(val)));
                return j.toString();
            }
            case "/Setup?Shutter": return shutter(v);
            case "/SetMode?VideoCapture", "/SetMode?PhotoCapture": mode = key; return OK;
            case "/SetMode?Camera", "/Camera?Stream", "/Misc?PowerOff": return OK;
            case "/Misc?GetSD_Info": {
                long used = files.stream().mapToLong(m -> (m.data.length + 511) / 512).sum();
                return "{\"TotalSize\":" + totalBlocks + ",\"FreeSize\":" + Math.max(0, totalBlocks - used) + "}";
            }
            case "/Storage?GetDirFileInfo": return "{\"Total\":" + files.size() + "}";
            case "/Storage?GetFileList": return list(files);
            case "/Storage?GetFilePage": {
                // Pages of 50, newest first, numbered from 0.
                int from = Math.min(files.size(), Integer.parseInt(v) * 50);
                return list(files.subList(from, Math.min(files.size(), from + 50)));
            }
            case "/Storage?GetFileThumb", "/Storage?Download", "/Storage?Delete", "/Storage?PrintCameraImage": {
                Media m = files.stream().filter(f -> String.valueOf(f.fid).equals(v)).findFirst().orElse(null);
                if (m == null) return fail(2);
                if (key.equals("GetFileThumb")) return jpeg(160, 120, m.color, m.video ? 0 : -1);
                if (key.equals("Download")) return m;
                if (key.equals("PrintCameraImage")) return m.video ? fail(1) : OK;
                files.remove(m);
                return OK;
            }
            default:
                return path.equals("/Setup") && !p.isEmpty() ? setting(p) : null;
        }
    }

    private String setting(Map<String, String> p) {
        if (recording != null && !p.containsKey("NightMode")) return fail(0);
        p.forEach((k, v) -> {
            if (k.equals("Format")) files.clear();
            else if (k.equals("Reset")) values.putAll(defaults);
            else if (!v.equals(values.put(k, v)) && k.equals("NightMode")) push("{\"Change\":" + (v.equals("1") ? 1 : 0) + "}");
        });
        return OK;
    }

    // 1 starts recording, 0 stops it, 2 takes a photo, 3 takes and prints one.
    private String shutter(String v) throws IOException {
        if (v.equals("1")) {
            if (recording == null) {
                recordStart = System.currentTimeMillis();
                recording = timer.schedule(() -> {
                    synchronized (this) {
                        if (!endRecording()) return;
                    }
                    push("{\"Event\":1}");
                }, CLIP_MS, TimeUnit.MILLISECONDS);
            }
        } else if (v.equals("0")) {
            endRecording();
        } else {
            Color c = Color.getHSBColor(lastFid * 0.17f, 0.7f, 0.9f);
            add(false, System.currentTimeMillis() / 1000, c, jpeg(640, 480, c, -1));
        }
        return OK;
    }

    private boolean endRecording() {
        if (recording == null) return false;
        recording.cancel(false);
        recording = null;
        int count = (int) Math.max(1, (System.currentTimeMillis() - recordStart) * FPS / 1000);
        try {
            add(true, System.currentTimeMillis() / 1000, Color.DARK_GRAY, avi(160, 120, Color.DARK_GRAY, count));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    private void add(boolean video, long dt, Color c, byte[] data) {
        files.add(0, new Media(++lastFid, video, dt, c, data));
    }

    private static String fail(int error) {
        return "{\"Result\":" + (error + 1) + ",\"Error\":" + quote(ERRORS[error]) + ",\"ErrorMsg\":"
                + quote(ERRORS[error]) + ",\"ErrorMsgTrnId\":" + error + "}";
    }

    private static String list(List<Media> media) {
        StringJoiner j = new StringJoiner(",", "{\"files\":[", "]}");
        for (Media m : media) {
            j.add("{\"t\":" + (m.video ? 2 : 1) + ",\"n\":" + quote(m.name()) + ",\"fid\":\"" + m.fid
                    + "\",\"s\":" + m.data.length + ",\"dt\":" + m.dt + "}");
        }
        return j.toString();
    }

    private static String quote(Object s) {
        return "\"" + s.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String data(String name) throws IOException {
        try (InputStream in = CameraStub.class.getResourceAsStream("/camera/" + name)) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /** The live view: multipart/x-mixed-replace, one JPEG per part, about 10 a second. */
    private void stream(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; !stopped; i++) {
                byte[] f = frames[i % frames.length];
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + f.length + "\r\n\r\n").getBytes(US_ASCII));
                out.write(f);
                out.write("\r\n".getBytes(US_ASCII));
                out.flush();
                Thread.sleep(1000 / FPS);
            }
        } catch (IOException | InterruptedException e) {
            // the viewer left or the stand-in stopped
        } finally {
            ex.close();
        }
    }

    /** A solid picture with a light bar at x = bar (none when negative). */
    private static byte[] jpeg(int w, int h, Color c, int bar) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        if (bar >= 0) g.fillRect(bar % w, h / 3, w / 10, h / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static void fourcc(ByteBuffer b, String s) {
        b.put(s.getBytes(US_ASCII));
    }

    /** An MJPEG AVI: RIFF header (avih, strh, strf), a movi list of 00dc chunks and an idx1 index. */
    private static byte[] avi(int w, int h, Color c, int count) throws IOException {
        byte[][] fr = new byte[count][];
        int movi = 4, max = 0;
        for (int i = 0; i < count; i++) {
            fr[i] = jpeg(w, h, c, i * 8);
            movi += 8 + (fr[i].length + 1) / 2 * 2;
            max = Math.max(max, fr[i].length);
        }
        int hdrl = 4 + 8 + 56 + 8 + 4 + 8 + 56 + 8 + 40;
        int riff = 4 + 8 + hdrl + 8 + movi + 8 + 16 * count;
        ByteBuffer b = ByteBuffer.allocate(8 + riff).order(ByteOrder.LITTLE_ENDIAN);
        fourcc(b, "RIFF"); b.putInt(riff); fourcc(b, "AVI ");
        fourcc(b, "LIST"); b.putInt(hdrl); fourcc(b, "hdrl");
        fourcc(b, "avih"); b.putInt(56);
        b.putInt(1_000_000 / FPS).putInt(max * FPS).putInt(0).putInt(0x10).putInt(count).putInt(0).putInt(1)
                .putInt(max).putInt(w).putInt(h).position(b.position() + 16);
        fourcc(b, "LIST"); b.putInt(4 + 8 + 56 + 8 + 40); fourcc(b, "strl");
        fourcc(b, "strh"); b.putInt(56); fourcc(b, "vids"); fourcc(b, "MJPG");
        b.putInt(0).putInt(0).putInt(0).putInt(1).putInt(FPS).putInt(0).putInt(count).putInt(max).putInt(-1).putInt(0)
                .putShort((short) 0).putShort((short) 0).putShort((short) w).putShort((short) h);
        fourcc(b, "strf"); b.putInt(40);
        b.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24);
        fourcc(b, "MJPG"); b.putInt(w * h * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        fourcc(b, "LIST"); b.putInt(movi); fourcc(b, "movi");
        int[] offsets = new int[count];
        int moviStart = b.position() - 4;
        for (int i = 0; i < count; i++) {
            offsets[i] = b.position() - moviStart;
            fourcc(b, "00dc"); b.putInt(fr[i].length); b.put(fr[i]);
            if (fr[i].length % 2 == 1) b.put((byte) 0);
        }
        fourcc(b, "idx1"); b.putInt(16 * count);
        for (int i = 0; i < count; i++) {
            fourcc(b, "00dc"); b.putInt(0x10).putInt(offsets[i]).putInt(fr[i].length);
        }
        return b.array();
    }
}
