/*
 * Abstract source of camera information: subclasses report how many cameras exist and, for each
 * camera id, its facing and a description.
 */
package com.zalteno.boxcamera.cameracontroller;

import android.content.Context;

import app.camera.CameraController;

public abstract class CameraControllerManager {
    abstract public int getNumberOfCameras();
    abstract public CameraController.Facing getFacing(int cameraId);

    /** Return the description of the supplied cameraId.
     */
    abstract public String getDescription(Context context, int cameraId);
}
