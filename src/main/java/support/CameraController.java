package support;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.LinkedHashSet;

import errors.CameraAccessError;

/**
 * Controls the cameras of cameraSet (camera ids, in order) for context and reports to callback.
 * Without the camera permission the cameras cannot be accessed: the constructor throws
 * CameraAccessError.
 */
public final class CameraController {
    public final Context context;
    public final Object callback;
    public final LinkedHashSet cameraSet;

    public CameraController(Context context, Object callback, LinkedHashSet cameraSet) {
        // Checked first, so without the permission no field is set and no controller exists;
        // checkSelfPermission needs API 23.
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new CameraAccessError("camera permission not granted");
        }
        this.context = context;
        this.callback = callback;
        this.cameraSet = cameraSet;
    }
}
