// Stand-in for ML Kit face detection: faces are the solid regions that stand out from the background colour, at least minFaceSize of the image width wide; a face keeps its tracking id while it overlaps a like-coloured face of the previous call.
// Pose, eyes and mouth are read inside the face's outline (each row between its leftmost and rightmost pixel). The eyes
// are its whites, the bright colourless spots 30-60 % down the face, two if a gap wider than a tenth of the face splits
// them, else one, on its side of the centre; the mouth is the red, apart from the skin (the median colour 50-62 %
// down), 68-90 % down, thicker than an edge. The face taken as a sphere, the yaw (Y, + turned to the picture's right)
// is the asin of the eyes' midpoint's offset from the face's centre over the half width, the pitch (X, + up) that of
// their height above 45 % down the face (where a level face has them) over the half height, and the roll (Z, + counter-
// clockwise) the slope from one eye to the other, in degrees. An eye is open as far as its white is 0.3 as tall as it
// is wide; the smile is how far the mouth's corners (its outer fifths) sit above its middle fifth, against a tenth of
// its width. Without two eyes the angles are 0; an eye not found is shut; no mouth, no smile.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FaceDetector {
    private static final AtomicInteger nextTrackingId = new AtomicInteger(1);

    private final FaceDetectorOptions options;
    /** The previous call's faces, as made in detect. */
    private List<int[]> previous = new ArrayList<>();

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    /** Finds the faces at once; as with ML Kit, the task's listeners run on the main thread. */
    public Task<List<Face>> process(InputImage image) {
        try {
            return Tasks.forResult(detect(image.getBitmapInternal()));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    private synchronized List<Face> detect(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int[] bg = borderMedian(px, w, h);
        boolean[] seen = new boolean[w * h];
        int[] stack = new int[w * h], members = new int[w * h];
        List<int[]> found = new ArrayList<>();
        List<Face> faces = new ArrayList<>();
        for (int i = 0; i < px.length; i++) {
            if (seen[i] || !standsOut(px[i], bg)) continue;
            int sp = 0, count = 0, left = w, top = h, right = 0, bottom = 0;
            stack[sp++] = i;
            seen[i] = true;
            while (sp > 0) {
                int p = stack[--sp], x = p % w, y = p / w;
                members[count++] = p;
                left = Math.min(left, x);
                right = Math.max(right, x + 1);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y + 1);
                int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
                for (int q : next) {
                    if (q >= 0 && !seen[q] && standsOut(px[q], bg)) {
                        seen[q] = true;
                        stack[sp++] = q;
                    }
                }
            }
            int bw = right - left, bh = bottom - top;
            if (bw < options.minFaceSize * w || count < 0.5 * bw * bh) continue;
            // left, top, right, bottom, tracking id, then the mean colour of the top, middle and bottom thirds
            int[] face = new int[14];
            face[0] = left;
            face[1] = top;
            face[2] = right;
            face[3] = bottom;
            int[] n = new int[3];
            for (int k = 0; k < count; k++) {
                int band = Math.min(2, (members[k] / w - top) * 3 / bh), c = px[members[k]];
                n[band]++;
                face[5 + band * 3] += (c >> 16) & 255;
                face[6 + band * 3] += (c >> 8) & 255;
                face[7 + band * 3] += c & 255;
            }
            for (int k = 0; k < 9; k++) face[5 + k] /= Math.max(1, n[k / 3]);
            Integer trackingId = null;
            if (options.trackingEnabled) {
                face[4] = trackedId(face);
                trackingId = face[4];
            }
            found.add(face);
            boolean classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL;
            float[] shown = read(px, w, members, count, left, top, right, bottom);
            faces.add(new Face(new Rect(left, top, right, bottom), trackingId, shown[0], shown[1], shown[2],
                    classify ? shown[3] : null, classify ? shown[4] : null, classify ? shown[5] : null));
        }
        previous = found;
        return faces;
    }

    /** X, Y and Z, the face's own left eye (on the picture's right) and right eye open, and smiling, as the top comment says. */
    private static float[] read(int[] px, int w, int[] members, int count, int left, int top, int right, int bottom) {
        int bh = bottom - top, n = 0;
        int[] from = new int[bh], to = new int[bh], band = new int[count];
        Arrays.fill(from, w);
        Arrays.fill(to, -1);
        for (int k = 0; k < count; k++) {
            int x = members[k] % w, row = members[k] / w - top;
            from[row] = Math.min(from[row], x);
            to[row] = Math.max(to[row], x);
            if (row >= 0.5 * bh && row < 0.62 * bh) band[n++] = px[members[k]];
        }
        int[] skin = median(band, n);
        List<int[]> whites = new ArrayList<>(), lips = new ArrayList<>();
        for (int row = (int) Math.ceil(0.3 * bh); row < Math.min(0.9 * bh, bh - 2); row++) {
            for (int x = from[row] + 1; x < to[row]; x++) {
                int i = (top + row) * w + x, c = px[i], r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
                int least = Math.min(r, Math.min(g, b)), most = Math.max(r, Math.max(g, b));
                if (row < 0.6 * bh && least > 180 && most - least < 40) whites.add(new int[]{x, top + row});
                // lips, and so are the pixels 2 away on each side (not a thin edge between skin and hair)
                if (row >= 0.68 * bh && lip(px[i], skin) && lip(px[i - 2], skin) && lip(px[i + 2], skin) && lip(px[i - 2 * w], skin) && lip(px[i + 2 * w], skin))
                    lips.add(new int[]{x, top + row});
            }
        }
        float[] seen = new float[6];
        // two eyes where the whites have a gap wider than a tenth of the face, else one eye on its side of the centre
        int[] xs = whites.stream().mapToInt(p -> p[0]).sorted().toArray();
        double gap = 0.1 * (right - left), split = (left + right) / 2.0;
        for (int k = 1; k < xs.length; k++) if (xs[k] - xs[k - 1] > gap) gap = (split = xs[k]) - xs[k - 1];
        double at = split;
        double[] onLeft = box(whites, p -> p[0] < at), onRight = box(whites, p -> p[0] >= at);
        if (gap > 0.1 * (right - left)) {
            seen[0] = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, (top + 0.45 * bh - (onLeft[5] + onRight[5]) / 2) / (bh / 2.0)))));
            seen[1] = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, ((onLeft[4] + onRight[4]) - (left + right)) / (double) (right - left)))));
            seen[2] = (float) Math.toDegrees(Math.atan2(onLeft[5] - onRight[5], onRight[4] - onLeft[4]));
        }
        seen[3] = open(onRight);
        seen[4] = open(onLeft);
        double[] mouth = box(lips, p -> true);
        if (mouth != null) {
            double fifth = (mouth[1] - mouth[0]) / 5, middle = (mouth[0] + mouth[1]) / 2;
            double[] corners = box(lips, p -> p[0] < mouth[0] + fifth || p[0] > mouth[1] - fifth), centre = box(lips, p -> Math.abs(p[0] - middle) < fifth / 2);
            if (corners != null && centre != null) seen[5] = (float) Math.max(0, Math.min(1, (centre[5] - corners[5]) / (fifth / 2)));
        }
        return seen;
    }

    /** How open an eye is: its white's height over its width, against 0.3; 0 if no white shows. */
    private static float open(double[] white) {
        return white == null ? 0 : (float) Math.min(1, (white[3] - white[2] + 1) / (white[1] - white[0] + 1) / 0.3);
    }

    private static boolean lip(int c, int[] skin) {
        int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
        return r > g + 30 && r > b + 30 && Math.abs(r - skin[0]) + Math.abs(g - skin[1]) + Math.abs(b - skin[2]) > 40;
    }

    /** Of the points that pass: min x, max x, min y, max y, mean x, mean y; null if none does. */
    private static double[] box(List<int[]> points, java.util.function.Predicate<int[]> pass) {
        double[] b = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, 0, 0};
        int n = 0;
        for (int[] p : points) {
            if (!pass.test(p)) continue;
            b[0] = Math.min(b[0], p[0]);
            b[1] = Math.max(b[1], p[0]);
            b[2] = Math.min(b[2], p[1]);
            b[3] = Math.max(b[3], p[1]);
            b[4] += p[0];
            b[5] += p[1];
            n++;
        }
        if (n == 0) return null;
        b[4] /= n;
        b[5] /= n;
        return b;
    }

    /** The id of the previous call's face that overlaps this one (intersection over union >= 0.3) and looks alike (each third's mean colour), else a new id. */
    private int trackedId(int[] face) {
        for (int[] old : previous) {
            int iw = Math.min(face[2], old[2]) - Math.max(face[0], old[0]);
            int ih = Math.min(face[3], old[3]) - Math.max(face[1], old[1]);
            if (iw <= 0 || ih <= 0) continue;
            double inter = (double) iw * ih;
            double union = (double) (face[2] - face[0]) * (face[3] - face[1]) + (double) (old[2] - old[0]) * (old[3] - old[1]) - inter;
            int unlike = 0;
            for (int k = 5; k < 14; k++) unlike = Math.max(unlike, Math.abs(face[k] - old[k]));
            if (inter / union >= 0.3 && unlike < 40) return old[4];
        }
        return nextTrackingId.getAndIncrement();
    }

    /** The background colour: the per-channel median of the border pixels. */
    private static int[] borderMedian(int[] px, int w, int h) {
        int n = 0;
        int[] border = new int[2 * (w + h)];
        for (int i = 0; i < px.length; i++) {
            int x = i % w, y = i / w;
            if (x == 0 || y == 0 || x == w - 1 || y == h - 1) border[n++] = px[i];
        }
        return median(border, n);
    }

    /** The per-channel median of the first n colours. */
    private static int[] median(int[] colours, int n) {
        int[] median = new int[3];
        int[] channel = new int[n];
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < n; i++) channel[i] = (colours[i] >> (16 - 8 * c)) & 255;
            Arrays.sort(channel);
            median[c] = n == 0 ? 0 : channel[n / 2];
        }
        return median;
    }

    private static boolean standsOut(int c, int[] bg) {
        return Math.abs(((c >> 16) & 255) - bg[0]) + Math.abs(((c >> 8) & 255) - bg[1]) + Math.abs((c & 255) - bg[2]) > 60;
    }
}
