// Stand-in for ML Kit's FaceDetection entry point: hands out a FaceDetector stand-in for the options.
package com.google.mlkit.vision.face;

public class FaceDetection {
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
