/*
 * Stand-in for the MascotCapsule micro3d v3 animation table, which no
 * registry serves: it only checks that the resource exists and keeps no
 * animation, so every action has exactly one frame.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class ActionTable {

    public ActionTable(String name) throws IOException {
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
    }

    /** Always 1 (never 0: callers divide by it). */
    public int getNumFrames(int action) {
        return 1;
    }
}
