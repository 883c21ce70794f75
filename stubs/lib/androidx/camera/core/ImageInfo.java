/* Stand-in for CameraX's ImageInfo (a device, not served here). */
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
