// Stand-in for Minecraft's ClientboundOpenScreenPacket (not served): opens a menu's screen on the client, with the menu's extra data.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

public class ClientboundOpenScreenPacket implements Packet<Object> {
    private final int containerId;
    private final MenuType<?> type;
    private final Component title;
    private final RegistryFriendlyByteBuf extra;

    /** Stand-in: the game sends the extra data in a separate payload; here it travels with the packet. */
    public ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title, RegistryFriendlyByteBuf extra) {
        this.containerId = containerId;
        this.type = type;
        this.title = title;
        this.extra = extra;
    }

    public int getContainerId() { return containerId; }
    public MenuType<?> getType() { return type; }
    public Component getTitle() { return title; }
    /** Stand-in internal: the extra data the server wrote for the client menu. */
    public RegistryFriendlyByteBuf getExtra() { return extra; }
}
