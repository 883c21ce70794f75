/* Stand-in for ML Kit's BarcodeScannerOptions (its decoder is native Android code that cannot load here). */
package com.google.mlkit.vision.barcode;

/**
 * Formats are OR-ed into one mask, of which BarcodeScanner reads only the QR bit.
 */
public final class BarcodeScannerOptions {
    final int formats;
    final boolean allPotentialBarcodes;

    private BarcodeScannerOptions(int formats, boolean allPotentialBarcodes) {
        this.formats = formats;
        this.allPotentialBarcodes = allPotentialBarcodes;
    }

    public static final class Builder {
        private int formats;
        private boolean allPotentialBarcodes;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (var more : moreFormats) formats |= more;
            return this;
        }

        public Builder enableAllPotentialBarcodes() {
            allPotentialBarcodes = true;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats, allPotentialBarcodes);
        }
    }
}
