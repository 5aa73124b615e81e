/*
 * Keeps a single pending position in static fields, so only the most recent remember call counts.
 * restoreIfPending uses that position at most once, and clear drops it without moving the cursor.
 */
package com.jz.jeremistensura.client;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/** Remembers a GUI cursor position and moves the OS mouse back there shortly afterwards. */
public final class GuiCursorKeeper {
    private static double rawX;
    private static double rawY;
    private static boolean pending;
    private static long rememberedAtNanos;
    private static final long MAX_AGE_NANOS = 2_000_000_000L;

    private GuiCursorKeeper() {}

    public static void remember(Minecraft minecraft, double guiX, double guiY) {
        if (minecraft == null || minecraft.getWindow() == null) return;
        double scaleX = Math.max(1, minecraft.getWindow().getGuiScaledWidth());
        double scaleY = Math.max(1, minecraft.getWindow().getGuiScaledHeight());
        // Converts GUI-scaled coordinates to window pixels. For example, guiX 100 with a GUI width
        // of 480 and a screen width of 1920 gives rawX 400. The max with 1 keeps the divisor from
        // being zero.
        rawX = guiX * minecraft.getWindow().getScreenWidth() / scaleX;
        rawY = guiY * minecraft.getWindow().getScreenHeight() / scaleY;
        rememberedAtNanos = System.nanoTime();
        pending = true;
    }

    public static void restoreIfPending(Minecraft minecraft) {
        if (!pending || minecraft == null || minecraft.getWindow() == null) return;
        // The flag is cleared before the age check, so a position older than two seconds is thrown
        // away rather than kept for a later try.
        pending = false;
        if (System.nanoTime() - rememberedAtNanos > MAX_AGE_NANOS) return;
        GLFW.glfwSetCursorPos(minecraft.getWindow().getWindow(), rawX, rawY);
    }

    public static void clear() { pending = false; }
}
