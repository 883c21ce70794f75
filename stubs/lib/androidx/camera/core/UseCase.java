/*
 * Stand-in for CameraX's UseCase (a device, not served here). ProcessCameraProvider calls bind()
 * and unbind(); a use case that needs no camera data keeps the empty defaults.
 */
package androidx.camera.core;

import java.io.IOException;

public abstract class UseCase {
    public void bind() throws IOException {
    }

    public void unbind() {
    }
}
