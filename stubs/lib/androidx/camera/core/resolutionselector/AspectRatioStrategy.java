/* Stand-in for CameraX's AspectRatioStrategy (a device, not served here). */
package androidx.camera.core.resolutionselector;

public final class AspectRatioStrategy {
    public static final AspectRatioStrategy RATIO_16_9_FALLBACK_AUTO_STRATEGY =
            new AspectRatioStrategy();

    private AspectRatioStrategy() {
    }
}
