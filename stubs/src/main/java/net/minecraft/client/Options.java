// Stand-in for Minecraft's Options (not served): the key mappings the game's screens look at.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_E, "key.categories.inventory");
    // The movement keys: the launcher's `key key.forward` holds W down for a tick, walking the player (Judgement's dodge QTE reads W/A/S/D raw).
    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_W, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_A, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_S, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_D, "key.categories.movement");

    public Options() {
        // Needed because this stub's KeyMapping constructor, unlike Minecraft's, registers
        // nothing.
        for (KeyMapping key : new KeyMapping[] {keyInventory, keyUp, keyLeft, keyDown, keyRight}) KeyMapping.register(key);
    }
}
