/*
 * Stand-in for the MascotCapsule micro3d v3 animation table, which no
 * registry serves: it only checks that the resource exists and keeps no
 * animation, so every action has exactly one frame.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class ActionTable {

    public ActionTable(String name) throws IOException {
        Figure.read(name);
    }

    /** Always 1 (never 0: callers divide by it). */
    public int getNumFrames(int action) {
        return 1;
    }
}
