// Stand-in for Minecraft's PoseStack (not served): a stack of translations and scales (nothing is drawn with it).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /** {x, y, z, scaleX, scaleY, scaleZ} of the current pose. */
    private final Deque<float[]> poses = new ArrayDeque<>();

    public PoseStack() { poses.push(new float[] {0, 0, 0, 1, 1, 1}); }

    public void pushPose() { poses.push(poses.peek().clone()); }

    public void popPose() { poses.pop(); }

    public void translate(float x, float y, float z) {
        float[] p = poses.peek();
        p[0] += x * p[3]; p[1] += y * p[4]; p[2] += z * p[5];
    }

    public void scale(float x, float y, float z) {
        float[] p = poses.peek();
        p[3] *= x; p[4] *= y; p[5] *= z;
    }

    /** Stand-in internal: where a local point lands after the current pose. */
    public int[] apply(int x, int y) { float[] p = poses.peek(); return new int[] {Math.round(p[0] + x * p[3]), Math.round(p[1] + y * p[4])}; }
}
