// Stand-in for Minecraft's KeyMapping (not served): a named key binding that counts clicks; the launcher presses it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final int key;
    private int clickCount;

    /**
     * Type and category are ignored; unlike Minecraft, constructing does not register the mapping.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) { this.name = name; this.key = keyCode; }

    /** Stand-in internal: the game takes input for a key mapping once it is registered (the vanilla ones and RegisterKeyMappingsEvent's). */
    public static void register(KeyMapping mapping) { ALL.put(mapping.name, mapping); }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Key mappings here are keyboard keys (KEYSYM); -1 is unbound. */
    public boolean matches(int keysym, int scancode) { return key != -1 && key == keysym; }

    /** Its key is held down this client tick. */
    public boolean isDown() { return key != -1 && InputConstants.isKeyDown(0L, key); }

    /** Stand-in internal: the registered key mapping of that name (e.g. key.inventory), or null. */
    public static KeyMapping get(String name) { return ALL.get(name); }

    /** Stand-in internal: presses the key for one client tick (a click, and its key held down). */
    public void click() {
        clickCount++;
        if (key != -1) InputConstants.press(key);
    }

    /** Stand-in internal: end of a client tick; unconsumed clicks are dropped. */
    public static void releaseAll() {
        for (KeyMapping mapping : ALL.values()) mapping.clickCount = 0;
    }
}
