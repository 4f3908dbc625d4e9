/*
 * Draws and checks login captchas. handle makes a random four-character code and stores it in the
 * SessionStore's distributed cache under a key built from the login id. It sets that key to
 * expire, then returns the code drawn into a PNG. checkVerifyCode later reads and removes the
 * stored code, so a drawn code answers at most one check, and a new GET for the same login id
 * replaces the old code.
 */
package kd.bos.eye.api.login;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import javax.imageio.ImageIO;

import kd.bos.cache.DistributeSessionableCache;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.util.EyeUriQuery;

/**
 * The login captcha: GET ?loginId=... draws a new code as a PNG and keeps it for that login id for
 * monitor.verifyCode.timeout seconds (300). A code is good for one check.
 */
public class VerifyCodeHandler implements HttpHandler {
    /**
     * 32 characters with no I, O, 0 or 1; four of them give 32^4 = 1,048,576 possible codes.
     */
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * Keeps captcha entries apart from the other keys in the shared session cache.
     */
    private static final String KEY_PREFIX = "monitor-verify-code-";
    private static final String CODE = "code";
    /**
     * Shared by all requests; SecureRandom makes each code hard to predict from the ones before
     * it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String loginId = EyeUriQuery.toMap(exchange.getRequestURI().getQuery()).get("loginId");
        // Without a login id there is no key to store the code under, so the reply is a bare 400
        // with no body (length -1).
        if (loginId == null || loginId.isEmpty()) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
        }
        DistributeSessionableCache cache = SessionStore.get().getCache();
        // Stored before the image is sent, so the code can be checked as soon as the client sees
        // it.
        cache.put(KEY_PREFIX + loginId, CODE, code.toString());
        // Integer.getInteger reads the system property and falls back to 300 seconds when it is
        // unset or not a number.
        cache.expireAfter(KEY_PREFIX + loginId, Integer.getInteger("monitor.verifyCode.timeout", 300));

        byte[] png = draw(code.toString());
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        // no-store keeps a browser from showing a cached image whose code has since been replaced.
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(200, png.length);
        exchange.getResponseBody().write(png);
        exchange.close();
    }

    /**
     * Draws on a 100 by 36 white image. It adds eight random lines as noise, with colour channels
     * below 200, then each character in a darker random colour with channels below 150. The
     * characters sit 22 pixels apart from x = 10, so four of them start at 10, 32, 54 and 76 and
     * fit the width.
     */
    private static byte[] draw(String code) throws IOException {
        BufferedImage image = new BufferedImage(100, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 36);
        for (int i = 0; i < 8; i++) {
            g.setColor(new Color(RANDOM.nextInt(200), RANDOM.nextInt(200), RANDOM.nextInt(200)));
            g.drawLine(RANDOM.nextInt(100), RANDOM.nextInt(36), RANDOM.nextInt(100), RANDOM.nextInt(36));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        for (int i = 0; i < code.length(); i++) {
            g.setColor(new Color(RANDOM.nextInt(150), RANDOM.nextInt(150), RANDOM.nextInt(150)));
            g.drawString(String.valueOf(code.charAt(i)), 10 + i * 22, 27);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Whether code is the one last drawn for loginId (ignoring case); the drawn code is used up.
     */
    public static boolean checkVerifyCode(String code, String loginId) {
        // A null argument fails without touching the cache, so the stored code stays usable.
        if (loginId == null || code == null) {
            return false;
        }
        DistributeSessionableCache cache = SessionStore.get().getCache();
        String expected = (String) cache.get(KEY_PREFIX + loginId, CODE);
        // Removed whether or not the guess matches, so a wrong guess uses up the code and the
        // client must fetch a new image.
        cache.remove(KEY_PREFIX + loginId);
        // expected is null when the code has expired or was never drawn. Case is ignored, so a
        // stored "K7QZ" accepts "k7qz".
        return expected != null && expected.equalsIgnoreCase(code);
    }
}
