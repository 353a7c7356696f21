/*
 * Stand-in for the MascotCapsule micro3d v3 utility class, which no registry
 * serves: only the integer square root the game uses.
 */
package com.mascotcapsule.micro3d.v3;

public class Util3D {

    /** Integer square root (floor); 0 for x <= 0. */
    public static int sqrt(int x) {
        if (x <= 0) {
            return 0;
        }
        long n = x;
        long r = (long) Math.sqrt(n);
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return (int) r;
    }
}
