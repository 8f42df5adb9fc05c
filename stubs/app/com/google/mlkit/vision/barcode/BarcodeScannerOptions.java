// Stand-in for ML Kit's BarcodeScannerOptions: the app asks for all formats, and the ZXing-based scanner tries them all.
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    public static class Builder {
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions();
        }
    }
}
