/*
 * Stand-in for the MascotCapsule micro3d v3 render effect, which no registry
 * serves: it only remembers the light, shading, transparency and texture.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {

    private Light light;
    private int shading;
    private boolean transparency;
    private Texture texture;

    public Effect3D(Light light, int shading, boolean isEnableTrans, Texture tex) {
        this.light = light;
        this.shading = shading;
        this.transparency = isEnableTrans;
        this.texture = tex;
    }
}
