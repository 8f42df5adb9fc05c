package com.ralleren.ivo.ui.env;

import android.graphics.Matrix;

/**
 * Frame helpers: YUV 420 to ARGB 8888 conversion and the matrix that maps a frame onto a bitmap.
 */
public class ImageUtils {
    // 2^18 - 1: the largest channel value in the 18-bit fixed point used by yuv2Rgb.
    private static final int MAX_CHANNEL_VALUE = 262143;

    /**
     * BT.601 video-range YUV to one ARGB pixel, in fixed point with 10 fraction bits.
     */
    private static int yuv2Rgb(int y, int u, int v) {
        y = Math.max(y - 16, 0);
        u -= 128;
        v -= 128;
        final int y1192 = 1192 * y;
        int r = y1192 + 1634 * v;
        int g = y1192 - 833 * v - 400 * u;
        int b = y1192 + 2066 * u;
        r = Math.min(Math.max(r, 0), MAX_CHANNEL_VALUE);
        g = Math.min(Math.max(g, 0), MAX_CHANNEL_VALUE);
        b = Math.min(Math.max(b, 0), MAX_CHANNEL_VALUE);
        return 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
    }

    /**
     * Converts a YUV_420_888 frame (U and V subsampled 2x2, laid out by their row and pixel strides)
     * into width * height ARGB pixels in out.
     */
    public static void convertYUV420ToARGB8888(byte[] yData, byte[] uData, byte[] vData, int width, int height,
                                               int yRowStride, int uvRowStride, int uvPixelStride, int[] out) {
        int outIndex = 0;
        for (int row = 0; row < height; row++) {
            final int yOffset = yRowStride * row;
            final int uvOffset = uvRowStride * (row >> 1);
            for (int col = 0; col < width; col++) {
                final int uv = uvOffset + (col >> 1) * uvPixelStride;
                out[outIndex++] = yuv2Rgb(0xff & yData[yOffset + col], 0xff & uData[uv], 0xff & vData[uv]);
            }
        }
    }

    /**
     * A matrix that rotates a srcWidth x srcHeight frame by applyRotation degrees (a multiple of 90)
     * about its centre and scales it onto dstWidth x dstHeight, keeping the aspect ratio (and
     * cropping) when maintainAspectRatio is set.
     */
    public static Matrix getTransformationMatrix(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                                 int applyRotation, boolean maintainAspectRatio) {
        final Matrix matrix = new Matrix();
        if (applyRotation != 0) {
            matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
            matrix.postRotate(applyRotation);
        }
        // A quarter turn swaps the frame's sides.
        final boolean transpose = (Math.abs(applyRotation) + 90) % 180 == 0;
        final int inWidth = transpose ? srcHeight : srcWidth;
        final int inHeight = transpose ? srcWidth : srcHeight;
        if (inWidth != dstWidth || inHeight != dstHeight) {
            final float scaleX = dstWidth / (float) inWidth;
            final float scaleY = dstHeight / (float) inHeight;
            if (maintainAspectRatio) {
                final float scale = Math.max(scaleX, scaleY);
                matrix.postScale(scale, scale);
            } else {
                matrix.postScale(scaleX, scaleY);
            }
        }
        if (applyRotation != 0) {
            matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        }
        return matrix;
    }
}
