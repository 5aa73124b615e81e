// Stand-in for Minecraft's Window (not served): a fixed 1920x1080 window at GUI scale 3; there is no native window.
package com.mojang.blaze3d.platform;

public final class Window {
    private final long handle;
    private final int width;
    private final int height;
    private final int guiScale;

    /** Stand-in internal: handle is an id, not a GLFW pointer. */
    public Window(long handle, int width, int height, int guiScale) { this.handle = handle; this.width = width; this.height = height; this.guiScale = guiScale; }

    public long getWindow() { return handle; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / (double) guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / (double) guiScale); }
}
