package com.commonsware.cwac.camera;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for CommonsWare's default camera host (com.commonsware.cwac.camera.SimpleCameraHost):
 * rear camera, letterboxed preview and unmirrored pictures unless the Builder says otherwise.
 * Subclasses decide where pictures go (saveImage).
 */
public abstract class SimpleCameraHost implements CameraHost {
    private boolean mUseFrontFacingCamera;
    private boolean mUseFullBleedPreview;

    public SimpleCameraHost(Context context) {
    }

    @Override
    public boolean useFrontFacingCamera() {
        return mUseFrontFacingCamera;
    }

    @Override
    public boolean useFullBleedPreview() {
        return mUseFullBleedPreview;
    }

    @Override
    public boolean mirrorFFC() {
        return false;
    }

    @Override
    public void onCameraFail(FailureReason reason) {
        Log.e("CWAC-Camera", "camera failed: " + reason);
    }

    /**
     * Sets up a host's choices before it is given to a CameraView.
     */
    public static class Builder {
        private final SimpleCameraHost mHost;

        public Builder(SimpleCameraHost host) {
            mHost = host;
        }

        public Builder useFrontFacingCamera(boolean useFrontFacingCamera) {
            mHost.mUseFrontFacingCamera = useFrontFacingCamera;
            return this;
        }

        public Builder useFullBleedPreview(boolean useFullBleedPreview) {
            mHost.mUseFullBleedPreview = useFullBleedPreview;
            return this;
        }

        public SimpleCameraHost build() {
            return mHost;
        }
    }
}
