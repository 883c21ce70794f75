/* Stand-in for CameraX's CameraInfo (a device, not served here). */
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    LiveData<CameraState> getCameraState();
}
