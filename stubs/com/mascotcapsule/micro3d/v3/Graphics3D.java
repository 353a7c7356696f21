/*
 * Stand-in for the MascotCapsule micro3d v3 renderer, which no registry
 * serves. It draws nothing: every render call is accepted and ignored; it
 * only keeps track of whether a target graphics is bound.
 */
package com.mascotcapsule.micro3d.v3;

public class Graphics3D {

    private Object target;

    public Graphics3D() {
    }

    public void bind(Object graphics) {
        target = graphics;
    }

    public void renderFigure(Figure f, int x, int y, FigureLayout layout, Effect3D effect) {
        // draws nothing
    }

    public void drawCommandList(Texture tex, int x, int y, FigureLayout layout, Effect3D effect, int[] commandList) {
        // draws nothing
    }

    public void flush() {
        // nothing to flush
    }

    public void release(Object graphics) {
        target = null;
    }
}
