// Stand-in for Minecraft's PlayerList (not served): the online players; joins, leaves and respawns post NeoForge's player events.
package net.minecraft.server.players;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    /** Stand-in internal: made by the server. */
    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(players); }

    public ServerPlayer getPlayer(UUID playerUUID) {
        for (ServerPlayer player : players) if (player.getUUID().equals(playerUUID)) return player;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** To every player's chat ({@code overlay}: their action bar). */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : new ArrayList<>(players)) {
            if (overlay) player.displayClientMessage(message, true); else player.sendSystemMessage(message);
        }
    }

    /**
     * Stand-in internal: the player joins as it was saved when it left (in its level), or else new in the overworld at
     * the world spawn; posts PlayerLoggedInEvent.
     */
    public void placeNewPlayer(ServerPlayer player) {
        CompoundTag saved = NbtIo.readCompressed(playerFile(player));
        ResourceLocation dimension = ResourceLocation.tryParse(saved.getString("Dimension"));
        ServerLevel level = dimension == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        if (level == null) level = server.overworld();
        if (saved.isEmpty()) moveToSpawn(player, level); else player.load(saved);
        level.addFreshEntity(player);
        players.add(player);
        broadcastSystemMessage(Component.literal(player.getGameProfile().getName() + " joined the game").withStyle(ChatFormatting.YELLOW), false);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Stand-in internal: the player leaves; posts PlayerLoggedOutEvent first, then saves the player to playerdata/<uuid>.dat. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        CompoundTag tag = player.saveWithoutId(new CompoundTag());
        tag.putString("Dimension", player.level().dimension().location().toString());
        NbtIo.writeCompressed(tag, playerFile(player));
        player.serverLevel().removePlayerImmediately(player);
        players.remove(player);
        broadcastSystemMessage(Component.literal(player.getGameProfile().getName() + " left the game").withStyle(ChatFormatting.YELLOW), false);
    }

    /**
     * A fresh player object with the same profile and connection, at full health at the world spawn, takes the old one's
     * place. Its inventory carries over when {@code keepInventory} (or the keepInventory rule), its ender chest, game mode and NeoForge's
     * "PlayerPersisted" data and attributes always; then PlayerEvent.Clone (mods copy their data) and PlayerRespawnEvent are posted.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepInventory) {
        players.remove(player);
        player.serverLevel().removePlayerImmediately(player);
        ServerLevel level = server.overworld();
        ServerPlayer fresh = new ServerPlayer(server, level, player.getGameProfile());
        fresh.connection = player.connection;
        fresh.connection.player = fresh;
        fresh.setGameMode(player.gameMode.getGameModeForPlayer());
        fresh.getAttributes().load(player.getAttributes().save()); // base values and permanent modifiers (a race's) carry over
        if (keepInventory || level.getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) fresh.getInventory().replaceWith(player.getInventory());
        for (int i = 0; i < 27; i++) fresh.getEnderChestInventory().setItem(i, player.getEnderChestInventory().getItem(i));
        CompoundTag persisted = player.getPersistentData().getCompound(PERSISTED_NBT_TAG);
        if (!persisted.isEmpty()) fresh.getPersistentData().put(PERSISTED_NBT_TAG, persisted.copy());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, player, !keepInventory));
        // The game respawns the player at its bed or respawn anchor when one is set, in that
        // dimension; this stub always uses the overworld's world spawn.
        moveToSpawn(fresh, level);
        fresh.setHealth(fresh.getMaxHealth());
        level.addFreshEntity(fresh);
        players.add(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, false));
        return fresh;
    }

    private Path playerFile(ServerPlayer player) { return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat"); }

    private static void moveToSpawn(ServerPlayer player, ServerLevel level) {
        BlockPos spawn = level.getSharedSpawnPos();
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
    }
}
