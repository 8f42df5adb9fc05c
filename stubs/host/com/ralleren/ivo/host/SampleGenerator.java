// Generator of the sample pictures in stubs/host/samples (riders' faces, camera frames, phones showing QR codes); after mvn test-compile: java -cp target/test-classes:<com.google.zxing:core jar> com.ralleren.ivo.host.SampleGenerator stubs/host/samples
package com.ralleren.ivo.host;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

public class SampleGenerator {

    /** How one person looks: skin, hair, iris and lip colours and one distinctive mark. */
    static class Look {
        final Color skin, hair, iris, lips; final String mark;
        Look(int skin, int hair, int iris, int lips, String mark) {
            this.skin = new Color(skin); this.hair = new Color(hair); this.iris = new Color(iris);
            this.lips = new Color(lips); this.mark = mark;
        }
    }

    static final Look R001 = new Look(0xEBBEA0, 0x462D1E, 0x3C8C46, 0xBE5A5A, "freckles");
    static final Look R002 = new Look(0x8C5F41, 0x191414, 0x3C2314, 0x784137, "beard");
    static final Look R003 = new Look(0xD2AA6E, 0xAA3C19, 0x8C6E32, 0xB46450, "glasses");
    static final Look UNKNOWN = new Look(0xE1A096, 0xA5A5A0, 0x5A6E78, 0xAA5A5A, "moustache");

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs/host/samples");
        new File(dir, "faces").mkdirs();
        Look[] riders = {R001, R002, R003};
        for (int i = 0; i < 3; i++) {
            BufferedImage face = canvas(240, 300, 0xEBEBE8);
            drawHead(face.createGraphics(), 120, 158, 170, 215, riders[i], false);
            save(face, new File(dir, "faces/r00" + (i + 1) + ".png"));
            BufferedImage frame = canvas(640, 480, 0x6E826E);
            drawHead(frame.createGraphics(), 320, 240, 380, 460, riders[i], false);
            save(frame, new File(dir, "rider_R00" + (i + 1) + ".png"));
        }
        BufferedImage unknown = canvas(640, 480, 0x6E826E);
        drawHead(unknown.createGraphics(), 320, 240, 380, 460, UNKNOWN, false);
        save(unknown, new File(dir, "unknown_face.png"));
        BufferedImage masked = canvas(640, 480, 0x6E826E);
        drawHead(masked.createGraphics(), 320, 240, 380, 460, R001, true);
        save(masked, new File(dir, "masked_face.png"));
        save(phone("{\"R\":\"R002\",\"P\":\"1\",\"C\":\"1002\",\"RN\":\"Gomez, Lucia\",\"ED\":\"\",\"L\":\"es\"}"),
                new File(dir, "qr_good.png"));
        save(phone("IVO-TEST: this is not a trip code"), new File(dir, "qr_bad.png"));
        save(canvas(640, 480, 0x6E826E), new File(dir, "empty.png"));
        // R001's head turned: her side picture that the back office keeps (turned to the picture's left), and a camera
        // frame turned to the picture's right, which the app, mirroring the front camera's frames, sees as the picture
        save(turned(ImageIO.read(new File(dir, "faces/r001.png")), 120, 158, 170, 215, R001, -40), new File(dir, "faces/r001_left.png"));
        save(turned(ImageIO.read(new File(dir, "rider_R001.png")), 320, 240, 380, 460, R001, 40), new File(dir, "rider_R001_left.png"));
    }

    /**
     * The head (w x h ellipse around cx, cy) of a picture turned by the given degrees about its upright axis (negative:
     * to the picture's left): each row of the head is a circle seen from the front, its pixels move round it, and what
     * comes round from the back of the head is hair.
     */
    static BufferedImage turned(BufferedImage img, double cx, double cy, double w, double h, Look look, double degrees) {
        BufferedImage out = canvas(img.getWidth(), img.getHeight(), 0);
        out.createGraphics().drawImage(img, 0, 0, null);
        for (int y = (int) Math.ceil(cy - h / 2); y < cy + h / 2; y++) {
            double r = w / 2 * Math.sqrt(1 - Math.pow((y - cy) / (h / 2), 2));
            for (int x = (int) Math.ceil(cx - r); x < cx + r; x++) {
                double angle = Math.asin(Math.max(-1, Math.min(1, (x - cx) / r))) - Math.toRadians(degrees);
                out.setRGB(x, y, Math.abs(angle) > Math.PI / 2 ? look.hair.getRGB() : img.getRGB((int) Math.round(cx + (r - 2) * Math.sin(angle)), y));
            }
        }
        return out;
    }

    static BufferedImage canvas(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        return img;
    }

    static void save(BufferedImage img, File file) throws Exception {
        ImageIO.write(img, "png", file);
    }

    /** A head (w x h ellipse around cx, cy) with hair, brows, eyes, nose, mouth, the look's mark and, if asked, a mask. */
    static void drawHead(Graphics2D g, double cx, double cy, double w, double h, Look look, boolean mask) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        double top = cy - h / 2, left = cx - w / 2;
        Ellipse2D head = new Ellipse2D.Double(left, top, w, h);
        fill(g, look.skin, head);
        g.setClip(new java.awt.Rectangle((int) left - 2, (int) top - 2, (int) w + 4, (int) (0.24 * h)));
        fill(g, look.hair, head);
        g.setClip(null);
        fill(g, look.hair, new Ellipse2D.Double(left, top + 0.1 * h, 0.12 * w, 0.3 * h));
        fill(g, look.hair, new Ellipse2D.Double(left + 0.88 * w, top + 0.1 * h, 0.12 * w, 0.3 * h));
        for (int side = -1; side <= 1; side += 2) {
            double ex = cx + side * 0.2 * w, ey = top + 0.45 * h;
            g.setColor(look.hair);
            g.setStroke(new BasicStroke((float) (0.02 * h)));
            g.drawArc((int) (ex - 0.09 * w), (int) (ey - 0.09 * h), (int) (0.18 * w), (int) (0.08 * h), 20, 140);
            fill(g, Color.WHITE, new Ellipse2D.Double(ex - 0.08 * w, ey - 0.03 * h, 0.16 * w, 0.06 * h));
            fill(g, look.iris, new Ellipse2D.Double(ex - 0.035 * w, ey - 0.035 * w, 0.07 * w, 0.07 * w));
            fill(g, Color.BLACK, new Ellipse2D.Double(ex - 0.016 * w, ey - 0.016 * w, 0.032 * w, 0.032 * w));
            if (look.mark.equals("glasses")) {
                g.setColor(new Color(0x282828));
                g.setStroke(new BasicStroke((float) (0.015 * w)));
                g.draw(new Ellipse2D.Double(ex - 0.12 * w, ey - 0.07 * h, 0.24 * w, 0.14 * h));
            }
            if (look.mark.equals("freckles"))
                for (int k = 0; k < 6; k++)
                    fill(g, new Color(0xB4785A), new Ellipse2D.Double(ex + side * (k % 3) * 0.04 * w - 0.01 * w,
                            top + (0.56 + (k / 3) * 0.04 + (k % 2) * 0.015) * h, 0.025 * w, 0.025 * w));
        }
        g.setColor(look.skin.darker());
        g.setStroke(new BasicStroke((float) (0.012 * w)));
        g.drawLine((int) cx, (int) (top + 0.5 * h), (int) (cx - 0.04 * w), (int) (top + 0.63 * h));
        g.drawLine((int) (cx - 0.04 * w), (int) (top + 0.63 * h), (int) (cx + 0.03 * w), (int) (top + 0.64 * h));
        if (look.mark.equals("beard")) {
            g.setClip(head);
            fill(g, look.hair, new Ellipse2D.Double(left, top + 0.62 * h, w, 0.6 * h));
            g.setClip(null);
        }
        if (look.mark.equals("moustache"))
            fill(g, look.hair, new Ellipse2D.Double(cx - 0.16 * w, top + 0.68 * h, 0.32 * w, 0.05 * h));
        fill(g, look.lips, new Ellipse2D.Double(cx - 0.15 * w, top + 0.73 * h, 0.3 * w, 0.06 * h));
        if (mask) {
            g.setClip(head);
            fill(g, new Color(0x96C8EB), new RoundRectangle2D.Double(left - 5, top + 0.55 * h, w + 10, 0.4 * h, 0.2 * w, 0.2 * w));
            g.setColor(new Color(0x78AAD2));
            g.setStroke(new BasicStroke((float) (0.01 * h)));
            for (int k = 1; k <= 3; k++)
                g.drawLine((int) left, (int) (top + (0.57 + 0.08 * k) * h), (int) (left + w), (int) (top + (0.57 + 0.08 * k) * h));
            g.setClip(null);
        }
    }

    static void fill(Graphics2D g, Color c, java.awt.Shape s) {
        g.setColor(c);
        g.fill(s);
    }

    /** A dark phone held up in front of the plain background, its white screen showing text as a QR code. */
    public static BufferedImage phone(String text) throws Exception {
        BufferedImage img = canvas(640, 480, 0x6E826E);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        int module = 5, size = qr.getWidth() * module;
        int sw = size + 20, sh = 360, pw = sw + 24, ph = sh + 60;
        int px = 320 - pw / 2, py = 240 - ph / 2;
        fill(g, new Color(0x1E1E23), new RoundRectangle2D.Double(px, py, pw, ph, 36, 36));
        fill(g, new Color(0xF5F5F5), new java.awt.Rectangle(px + 12, py + 30, sw, sh));
        g.setColor(Color.BLACK);
        int qx = px + 12 + 10, qy = py + 30 + (sh - size) / 2;
        for (int y = 0; y < qr.getHeight(); y++)
            for (int x = 0; x < qr.getWidth(); x++)
                if (qr.get(x, y)) g.fillRect(qx + x * module, qy + y * module, module, module);
        return img;
    }
}
