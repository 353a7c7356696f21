/*
 * Stand-in for the MascotCapsule micro3d v3 affine transform, which no
 * registry serves: a 3x4 matrix whose 3x3 rotation part is fixed point
 * (4096 = 1.0) and whose translation column m03/m13/m23 is in plain units.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {

    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    /** All elements zero. */
    public AffineTrans() {
    }

    public void setIdentity() {
        set(4096, 0, 0, 0,
            0, 4096, 0, 0,
            0, 0, 4096, 0);
    }

    public void set(int m00, int m01, int m02, int m03,
                    int m10, int m11, int m12, int m13,
                    int m20, int m21, int m22, int m23) {
        this.m00 = m00; this.m01 = m01; this.m02 = m02; this.m03 = m03;
        this.m10 = m10; this.m11 = m11; this.m12 = m12; this.m13 = m13;
        this.m20 = m20; this.m21 = m21; this.m22 = m22; this.m23 = m23;
    }

    /** this = this * a */
    public void mul(AffineTrans a) {
        mul(this, a);
    }

    /** this = a * b (safe when this is a or b). */
    public void mul(AffineTrans a, AffineTrans b) {
        int r00 = (int) (((long) a.m00 * b.m00 + (long) a.m01 * b.m10 + (long) a.m02 * b.m20) >> 12);
        int r01 = (int) (((long) a.m00 * b.m01 + (long) a.m01 * b.m11 + (long) a.m02 * b.m21) >> 12);
        int r02 = (int) (((long) a.m00 * b.m02 + (long) a.m01 * b.m12 + (long) a.m02 * b.m22) >> 12);
        int r03 = (int) ((((long) a.m00 * b.m03 + (long) a.m01 * b.m13 + (long) a.m02 * b.m23) >> 12) + a.m03);

        int r10 = (int) (((long) a.m10 * b.m00 + (long) a.m11 * b.m10 + (long) a.m12 * b.m20) >> 12);
        int r11 = (int) (((long) a.m10 * b.m01 + (long) a.m11 * b.m11 + (long) a.m12 * b.m21) >> 12);
        int r12 = (int) (((long) a.m10 * b.m02 + (long) a.m11 * b.m12 + (long) a.m12 * b.m22) >> 12);
        int r13 = (int) ((((long) a.m10 * b.m03 + (long) a.m11 * b.m13 + (long) a.m12 * b.m23) >> 12) + a.m13);

        int r20 = (int) (((long) a.m20 * b.m00 + (long) a.m21 * b.m10 + (long) a.m22 * b.m20) >> 12);
        int r21 = (int) (((long) a.m20 * b.m01 + (long) a.m21 * b.m11 + (long) a.m22 * b.m21) >> 12);
        int r22 = (int) (((long) a.m20 * b.m02 + (long) a.m21 * b.m12 + (long) a.m22 * b.m22) >> 12);
        int r23 = (int) ((((long) a.m20 * b.m03 + (long) a.m21 * b.m13 + (long) a.m22 * b.m23) >> 12) + a.m23);

        set(r00, r01, r02, r03,
            r10, r11, r12, r13,
            r20, r21, r22, r23);
    }

    /**
     * View matrix for a camera at position looking along look, with rows
     * unit right, unit up' and -unit look; translation = -R * position.
     */
    public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
        Vector3D f = new Vector3D(look.x, look.y, look.z);
        f.unit();
        Vector3D u0 = new Vector3D(up.x, up.y, up.z);
        u0.unit();
        Vector3D s = new Vector3D(f.x, f.y, f.z);
        s.outerProduct(u0);
        s.unit();
        Vector3D u = new Vector3D(s.x, s.y, s.z);
        u.outerProduct(f);
        u.unit();

        long px = position.x;
        long py = position.y;
        long pz = position.z;
        int tx = (int) (-((s.x * px + s.y * py + s.z * pz) >> 12));
        int ty = (int) (-((u.x * px + u.y * py + u.z * pz) >> 12));
        int tz = (int) ((f.x * px + f.y * py + f.z * pz) >> 12);

        set(s.x, s.y, s.z, tx,
            u.x, u.y, u.z, ty,
            -f.x, -f.y, -f.z, tz);
    }

    /**
     * Sets the rotation part to a turn of angle (4096 = full turn) about axis
     * (a 4096-length unit vector); the translation column is left alone.
     */
    public void setRotation(Vector3D axis, int angle) {
        double rad = angle * (2.0 * Math.PI / 4096.0);
        long c = Math.round(Math.cos(rad) * 4096.0);
        long s = Math.round(Math.sin(rad) * 4096.0);
        long t = 4096 - c;
        long kx = axis.x;
        long ky = axis.y;
        long kz = axis.z;

        long txx = (((t * kx) >> 12) * kx) >> 12;
        long tyy = (((t * ky) >> 12) * ky) >> 12;
        long tzz = (((t * kz) >> 12) * kz) >> 12;
        long txy = (((t * kx) >> 12) * ky) >> 12;
        long txz = (((t * kx) >> 12) * kz) >> 12;
        long tyz = (((t * ky) >> 12) * kz) >> 12;
        long sx = (s * kx) >> 12;
        long sy = (s * ky) >> 12;
        long sz = (s * kz) >> 12;

        m00 = (int) (c + txx);
        m01 = (int) (txy - sz);
        m02 = (int) (txz + sy);
        m10 = (int) (txy + sz);
        m11 = (int) (c + tyy);
        m12 = (int) (tyz - sx);
        m20 = (int) (txz - sy);
        m21 = (int) (tyz + sx);
        m22 = (int) (c + tzz);
    }
}
