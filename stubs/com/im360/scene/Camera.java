// Stand-in for the im360 player library, which can't be had: keeps the field of view, renders nothing.
package com.im360.scene;

public class Camera {
    private float _fov;

    public void setFov(float fov) {
        _fov = fov;
    }

    public float getFov() {
        return _fov;
    }
}
