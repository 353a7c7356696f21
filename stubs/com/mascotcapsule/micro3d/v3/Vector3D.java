/*
 * Stand-in for the MascotCapsule micro3d v3 vector, which no registry serves:
 * a plain 3-component integer vector (fixed point 4096 = 1.0 for directions).
 */
package com.mascotcapsule.micro3d.v3;

public class Vector3D {

    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Scales this vector to length 4096; a zero vector stays zero. */
    public void unit() {
        long lx = x;
        long ly = y;
        long lz = z;
        // shrink very long vectors first so the squares fit in a long
        while (Math.abs(lx) >= (1L << 30) || Math.abs(ly) >= (1L << 30) || Math.abs(lz) >= (1L << 30)) {
            lx >>= 2;
            ly >>= 2;
            lz >>= 2;
        }
        long sum = lx * lx + ly * ly + lz * lz;
        if (sum <= 0) {
            x = 0;
            y = 0;
            z = 0;
            return;
        }
        long len = (long) Math.sqrt(sum);
        while (len * len > sum) {
            len--;
        }
        while ((len + 1) * (len + 1) <= sum) {
            len++;
        }
        x = (int) ((lx << 12) / len);
        y = (int) ((ly << 12) / len);
        z = (int) ((lz << 12) / len);
    }

    /** Sets this = this x v (cross product), with no rescaling. */
    public void outerProduct(Vector3D v) {
        long nx = (long) y * v.z - (long) z * v.y;
        long ny = (long) z * v.x - (long) x * v.z;
        long nz = (long) x * v.y - (long) y * v.x;
        x = (int) nx;
        y = (int) ny;
        z = (int) nz;
    }
}
