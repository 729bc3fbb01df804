/*
 * Contract for a preview view: exposes its View, takes a transform matrix, follows pause and
 * resume, and binds a CameraController for display.
 */
package com.zalteno.boxcamera.preview.camerasurface;

import android.graphics.Matrix;
import android.view.View;

import app.camera.CameraController;

public interface CameraSurface {
    View getView();

    void setTransform(Matrix matrix);

    void onResume();

    void onPause();

    void setPreviewDisplay(CameraController cameraController);
}
