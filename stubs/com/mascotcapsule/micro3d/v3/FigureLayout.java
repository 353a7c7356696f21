/*
 * Stand-in for the MascotCapsule micro3d v3 figure layout, which no registry
 * serves: it only remembers the centre, transform and perspective given.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {

    private int centerX;
    private int centerY;
    private AffineTrans trans;
    private int near;
    private int far;
    private int angle;

    public FigureLayout() {
    }

    public void setCenter(int cx, int cy) {
        centerX = cx;
        centerY = cy;
    }

    public void setAffineTrans(AffineTrans t) {
        trans = t;
    }

    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }
}
