/* Stand-in for CameraX's Camera (a device, not served here). */
package androidx.camera.core;

public interface Camera {
    CameraInfo getCameraInfo();
}
