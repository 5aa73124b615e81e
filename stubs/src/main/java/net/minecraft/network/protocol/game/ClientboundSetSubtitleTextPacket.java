// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket (not served): the subtitle line of a title display.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetSubtitleTextPacket(Component text) implements Packet<Object> {}
