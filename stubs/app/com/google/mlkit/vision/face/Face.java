// Stand-in for ML Kit's Face: a detected face's box and tracking id, with a neutral pose (angles 0) and the classification values.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
    private final Rect boundingBox;
    private final Integer trackingId;
    private final Float eyeOpenProbability;
    private final Float smilingProbability;

    Face(Rect boundingBox, Integer trackingId, Float eyeOpenProbability, Float smilingProbability) {
        this.boundingBox = boundingBox;
        this.trackingId = trackingId;
        this.eyeOpenProbability = eyeOpenProbability;
        this.smilingProbability = smilingProbability;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public Integer getTrackingId() {
        return trackingId;
    }

    public float getHeadEulerAngleX() {
        return 0f;
    }

    public float getHeadEulerAngleY() {
        return 0f;
    }

    public float getHeadEulerAngleZ() {
        return 0f;
    }

    public Float getLeftEyeOpenProbability() {
        return eyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return eyeOpenProbability;
    }

    public Float getSmilingProbability() {
        return smilingProbability;
    }
}
