// Stand-in for ML Kit face detection: faces are the solid regions that stand out from the background colour, at least minFaceSize of the image width wide; a face keeps its tracking id while it overlaps a like-coloured face of the previous call.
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
            faces.add(new Face(new Rect(left, top, right, bottom), trackingId, classify ? 1f : null, classify ? 0f : null));
        }
        previous = found;
        return faces;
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
        int[][] ch = new int[3][2 * (w + h)];
        for (int i = 0; i < px.length; i++) {
            int x = i % w, y = i / w;
            if (x != 0 && y != 0 && x != w - 1 && y != h - 1) continue;
            ch[0][n] = (px[i] >> 16) & 255;
            ch[1][n] = (px[i] >> 8) & 255;
            ch[2][n++] = px[i] & 255;
        }
        int[] median = new int[3];
        for (int c = 0; c < 3; c++) {
            Arrays.sort(ch[c], 0, n);
            median[c] = ch[c][n / 2];
        }
        return median;
    }

    private static boolean standsOut(int c, int[] bg) {
        return Math.abs(((c >> 16) & 255) - bg[0]) + Math.abs(((c >> 8) & 255) - bg[1]) + Math.abs((c & 255) - bg[2]) > 60;
    }
}
