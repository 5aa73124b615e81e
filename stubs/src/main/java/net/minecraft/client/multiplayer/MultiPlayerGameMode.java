// Stand-in for Minecraft's MultiPlayerGameMode (not served): a menu button click goes straight to the local ServerPlayer's open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    /**
     * The connection is ignored; Minecraft's keeps it for sending packets.
     */
    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) { this.minecraft = minecraft; }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        if (!(minecraft.player instanceof ServerPlayer player)) return;
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId != containerId) return;
        menu.clickMenuButton(player, buttonId);
        menu.broadcastChanges();
    }
}
