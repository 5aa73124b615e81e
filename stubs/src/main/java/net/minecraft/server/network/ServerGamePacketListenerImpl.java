// Stand-in for Minecraft's ServerGamePacketListenerImpl (not served): a player's connection; what it sends is shown and handed to the client stand-in.
package net.minecraft.server.network;

import dev.architectury.event.events.common.ChatEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;

public class ServerGamePacketListenerImpl {
    /** Stand-in internal: prints what a player sees (the launcher sets it; null = no print). */
    public static BiConsumer<ServerPlayer, String> OUTPUT;
    /** Stand-in internal: receives every packet for a player's client (the client stand-in sets it). */
    public static BiConsumer<ServerPlayer, Object> CLIENT;

    public ServerPlayer player;
    /** Stand-in internal: every line this player was shown, in order. */
    public final List<String> seen = new ArrayList<>();

    /** Stand-in internal: a connection without a network. */
    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    /** Stand-in internal: shows one line to the player. */
    public void show(String line) {
        seen.add(line);
        if (OUTPUT != null) OUTPUT.accept(player, line);
    }

    /** Stand-in internal: a chat line typed by this player; listeners may cancel or (ServerChatEvent) rewrite it, else everyone sees it. */
    public void handleChat(String message) {
        if (ChatEvent.RECEIVED.invoker().received(player, Component.literal(message)).isFalse()) return;
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, Component.literal(message)));
        if (!event.isCanceled()) player.getServer().getPlayerList().broadcastSystemMessage(Component.literal("<").append(player.getDisplayName()).append("> ").append(event.getMessage()), false);
    }

    /** Stand-in internal: a command typed by this player, run with the player's own permissions. */
    public void handleChatCommand(String command) {
        player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundSetTitleTextPacket title) show("[title] " + title.text().getString());
        else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) show("[subtitle] " + subtitle.text().getString());
        if (CLIENT != null) CLIENT.accept(player, packet);
    }
}
