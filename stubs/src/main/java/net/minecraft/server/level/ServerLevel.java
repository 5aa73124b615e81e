// Stand-in for Minecraft's ServerLevel (not served): a server dimension; tick() advances time and ticks its entities, posting NeoForge's tick events.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final long seed;

    /** Stand-in internal: the server makes its levels (MinecraftServer(Path), createLevel). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public GameRules getGameRules() { return server.getGameRules(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public long getSeed() { return seed; }
    public void setDayTime(long time) { dayTime = time; }
    /** No weather is simulated here. */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean isRaining, boolean isThundering) {}

    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof ServerPlayer player && !player.isRemoved()) players.add(player);
        return players;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> predicate) {
        List<ServerPlayer> players = players();
        players.removeIf(predicate.negate());
        return players;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities) if (!entity.isRemoved() && entity.getUUID().equals(uuid)) return entity;
        return null;
    }

    public Iterable<Entity> getAllEntities() { return entities.stream().filter(entity -> !entity.isRemoved()).toList(); }

    /** Moves an entity here from whatever level holds it. */
    public void addDuringTeleport(Entity entity) {
        if (entity.level() instanceof ServerLevel from && from != this) from.entities.remove(entity);
        if (!entities.contains(entity)) entities.add(entity);
        entity.setLevel(this);
    }

    /** Stand-in internal: takes a player out of this level (logout, respawn) without marking it removed. */
    public void removePlayerImmediately(ServerPlayer player) { entities.remove(player); }

    /** The players in hearing range of the sound hear it, except {@code player} (whose own client plays it). */
    @Override
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
        double range = sound.getRange(volume);
        for (ServerPlayer listener : players())
            if (listener != player && listener.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < range * range)
                listener.playNotifySound(sound, category, volume, pitch);
    }

    /** Particles are not shown here: none are sent. */
    public <T extends ParticleOptions> int sendParticles(T type, double posX, double posY, double posZ, int particleCount,
            double xOffset, double yOffset, double zOffset, double speed) {
        return 0;
    }

    /** Every chunk counts as loaded here (no chunk loading is rebuilt). */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean add) { return true; }

    /** One tick: game and day time advance; each entity ticks between EntityTickEvent.Pre/Post (players also PlayerTickEvent); then LevelTickEvent.Post. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity.isRemoved() || entity.level() != this) continue;
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) continue;
            if (entity instanceof Player player) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            entity.tick();
            if (entity instanceof Player player) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        entities.removeIf(Entity::isRemoved);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }
}
