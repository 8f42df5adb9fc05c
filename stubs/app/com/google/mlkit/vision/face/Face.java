// Stand-in for ML Kit's Face: a detected face's box and tracking id, its head angles and its classification values, as FaceDetector reads them from the picture.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

/**
 * Holds only a face's box, tracking id, head angles and classification values; unlike ML Kit's
 * Face, this stub offers no landmarks or contours.
 */
public class Face {
    private final Rect boundingBox;
    private final Integer trackingId;
    private final float eulerX, eulerY, eulerZ;
    private final Float leftEyeOpenProbability, rightEyeOpenProbability, smilingProbability;

    Face(Rect boundingBox, Integer trackingId, float eulerX, float eulerY, float eulerZ, Float leftEyeOpenProbability,
         Float rightEyeOpenProbability, Float smilingProbability) {
        this.boundingBox = boundingBox;
        this.trackingId = trackingId;
        this.eulerX = eulerX;
        this.eulerY = eulerY;
        this.eulerZ = eulerZ;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
        this.smilingProbability = smilingProbability;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public Integer getTrackingId() {
        return trackingId;
    }

    public float getHeadEulerAngleX() {
        return eulerX;
    }

    public float getHeadEulerAngleY() {
        return eulerY;
    }

    public float getHeadEulerAngleZ() {
        return eulerZ;
    }

    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }

    public Float getSmilingProbability() {
        return smilingProbability;
    }
}
