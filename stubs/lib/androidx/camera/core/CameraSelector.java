/* Stand-in for CameraX's CameraSelector (a device, not served here): the one camera is the back one. */
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
