// Stand-in for Minecraft's Slot (not served): one slot of a container shown by a menu at a screen position.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final Container container;
    private final int slot;

    /** x and y place it on the screen, which the text screens do not draw. */
    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
    }

    public ItemStack getItem() { return container.getItem(slot); }

    /** What a click that places a stack here does. */
    public void set(ItemStack stack) { container.setItem(slot, stack); }
}
