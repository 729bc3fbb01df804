/*
 * Checked exception type for camera controller failures, carrying no extra state.
 */
package com.zalteno.boxcamera.cameracontroller;

public class CameraControllerException extends Exception {
    private static final long serialVersionUID = 7904697847749213446L;
}
