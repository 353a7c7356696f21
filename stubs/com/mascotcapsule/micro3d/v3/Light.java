/*
 * Stand-in for the MascotCapsule micro3d v3 light, which no registry serves:
 * it only remembers its direction and intensities.
 */
package com.mascotcapsule.micro3d.v3;

public class Light {

    private Vector3D direction;
    private int directionIntensity;
    private int ambientIntensity;

    public Light(Vector3D direction, int directionIntensity, int ambientIntensity) {
        this.direction = direction;
        this.directionIntensity = directionIntensity;
        this.ambientIntensity = ambientIntensity;
    }
}
