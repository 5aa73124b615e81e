// Stand-in for Minecraft's InputConstants (not served): key types and the pressed-key state (no native window).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class InputConstants {
    private static final Set<Integer> DOWN = new HashSet<>();

    private InputConstants() {}

    /**
     * The window argument is ignored and only keys given to press count, whereas Minecraft asks
     * GLFW for that window's key state.
     */
    public static boolean isKeyDown(long window, int key) { return DOWN.contains(key); }

    /** Stand-in internal: holds a raw key (a GLFW key code) down until the client tick ends. */
    public static void press(int key) { DOWN.add(key); }

    /** Stand-in internal: every key is let go (end of a client tick). */
    public static void releaseAll() { DOWN.clear(); }

    public enum Type { KEYSYM }
}
