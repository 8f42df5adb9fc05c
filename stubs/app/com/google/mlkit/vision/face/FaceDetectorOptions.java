// Stand-in for ML Kit's FaceDetectorOptions: the builder calls the app makes; the face stand-in reads minFaceSize, tracking and classification.
package com.google.mlkit.vision.face;

/**
 * Performance and landmark modes are ignored in this stub, unlike ML Kit, which applies them; only
 * classification mode, minimum face size and tracking are kept.
 */
public class FaceDetectorOptions {
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CLASSIFICATION_MODE_ALL = 2;
    public static final int PERFORMANCE_MODE_ACCURATE = 2;

    final int classificationMode;
    final float minFaceSize;
    final boolean trackingEnabled;

    private FaceDetectorOptions(Builder builder) {
        classificationMode = builder.classificationMode;
        minFaceSize = builder.minFaceSize;
        trackingEnabled = builder.trackingEnabled;
    }

    public static class Builder {
        private int classificationMode = 1;
        private float minFaceSize = 0.1f;
        private boolean trackingEnabled;

        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        public Builder setLandmarkMode(int landmarkMode) {
            return this;
        }

        public Builder setClassificationMode(int classificationMode) {
            this.classificationMode = classificationMode;
            return this;
        }

        public Builder setMinFaceSize(float minFaceSize) {
            this.minFaceSize = minFaceSize;
            return this;
        }

        public Builder enableTracking() {
            trackingEnabled = true;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(this);
        }
    }
}
