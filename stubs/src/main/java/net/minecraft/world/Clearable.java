// Stand-in for Minecraft's Clearable (not served): something whose contents can be emptied, such as a container's block entity.
package net.minecraft.world;

public interface Clearable {
    void clearContent();

    static void tryClear(Object object) {
        if (object instanceof Clearable clearable) clearable.clearContent();
    }
}
