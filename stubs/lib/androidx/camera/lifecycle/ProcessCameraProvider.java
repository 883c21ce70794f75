/*
 * Stand-in for CameraX's ProcessCameraProvider (a device, not served here): binding opens the
 * stand-in camera at once and reports it OPEN; an unreadable picture fails the binding. The use
 * cases are unbound when their lifecycle owner is destroyed.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;

public final class ProcessCameraProvider {
    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(new ProcessCameraProvider());
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector,
                                  UseCase... useCases) {
        try {
            for (var useCase : useCases) useCase.bind();
        } catch (IOException error) {
            throw new IllegalStateException("The camera could not be opened", error);
        }
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) unbind(useCases);
        });
        var state = new MutableLiveData<>(new CameraState(CameraState.Type.OPEN));
        CameraInfo info = () -> state;
        return () -> info;
    }

    public void unbind(UseCase... useCases) {
        for (var useCase : useCases) useCase.unbind();
    }
}
