package com.commonsware.cwac.camera;

/**
 * Stand-in for CommonsWare's camera host interface (com.commonsware.cwac.camera.CameraHost): the
 * settings a CameraView asks for and the place its pictures go.
 */
public interface CameraHost {

    /** The stand-in's camera never fails, so it has no reason to give. */
    enum FailureReason {
    }

    boolean useFrontFacingCamera();

    /** True: the preview fills the whole view, cropping the frame; false: the frame fits inside. */
    boolean useFullBleedPreview();

    /** True: pictures from the front camera are mirrored, as its preview is. */
    boolean mirrorFFC();

    void saveImage(PictureTransaction xact, byte[] image);

    void onCameraFail(FailureReason reason);
}
