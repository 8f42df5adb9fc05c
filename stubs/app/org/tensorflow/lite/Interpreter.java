// Stand-in for the TensorFlow Lite Interpreter: the model file's text header names the computation ("facenet", "mask" or "ssd-detect", its input type and any parameter), which is computed from the input tensor.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Interpreter {
    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }

        public Options setUseXNNPACK(boolean useXNNPACK) {
            return this;
        }
    }

    private final String[] header;

    public Interpreter(ByteBuffer model, Options options) {
        byte[] bytes = new byte[model.limit()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = model.get(i);
        header = new String(bytes, StandardCharsets.UTF_8).split("\n")[0].trim().split("\\s+");
    }

    public void run(Object input, Object output) {
        runForMultipleInputsOutputs(new Object[]{input}, Collections.singletonMap(0, output));
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer in = ((ByteBuffer) inputs[0]).duplicate().order(((ByteBuffer) inputs[0]).order());
        in.rewind();
        boolean floats = header[1].equals("float32");
        int values = floats ? in.remaining() / 4 : in.remaining();
        float[] rgb = new float[values];
        for (int i = 0; i < values; i++) rgb[i] = floats ? (in.getFloat() + 1f) / 2f : (in.get() & 255) / 255f;
        int side = (int) Math.round(Math.sqrt(values / 3.0));
        switch (header[0]) {
            case "facenet":
                float[] embedding = ((float[][]) outputs.get(0))[0];
                System.arraycopy(faceEmbedding(rgb, side), 0, embedding, 0, embedding.length);
                break;
            case "mask":
                float p = (float) (1 / (1 + Math.exp(-20 * (maskShare(rgb, side) - 0.2))));
                ((float[][]) outputs.get(0))[0][0] = 1 - p;
                ((float[][]) outputs.get(0))[0][1] = p;
                break;
            case "ssd-detect":
                List<float[]> phones = phones(rgb, side);
                float[][] boxes = ((float[][][]) outputs.get(0))[0];
                int n = Math.min(boxes.length, phones.size());
                for (int i = 0; i < n; i++) {
                    System.arraycopy(phones.get(i), 1, boxes[i], 0, 4);
                    ((float[][]) outputs.get(1))[0][i] = Integer.parseInt(header[2]);
                    ((float[][]) outputs.get(2))[0][i] = phones.get(i)[0];
                }
                ((float[]) outputs.get(3))[0] = n;
                break;
            default:
                throw new IllegalArgumentException("Unknown model: " + header[0]);
        }
    }

    /**
     * FaceNet stand-in: a 8x8x8 colour histogram of the face (soft bins, weighted towards the centre of the
     * crop, square-rooted), L2-normalised; the same face in another crop, size or mirror image gives a near vector, another face a far one.
     */
    private static float[] faceEmbedding(float[] rgb, int side) {
        int levels = 8;
        float[] hist = new float[levels * levels * levels];
        float sigma2 = 2 * (0.25f * side) * (0.25f * side);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int o = (y * side + x) * 3;
                float dx = x - side / 2f, dy = y - side / 2f;
                float weight = (float) Math.exp(-(dx * dx + dy * dy) / sigma2);
                int[] bin = new int[3];
                float[] frac = new float[3];
                for (int c = 0; c < 3; c++) {
                    float v = Math.min(Math.max(rgb[o + c], 0f), 1f) * (levels - 1);
                    bin[c] = Math.min((int) v, levels - 2);
                    frac[c] = v - bin[c];
                }
                for (int k = 0; k < 8; k++) {
                    float share = weight;
                    int index = 0;
                    for (int c = 0; c < 3; c++) {
                        int up = (k >> c) & 1;
                        share *= up == 1 ? frac[c] : 1 - frac[c];
                        index = index * levels + bin[c] + up;
                    }
                    hist[index] += share;
                }
            }
        }
        double norm = 0;
        for (int i = 0; i < hist.length; i++) {
            hist[i] = (float) Math.sqrt(hist[i]);
            norm += hist[i] * hist[i];
        }
        for (int i = 0; i < hist.length; i++) hist[i] /= (float) Math.sqrt(norm);
        return hist;
    }

    /** Mask stand-in: the share of the lower half of the face that is bright and bluish, as a surgical mask is and skin is not. */
    private static float maskShare(float[] rgb, int side) {
        int mask = 0, all = 0;
        for (int i = side / 2 * side; i < side * side; i++, all++) {
            float r = rgb[i * 3], g = rgb[i * 3 + 1], b = rgb[i * 3 + 2];
            if (b > r + 0.08f && 0.299f * r + 0.587f * g + 0.114f * b > 0.5f) mask++;
        }
        return mask / (float) all;
    }

    /**
     * SSD stand-in: phones and cards held up are dark shapes (at least 12% of the picture) whose inside is a
     * bright screen with a black and white code on it (rows of 8 or more dark/bright changes); their score
     * grows with the share of such rows. Each result: score, top, left, bottom, right (0..1).
     */
    private static List<float[]> phones(float[] rgb, int side) {
        int[] lum = new int[side * side];
        for (int i = 0; i < lum.length; i++)
            lum[i] = (int) (255 * (0.299f * rgb[i * 3] + 0.587f * rgb[i * 3 + 1] + 0.114f * rgb[i * 3 + 2]));
        boolean[] seen = new boolean[lum.length];
        int[] stack = new int[lum.length];
        List<float[]> found = new ArrayList<>();
        for (int i = 0; i < lum.length; i++) {
            if (seen[i] || lum[i] >= 70) continue;
            int sp = 0, left = side, top = side, right = 0, bottom = 0;
            stack[sp++] = i;
            seen[i] = true;
            while (sp > 0) {
                int p = stack[--sp], x = p % side, y = p / side;
                left = Math.min(left, x);
                right = Math.max(right, x + 1);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y + 1);
                int[] next = {x > 0 ? p - 1 : -1, x < side - 1 ? p + 1 : -1, y > 0 ? p - side : -1, y < side - 1 ? p + side : -1};
                for (int q : next) {
                    if (q >= 0 && !seen[q] && lum[q] < 70) {
                        seen[q] = true;
                        stack[sp++] = q;
                    }
                }
            }
            int bw = right - left, bh = bottom - top;
            if (bw < 0.12 * side || bh < 0.12 * side) continue;
            int rows = 0, codeRows = 0, bright = 0, all = 0;
            for (int y = top + bh / 10; y < bottom - bh / 10; y++, rows++) {
                int state = 0, changes = 0;
                for (int x = left + bw / 10; x < right - bw / 10; x++, all++) {
                    int v = lum[y * side + x], s = v < 70 ? 1 : v > 180 ? 2 : 0;
                    if (s == 2) bright++;
                    if (s != 0 && state != 0 && s != state) changes++;
                    if (s != 0) state = s;
                }
                if (changes >= 8) codeRows++;
            }
            float score = bright < 0.2f * all ? 0f : Math.min(0.99f, 1.6f * codeRows / rows);
            if (score > 0) found.add(new float[]{score, top / (float) side, left / (float) side, bottom / (float) side, right / (float) side});
        }
        found.sort((a, b) -> Float.compare(b[0], a[0]));
        // non-maximum suppression: a box mostly inside a better one (e.g. the code's own dark parts) is dropped
        List<float[]> kept = new ArrayList<>();
        for (float[] box : found) {
            boolean inside = false;
            for (float[] better : kept) {
                float iw = Math.min(box[4], better[4]) - Math.max(box[2], better[2]);
                float ih = Math.min(box[3], better[3]) - Math.max(box[1], better[1]);
                inside |= iw > 0 && ih > 0 && iw * ih > 0.5f * (box[3] - box[1]) * (box[4] - box[2]);
            }
            if (!inside) kept.add(box);
        }
        return kept;
    }
}
