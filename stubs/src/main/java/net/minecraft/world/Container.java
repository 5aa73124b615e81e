// Stand-in for Minecraft's Container (not served): something that holds item slots, e.g. a chest's block entity (no vanilla container block exists here).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);
}
