package org.melrilin;

import android.content.Context;

import org.melrilin.beautify.encoder.video.TextureMovieEncoder;
import org.melrilin.beautify.widget.BeautifyCameraView;

/**
 * Binds a BeautifyCameraView to a camera and hands the H.264 it encodes to the engine.
 */
public class BeautifyEncoder implements TextureMovieEncoder.H264EncoderCallback {
    private BeautifyCameraView mCameraView;

    public BeautifyEncoder(Context context){
    }

    // A null view binds nothing; SetBeauty and SwitchCamera then do nothing either.
    public void InitMagicCameraView(BeautifyCameraView view, int cameraId){
        mCameraView = view;
        if(mCameraView != null)mCameraView.bindEncoder(this, cameraId);
    }

    public void SetBeauty(boolean bBeauty){
        if(mCameraView != null)mCameraView.setBeauty(bBeauty);
    }

    public void SwitchCamera(){
        if(mCameraView != null)mCameraView.switchCamera();
    }

    @Override
    public void OnH264Data(byte[] data, int size){
        nativeOnH264Data(data, size);
    }

    private native void nativeOnH264Data(byte[] data, int size);
}
