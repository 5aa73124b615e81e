// Stand-in for Minecraft's ServerLevel (not served): a server dimension; tick() advances time and ticks its entities, posting NeoForge's tick events.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final long seed;
    /** The level's folder: the world folder for the overworld, else dimensions/<namespace>/<path>. */
    private final Path folder;

    /** Stand-in internal: the server makes its levels (MinecraftServer(Path), createLevel). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        Path world = server.getWorldPath(LevelResource.ROOT);
        this.folder = dimension.equals(OVERWORLD) ? world : world.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public GameRules getGameRules() { return server.getGameRules(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public long getSeed() { return seed; }
    public void setDayTime(long time) { dayTime = time; }
    /** No weather is simulated here. */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean isRaining, boolean isThundering) {}

    /**
     * A new list on each call, unlike Minecraft, which returns the level's own player list.
     */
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
        // Always 0 in this stub, unlike Minecraft, which returns how many players the particles
        // went to.
        return 0;
    }

    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerChunkCache getChunkSource() { return chunkSource; }

    /**
     * Stand-in for the game's chunk and entity files: the level's time, its blocks with their block entities and its
     * entities (players save apart) go to level.dat in its folder; its saved data to data/.
     */
    public void save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Time", gameTime);
        tag.putLong("DayTime", dayTime);
        ListTag blockList = new ListTag();
        blocks.forEach((pos, state) -> {
            CompoundTag block = new CompoundTag();
            block.putLong("Pos", pos.asLong());
            block.put("State", NbtUtils.writeBlockState(state));
            BlockEntity blockEntity = blockEntities.get(pos);
            if (blockEntity != null) block.put("BlockEntity", blockEntity.saveWithoutMetadata(registryAccess()));
            blockList.add(block);
        });
        tag.put("Blocks", blockList);
        ListTag entityList = new ListTag();
        for (Entity entity : entities) {
            CompoundTag saved = new CompoundTag();
            if (!(entity instanceof Player) && entity.save(saved)) entityList.add(saved);
        }
        tag.put("Entities", entityList);
        NbtIo.writeCompressed(tag, folder.resolve("level.dat"));
        dataStorage.save();
    }

    /** Stand-in internal: reads back what save() wrote, if anything (the server calls it once its levels and data are loaded). */
    public void load() {
        CompoundTag tag = NbtIo.readCompressed(folder.resolve("level.dat"));
        gameTime = tag.getLong("Time");
        dayTime = tag.getLong("DayTime");
        for (Tag saved : tag.getList("Blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) saved;
            BlockPos pos = BlockPos.of(block.getLong("Pos"));
            setBlock(pos, NbtUtils.readBlockState(holderLookup(Registries.BLOCK), block.getCompound("State")), 3);
            if (getBlockEntity(pos) != null) getBlockEntity(pos).loadWithComponents(block.getCompound("BlockEntity"), registryAccess());
        }
        for (Tag saved : tag.getList("Entities", Tag.TAG_COMPOUND)) EntityType.create((CompoundTag) saved, this).ifPresent(this::addFreshEntity);
    }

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
        // LevelTickEvent.Pre is never posted in this stub, unlike NeoForge, which posts Pre and
        // Post around each level tick.
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }
}
