// Stand-in for Minecraft's InventoryMenu (not served): the player's own inventory menu (container id 0), open when no other is.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private final Player owner;

    public InventoryMenu(Inventory playerInventory, boolean active, Player owner) {
        // No slots are added, unlike the game's 46.
        super(null, 0);
        this.owner = owner;
    }

    @Override public boolean stillValid(Player player) { return player == owner; }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
