package org.melrilin;

import android.hardware.Camera;

/**
 * Names the device's cameras; a name tells the camera's index and facing.
 */
public class CameraEnumerationAndroid {
    public static int getDeviceCount(){
        return Camera.getNumberOfCameras();
    }

    // Returns null when there is no camera at that index.
    public static String getDeviceName(int index){
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(index, info);
        } catch (RuntimeException e) {
            return null;
        }
        String facing = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? "front" : "back";
        return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
    }

    // Returns null when no camera faces front.
    public static String getNameOfFrontFacingDevice(){
        Camera.CameraInfo info = new Camera.CameraInfo();
        for(int i = 0; i < getDeviceCount(); ++i){
            Camera.getCameraInfo(i, info);
            if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
                return getDeviceName(i);
            }
        }
        return null;
    }
}
