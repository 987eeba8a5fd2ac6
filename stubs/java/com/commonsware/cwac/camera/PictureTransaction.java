package com.commonsware.cwac.camera;

/**
 * Stand-in for CommonsWare's picture request (com.commonsware.cwac.camera.PictureTransaction): the
 * host that receives the picture and the flash mode to take it with.
 */
public class PictureTransaction {
    final CameraHost host;
    String flashMode;

    public PictureTransaction(CameraHost host) {
        this.host = host;
    }

    /** "on", "auto" or "off", as Camera.Parameters names them. */
    public PictureTransaction flashMode(String flashMode) {
        this.flashMode = flashMode;
        return this;
    }
}
