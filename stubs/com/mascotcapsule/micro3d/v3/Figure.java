/*
 * Stand-in for the MascotCapsule micro3d v3 figure (model), which no registry
 * serves: it only checks that the model resource exists and remembers its
 * textures and posture; nothing is parsed or drawn.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Figure {

    private Texture[] textures;
    private ActionTable action;
    private int actionNo;
    private int frame;

    public Figure(String name) throws IOException {
        read(name);
    }

    /**
     * Reads the resource through; IOException where it is missing.
     */
    static void read(String name) throws IOException {
        InputStream in = Figure.class.getResourceAsStream(name);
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
    }

    public void setTexture(Texture t) {
        textures = new Texture[] { t };
    }

    public void setTexture(Texture[] t) {
        textures = t;
    }

    public void setPosture(ActionTable act, int action, int frame) {
        this.action = act;
        this.actionNo = action;
        this.frame = frame;
    }
}
