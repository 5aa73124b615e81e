// Stand-in for Minecraft's Level (not served): one dimension's entities (a list), blocks (a map over the ground, absent = ground), block entities and time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    protected final List<Entity> entities = new ArrayList<>();
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    private final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();
    public net.minecraft.util.RandomSource getRandom() { return random; }
    public abstract GameRules getGameRules();
    public MinecraftServer getServer() { return null; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }

    /** The entries of a built-in registry, by key. */
    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<T>> registry) {
        Registry<T> entries = BuiltInRegistries.registry(registry);
        return key -> entries.getHolder(key.location());
    }

    /** Stand-in: the world spawn (players stand on the overworld's flat ground at y 64). */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, 64, 0); }

    // ---- blocks

    public int getMinBuildHeight() { return -64; }
    /**
     * These heights are fixed for every dimension here; Minecraft reads the build height from the
     * dimension type.
     */
    public int getMaxBuildHeight() { return 320; }
    public boolean isLoaded(BlockPos pos) { return true; }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? ground(pos.getY()).defaultBlockState() : state;
    }

    /** The overworld is a flat world (bedrock, stone, three dirt and grass up to y 63); no terrain is generated in the other levels. */
    private Block ground(int y) {
        if (dimension != OVERWORLD || y > 63 || y < getMinBuildHeight()) return Blocks.AIR;
        return y == getMinBuildHeight() ? Blocks.BEDROCK : y < 60 ? Blocks.STONE : y < 63 ? Blocks.DIRT : Blocks.GRASS_BLOCK;
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** Whether the box overlaps no block that entities stop against (every block here is a full cube). */
    public boolean noCollision(Entity entity, AABB box) {
        // Every colliding block counts as a full cube, and entities and the world border are
        // ignored; Minecraft tests the blocks' own shapes.
        for (int x = (int) Math.floor(box.minX); x < box.maxX; x++)
            for (int y = (int) Math.floor(box.minY); y < box.maxY; y++)
                for (int z = (int) Math.floor(box.minZ); z < box.maxZ; z++)
                    if (getBlockState(new BlockPos(x, y, z)).blocksMotion()) return false;
        return true;
    }

    /** Places the state (the map keeps what differs from the ground); a block entity is made for an EntityBlock and dropped when the block changes. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored, so no neighbour updates or client syncing happen, unlike
        // Minecraft.
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        if (state.equals(ground(pos.getY()).defaultBlockState())) blocks.remove(pos); else blocks.put(pos, state);
        if (!state.is(old.getBlock())) {
            blockEntities.remove(pos);
            if (state.getBlock() instanceof EntityBlock entityBlock) blockEntities.put(pos, entityBlock.newBlockEntity(pos, state));
        }
        return true;
    }

    /**
     * This always sets air and ignores isMoving; Minecraft leaves the fluid's block, such as water
     * from a waterlogged block.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }

    /** Breaks the block; nothing drops (there are no loot tables here). */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return !getBlockState(pos).isAir() && setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    // ---- entities

    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        for (Entity other : entities) if (!other.isRemoved() && other.getUUID().equals(entity.getUUID())) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, area, entity -> entity != except && filter.test(entity));
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> entityClass, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities)
            if (entityClass.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(area) && filter.test(entityClass.cast(entity)))
                found.add(entityClass.cast(entity));
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> entityClass, AABB area) { return getEntitiesOfClass(entityClass, area, entity -> true); }

    public abstract List<? extends Player> players();

    /** The nearest player within {@code distance} of the point (any distance when negative) that the filter accepts. */
    public Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> filter) {
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Player player : players()) {
            if (!filter.test(player)) continue;
            double d = player.distanceToSqr(x, y, z);
            if ((distance < 0 || d < distance * distance) && d < best) { best = d; nearest = player; }
        }
        return nearest;
    }

    /** A client plays sounds itself (nothing is heard here); the server level sends them to its players (ServerLevel). */
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {}
}
