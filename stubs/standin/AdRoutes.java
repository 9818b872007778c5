// Stand-in for the ad service behind the ad SDK (com.velnelia.cgad): hands out one of a small list
// of ads at random, serves the placeholder images and landing page those ads name, and keeps every
// event report it is sent. All state is in memory.
package standin;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class AdRoutes {
    public static final String RANDOM_AD_PATH = "advertisingInfo/getAdvertisingInfoRandom";
    public static final String UPLOAD_PATH = "advertisingInfo/uploadEvent";

    /** The ads handed out, as the data of an answer less applicationNo; tests may change the list. */
    public final List<JsonObject> ads = new CopyOnWriteArrayList<>();
    /** Every event report received, in order. */
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    /** The query of every ad request, answered or not. */
    public final List<Map<String, String>> adQueries = new CopyOnWriteArrayList<>();

    private final Map<String, Integer> applicationNos = new ConcurrentHashMap<>();
    private final Random random = new Random();

    private AdRoutes() {
    }

    public static AdRoutes register(StandInServer server) throws IOException {
        AdRoutes routes = new AdRoutes();
        String media = server.baseUrl() + "media/";
        // Ad 1 may be closed at any time and starts with sound; ad 2 must be watched, muted.
        routes.ads.add(ad(1, media, "ad1", "0", "1", "5"));
        routes.ads.add(ad(2, media, "ad2", "1", "0", "15"));
        server.route(RANDOM_AD_PATH, routes::randomAd);
        server.route(UPLOAD_PATH, routes::upload);
        image(server, "ad1_horizontal.png", 320, 180, new Color(0x1565C0), null);
        image(server, "ad1_vertical.png", 180, 320, new Color(0x1565C0), null);
        image(server, "ad2_horizontal.png", 320, 180, new Color(0xEF6C00), null);
        image(server, "ad2_vertical.png", 180, 320, new Color(0xEF6C00), null);
        image(server, "download.png", 240, 64, new Color(0x2E7D32), "Download");
        byte[] page = "<html><body><h1>Placeholder ad page</h1></body></html>".getBytes(StandardCharsets.UTF_8);
        server.route("media/landing.html", call -> new StandInServer.Reply(200, "text/html; charset=utf-8", page));
        return routes;
    }

    /** The data of one ad: image-only (no video), both orientations, a download image and a landing page. */
    public static JsonObject ad(int advertisingNo, String media, String name, String closeType, String muteType, String overTime) {
        JsonObject ad = new JsonObject();
        ad.addProperty("advertisingNo", advertisingNo);
        ad.addProperty("advertisingName", name);
        ad.addProperty("dataStatus", "0");
        ad.addProperty("videoHorizontalUrl", "");
        ad.addProperty("videoVerticalUrl", "");
        ad.addProperty("imageHorizontalUrl", media + name + "_horizontal.png");
        ad.addProperty("imageVerticalUrl", media + name + "_vertical.png");
        ad.addProperty("imageDownloadUrl", media + "download.png");
        ad.addProperty("jumpAddress", media + "landing.html");
        ad.addProperty("overTime", overTime);
        ad.addProperty("closeType", closeType);
        ad.addProperty("muteType", muteType);
        return ad;
    }

    private StandInServer.Reply randomAd(StandInServer.Call call) {
        adQueries.add(call.query);
        String appId = call.query.get("appId");
        if (isEmpty(appId) || isEmpty(call.query.get("platform_name")) || isEmpty(call.query.get("auth"))) {
            return envelope(false, "appId, platform_name and auth are required", null);
        }
        if (ads.isEmpty()) {
            return envelope(false, "no ad", null);
        }
        JsonObject ad = ads.get(random.nextInt(ads.size())).deepCopy();
        ad.addProperty("applicationNo", applicationNos.computeIfAbsent(appId, id -> 100 + applicationNos.size()));
        return envelope(true, "ok", ad);
    }

    private StandInServer.Reply upload(StandInServer.Call call) {
        JsonObject report = call.json();
        if (!report.has("appId") || !report.has("param")) {
            return envelope(false, "appId and param are required", null);
        }
        reports.add(report);
        return envelope(true, "ok", null);
    }

    private static StandInServer.Reply envelope(boolean success, String message, JsonObject data) {
        JsonObject body = new JsonObject();
        body.addProperty("success", success);
        body.addProperty("message", message);
        body.add("data", data);
        return StandInServer.Reply.json(body);
    }

    /** A solid placeholder image, with a word on it if one is given and the machine has fonts. */
    private static void image(StandInServer server, String name, int width, int height, Color color, String word) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        if (word != null) {
            try {
                g.setColor(Color.WHITE);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 2));
                FontMetrics metrics = g.getFontMetrics();
                g.drawString(word, (width - metrics.stringWidth(word)) / 2, (height - metrics.getHeight()) / 2 + metrics.getAscent());
            } catch (Error | RuntimeException noFonts) {
                // A machine without fonts cannot draw text: the image stays plain.
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] bytes = png.toByteArray();
        server.route("media/" + name, call -> new StandInServer.Reply(200, "image/png", bytes));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
