/*
 * Stand-in for ML Kit's InputImage (its decoder is native Android code that cannot load here).
 * The rotation is not kept: QR codes are found in any orientation.
 */
package com.google.mlkit.vision.common;

import android.media.Image;

public final class InputImage {
    private final Image image;

    private InputImage(Image image) {
        this.image = image;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(image);
    }

    public Image getMediaImage() {
        return image;
    }
}
