/*
 * Stand-in for the MascotCapsule micro3d v3 texture, which no registry
 * serves: it only checks that the texture resource exists.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {

    private boolean forModel;

    public Texture(String name, boolean isForModel) throws IOException {
        Figure.read(name);
        this.forModel = isForModel;
    }
}
