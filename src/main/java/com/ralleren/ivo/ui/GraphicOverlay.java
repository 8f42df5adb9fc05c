/*
 * Draws two separate sets of graphics, one for QR codes and one for faces, on top of a camera
 * image. Each set has its own source image size and its own scale and offsets that map image
 * pixels to view pixels, while one mirror flag is shared by both. The mapping is recomputed lazily
 * inside onDraw whenever a set-source-info call or a layout change has marked it stale. A single
 * lock guards the lists and the source info, and graphics read the overlay's scale fields through
 * the translate helpers while onDraw holds that lock.
 */
package com.ralleren.ivo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("NullableProblems")
public class GraphicOverlay extends View {

    /**
     * onDraw holds this lock for the whole draw, so threads adding or clearing graphics wait until
     * drawing ends.
     */
    private final Object lock = new Object();
    final List<Graphic> faceGraphics = new ArrayList<>();
    final List<Graphic> qrcGraphics = new ArrayList<>();

    /**
     * Offsets are the view pixels cropped from each side of the scaled image; the translate
     * helpers subtract them.
     */
    private float facePostScaleWidthOffset;
    private float facePostScaleHeightOffset;
    private float faceScaleFactor = 1.0f;

    private float qrcPostScaleWidthOffset;
    private float qrcPostScaleHeightOffset;
    private float qrcScaleFactor = 1.0f;

    int imageWidthFace;
    int imageHeightFace;
    private int imageWidthQRC;
    private int imageHeightQRC;
    /**
     * Shared by both sources, so whichever set-source-info call ran last decides mirroring for
     * both.
     */
    private boolean isImageFlipped;
    private boolean needUpdateTransformationQRC = true;
    private boolean needUpdateTransformationFace = true;

    /**
     * Subclasses draw in view coordinates, converting image coordinates with the translate
     * helpers, which read the overlay's current mapping.
     */
    public static abstract class Graphic {
        final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float scaleQRC(float imagePixel) {
            return imagePixel * overlay.qrcScaleFactor;
        }

        public float scaleFace(float imagePixel) {
            return imagePixel * overlay.faceScaleFactor;
        }

        public Context getApplicationContext() {
            return overlay.getContext().getApplicationContext();
        }

        public boolean isImageFlipped() {
            return overlay.isImageFlipped;
        }

        public float translateXQRC(float x) {
            if (overlay.isImageFlipped) {
                // Mirrors around the view width, e.g. width 1080, scaled x 100, offset 0 gives
                // 980.
                return overlay.getWidth() - (scaleQRC(x) - overlay.qrcPostScaleWidthOffset);
            } else {
                return scaleQRC(x) - overlay.qrcPostScaleWidthOffset;
            }
        }

        public float translateXFace(float x) {
            if (overlay.isImageFlipped) {
                return overlay.getWidth() - (scaleFace(x) - overlay.facePostScaleWidthOffset);
            } else {
                return scaleFace(x) - overlay.facePostScaleWidthOffset;
            }
        }

        public float translateYQRC(float y) {
            return scaleQRC(y) - overlay.qrcPostScaleHeightOffset;
        }

        public float translateYFace(float y) {
            return scaleFace(y) - overlay.facePostScaleHeightOffset;
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            // A layout change marks only the QR mapping stale.
            addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                needUpdateTransformationQRC = true;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Neither clearing nor adding invalidates the view, so callers must trigger the redraw; the
     * remove methods do post one.
     */
    public void clearQRCGraphics() {
        try {
            synchronized (lock) {
                qrcGraphics.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearFaceGraphics() {
        try {
            synchronized (lock) {
                faceGraphics.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addQRCGraphics(Collection<GraphicOverlay.Graphic> graphics) {
        try {
            synchronized (lock) {
                qrcGraphics.addAll(graphics);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addFace(GraphicOverlay.Graphic graphic) {
        try {
            synchronized (lock) {
                faceGraphics.add(graphic);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeQRC(GraphicOverlay.Graphic graphic) {
        synchronized (lock) {
            qrcGraphics.remove(graphic);
        }
        postInvalidate();
    }

    public void removeFace(GraphicOverlay.Graphic graphic) {
        synchronized (lock) {
            faceGraphics.remove(graphic);
        }
        postInvalidate();
    }

    public void setQRCImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        try {
            // A non-positive size throws, which is caught and printed, leaving the stored info
            // unchanged.
            Preconditions.checkState(imageWidth > 0, "image width must be positive");
            Preconditions.checkState(imageHeight > 0, "image height must be positive");
            synchronized (lock) {
                this.imageWidthQRC = imageWidth;
                this.imageHeightQRC = imageHeight;
                this.isImageFlipped = isFlipped;
                needUpdateTransformationQRC = true;
            }
            postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFaceImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        try {
            Preconditions.checkState(imageWidth > 0, "image width must be positive");
            Preconditions.checkState(imageHeight > 0, "image height must be positive");
            synchronized (lock) {
                this.imageWidthFace = imageWidth;
                this.imageHeightFace = imageHeight;
                this.isImageFlipped = isFlipped;
                needUpdateTransformationFace = true;
            }
            postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Center-crop fit: view 1080x1920 (ratio 0.5625) with image 480x640 (ratio 0.75) takes the
     * height branch, giving scale 1920 / 640 = 3 and width offset (1920 * 0.75 - 1080) / 2 = 180,
     * so image x 60 maps to 0.
     */
    private void updateTransformationIfNeeded() {
        // Both mappings are recomputed together; each only once its own image size is set.
        if (needUpdateTransformationQRC || needUpdateTransformationFace) {
            try {
                float viewAspectRatio = (float) getWidth() / getHeight();
                float imageAspectRatioFace = (float) imageWidthFace / imageHeightFace;
                float imageAspectRatioQRC = (float) imageWidthQRC / imageHeightQRC;
                facePostScaleWidthOffset = 0;
                facePostScaleHeightOffset = 0;
                qrcPostScaleWidthOffset = 0;
                qrcPostScaleHeightOffset = 0;
                // With no size the previous scale factor is kept, while the offsets have already
                // been reset to 0.
                if (imageWidthFace <= 0 || imageHeightFace <= 0) {
                    // no face image size yet
                } else if (viewAspectRatio > imageAspectRatioFace) {
                    // A view wider than the image scales by width and crops the overflow equally
                    // from top and bottom.
                    faceScaleFactor = (float) getWidth() / imageWidthFace;
                    facePostScaleHeightOffset = ((float) getWidth() / imageAspectRatioFace - getHeight()) / 2;
                } else {
                    faceScaleFactor = (float) getHeight() / imageHeightFace;
                    facePostScaleWidthOffset = ((float) getHeight() * imageAspectRatioFace - getWidth()) / 2;
                }
                // Cleared even when no face size is known yet.
                needUpdateTransformationFace = false;

                if (imageWidthQRC <= 0 || imageHeightQRC <= 0) {
                    // no QR image size yet
                } else if (viewAspectRatio > imageAspectRatioQRC) {
                    qrcScaleFactor = (float) getWidth() / imageWidthQRC;
                    qrcPostScaleHeightOffset = ((float) getWidth() / imageAspectRatioQRC - getHeight()) / 2;
                } else {
                    qrcScaleFactor = (float) getHeight() / imageHeightQRC;
                    qrcPostScaleWidthOffset = ((float) getHeight() * imageAspectRatioQRC - getWidth()) / 2;
                }
                needUpdateTransformationQRC = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            synchronized (lock) {
                updateTransformationIfNeeded();
                // QR graphics are drawn first, so face graphics appear on top of them.
                for (Graphic graphic : qrcGraphics) {
                    graphic.draw(canvas);
                }
                for (Graphic graphic : faceGraphics) {
                    graphic.draw(canvas);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
