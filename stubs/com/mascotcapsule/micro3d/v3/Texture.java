/*
 * Stand-in for the MascotCapsule micro3d v3 texture, which no registry
 * serves: it only checks that the texture resource exists.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Texture {

    private boolean forModel;

    public Texture(String name, boolean isForModel) throws IOException {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        try {
            byte[] buf = new byte[4096];
            while (in.read(buf) != -1) {
                // read fully; the data is not used
            }
        } finally {
            in.close();
        }
        this.forModel = isForModel;
    }
}
