/* Stand-in for CameraX's ImageProxy (a device, not served here): a frame that must be closed. */
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override void close();
}
