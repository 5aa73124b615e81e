// Stand-in for Minecraft's ClientboundSetTitleTextPacket (not served): the title line of a title display.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet<Object> {}
