// Stand-in for Architectury's NetworkManager (not served): a loopback inside the one process; payloads go through their codec, then to the other side's receiver.
package dev.architectury.networking;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public final class NetworkManager {
    public enum Side { S2C, C2S }

    @FunctionalInterface
    public interface NetworkReceiver<T> {
        void receive(T value, PacketContext context);
    }

    public interface PacketContext {
        Player getPlayer();
        void queue(Runnable runnable);
    }

    private record Context(Player getPlayer) implements PacketContext {
        /**
         * Runs the task at once on the calling thread, unlike Architectury, which hands it to the
         * game's main thread.
         */
        @Override public void queue(Runnable runnable) { runnable.run(); }
    }

    private record Channel<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, NetworkReceiver<T> receiver) {
        @SuppressWarnings("unchecked")
        T roundTrip(CustomPacketPayload payload, Player player) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
            codec.encode(buf, (T) payload);
            return codec.decode(buf);
        }

        @SuppressWarnings("unchecked")
        void deliver(CustomPacketPayload value, Player player) {
            if (receiver != null) receiver.receive((T) value, new Context(player));
        }
    }

    private static final Map<ResourceLocation, Channel<?>> C2S = new HashMap<>();
    private static final Map<ResourceLocation, Channel<?>> S2C = new HashMap<>();

    private NetworkManager() {}

    public static <T extends CustomPacketPayload> void registerReceiver(Side side, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, NetworkReceiver<T> receiver) {
        (side == Side.C2S ? C2S : S2C).put(type.id(), new Channel<>(codec, receiver));
    }

    /** The server side's registration of a payload type whose receiver lives on the client. */
    public static <T extends CustomPacketPayload> void registerS2CPayloadType(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        S2C.putIfAbsent(type.id(), new Channel<>(codec, null));
    }

    /** From the local client: the receiver runs with the local player (the ServerPlayer object itself). */
    public static void sendToServer(CustomPacketPayload payload) {
        Channel<?> channel = channel(C2S, payload);
        Player player = Minecraft.getInstance().player;
        channel.deliver(channel.roundTrip(payload, player), player);
    }

    /** To one player's client: handed to the client stand-in; the S2C receiver runs only for the local player. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Channel<?> channel = channel(S2C, payload);
        CustomPacketPayload value = channel.roundTrip(payload, player);
        if (ServerGamePacketListenerImpl.CLIENT != null) ServerGamePacketListenerImpl.CLIENT.accept(player, value);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.player == player) channel.deliver(value, player);
    }

    private static Channel<?> channel(Map<ResourceLocation, Channel<?>> channels, CustomPacketPayload payload) {
        Channel<?> channel = channels.get(payload.type().id());
        if (channel == null) throw new IllegalArgumentException("Unknown payload type: " + payload.type().id());
        return channel;
    }
}
