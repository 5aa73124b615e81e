// Stand-in for Minecraft's Entity (not served): position, rotation, motion, identity, names, tags, persistent data, removal, saving.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements SyncedDataHolder, CommandSource {
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();
    /** Stand-in: how far a player "sees" an entity (the game tracks by chunks). */
    private static final double TRACKING_RANGE = 160.0;
    private final EntityType<?> type;
    private Level level;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public int tickCount;
    public int invulnerableTime;
    public boolean hurtMarked;
    public float fallDistance;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround, noGravity;
    @Nullable private Component customName;
    private boolean invulnerable, shiftKeyDown, sprinting;
    private int remainingFireTicks;
    private final Set<String> tags = new HashSet<>();
    @Nullable private CompoundTag persistentData;
    @Nullable private RemovalReason removalReason;
    private final Set<ServerPlayer> seenBy = new HashSet<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    /**
     * Empty by default here, so a subclass may define no synced data; the game's Entity declares
     * this method abstract, so every subclass must implement it.
     */
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    /** Stand-in internal: the level stand-in sets this when the entity is added to it. */
    public void setLevel(Level level) { this.level = level; }
    @Nullable public MinecraftServer getServer() { return level.getServer(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public RandomSource getRandom() { return random; }
    public DamageSources damageSources() { return DAMAGE_SOURCES; }

    // --- identity, names, tags, persistent data

    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Component getName() { return customName != null ? customName : type.getDescription(); }
    /**
     * Returns the plain name here; the game's version also applies team formatting and adds a
     * hover event and insertion text.
     */
    public Component getDisplayName() { return getName(); }
    public void setCustomName(@Nullable Component name) { this.customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomNameVisible(boolean visible) {} // name tags are drawn by the client (nothing is drawn here)
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    /** NeoForge: the entity's own data that mods keep on it (saved with the entity). */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // --- position, rotation, motion

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    /**
     * Scales the type's eye height by the height ratio and ignores pose: at scale 2 a player's eye
     * is 1.62 × 3.6 / 1.8 = 3.24, and crouching does not lower it as it does in the game.
     */
    public float getEyeHeight() { return type.eyeHeight * getBbHeight() / type.getHeight(); }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Direction getDirection() { return Direction.fromYRot(yRot); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    /**
     * Moves on any level here; the game's Entity moves only when its level is a server level.
     */
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }

    /** Moves the entity, into another level if need be (the stand-in moves this same object). */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (relative.contains(RelativeMovement.X)) x += this.x;
        if (relative.contains(RelativeMovement.Y)) y += this.y;
        if (relative.contains(RelativeMovement.Z)) z += this.z;
        if (relative.contains(RelativeMovement.Y_ROT)) yRot += this.yRot;
        if (relative.contains(RelativeMovement.X_ROT)) xRot += this.xRot;
        moveTo(x, y, z, yRot, xRot);
        if (level != this.level) {
            level.addDuringTeleport(this);
            this.level = level;
        }
        return true;
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void push(double x, double y, double z) { setDeltaMovement(deltaMovement.add(x, y, z)); }
    public boolean onGround() { return onGround; }

    /**
     * Stand-in for the game's movement (no collision boxes): the entity moves by its motion, landing on top of a solid block
     * below it, and stands on the ground while such a block is right under its feet. Friction slows the motion; once moving,
     * an airborne entity falls (one at rest stays where it was put: no terrain is generated outside the overworld).
     */
    private void move() {
        Vec3 motion = deltaMovement;
        boolean moving = motion.lengthSqr() > 0.0;
        if (moving) {
            double nx = x + motion.x, ny = y + motion.y, nz = z + motion.z;
            for (int by = (int) Math.floor(y) - 1; motion.y < 0 && by >= Math.floor(ny); by--)
                if (level.getBlockState(BlockPos.containing(nx, by, nz)).blocksMotion()) {
                    ny = by + 1;
                    break;
                }
            setPos(nx, ny, nz);
        }
        onGround = level.getBlockState(BlockPos.containing(x, y - 1.0E-3, z)).blocksMotion();
        if (!moving) return;
        double friction = onGround ? 0.546 : 0.91;
        motion = new Vec3(motion.x * friction, onGround ? 0.0 : noGravity ? motion.y * 0.98 : (motion.y - 0.08) * 0.98, motion.z * friction);
        deltaMovement = motion.lengthSqr() < 1.0E-6 ? Vec3.ZERO : motion;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    // --- state flags

    // No rendering or sounds here: these flags change nothing.
    public void setInvisible(boolean invisible) {}
    public void setSilent(boolean silent) {}
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSpectator() { return false; }
    /**
     * Only a water block at the feet counts here; the game also counts waterlogged blocks, other
     * water fluid and bubble columns.
     */
    public boolean isInWaterOrBubble() { return level.getBlockState(blockPosition()).is(Blocks.WATER); }
    public int getMaxAirSupply() { return 300; }
    public void setAirSupply(int air) {} // no drowning here: air stays full
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }

    public void igniteForSeconds(float seconds) {
        int ticks = (int) Math.floor(seconds * 20.0F);
        if (remainingFireTicks < ticks) setRemainingFireTicks(ticks);
    }

    // No scoreboard teams here, so nothing is allied by team.
    public boolean isAlliedTo(Entity other) { return false; }

    // --- damage, removal

    public boolean isInvulnerableTo(DamageSource source) {
        // Only generic kill damage and creative players get past invulnerability here; the game
        // also lets out-of-world damage through and spares fire-immune entities from fire.
        return isRemoved() || invulnerable && !source.is(DamageTypes.GENERIC_KILL)
                && !(source.getEntity() instanceof Player player && player.getAbilities().instabuild);
    }

    public boolean hurt(DamageSource source, float amount) { return false; }

    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public void discard() { remove(RemovalReason.DISCARDED); }

    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        updateSeenBy();
    }

    public enum RemovalReason {
        KILLED(true), DISCARDED(true);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }

        public boolean shouldDestroy() { return destroy; }
    }

    // --- ticking and tracking

    public void tick() { baseTick(); }

    public void baseTick() {
        tickCount++;
        move();
        if (invulnerableTime > 0) invulnerableTime--;
        // Fire keeps burning here even in water and hurts every entity; the game puts fire out in
        // water, and for fire-immune entities it only shortens the fire without damage.
        if (remainingFireTicks > 0) {
            if (remainingFireTicks % 20 == 0) hurt(damageSources().onFire(), 1.0F);
            remainingFireTicks--;
        }
        updateSeenBy();
    }

    /** Stand-in for the game's chunk tracking: players of the same level within range see the entity. */
    private void updateSeenBy() {
        Set<ServerPlayer> near = new HashSet<>();
        if (!isRemoved() && level instanceof ServerLevel serverLevel)
            for (ServerPlayer player : serverLevel.players())
                if (player != this && distanceToSqr(player) <= TRACKING_RANGE * TRACKING_RANGE) near.add(player);
        for (ServerPlayer player : List.copyOf(seenBy))
            if (!near.contains(player)) {
                seenBy.remove(player);
                stopSeenByPlayer(player);
            }
        for (ServerPlayer player : near) if (seenBy.add(player)) startSeenByPlayer(player);
    }

    public void startSeenByPlayer(ServerPlayer player) {}
    public void stopSeenByPlayer(ServerPlayer player) {}

    // --- commands

    protected int getPermissionLevel() { return 0; }
    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }

    @Override
    public void sendSystemMessage(Component message) {}

    @Override
    public boolean acceptsSuccess() { return true; }

    @Override
    public boolean acceptsFailure() { return true; }

    @Override
    public boolean shouldInformAdmins() { return true; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), level instanceof ServerLevel serverLevel ? serverLevel : null,
                getPermissionLevel(), getName().getString(), level.getServer(), this);
    }

    // --- saving

    /** The entity with its type id, as its level saves it; false (nothing written) once it is removed. */
    public boolean save(CompoundTag tag) {
        if (isRemoved()) return false;
        // Writes an id for every type here, players included; the game's save returns false for
        // passengers and for types it does not serialize, such as players.
        tag.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // The keys X, Y, Z, Yaw and Pitch replace the game's Pos and Rotation lists, and motion is
        // not saved, so tags written by the game load differently here.
        tag.putDouble("X", x);
        tag.putDouble("Y", y);
        tag.putDouble("Z", z);
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putUUID("UUID", uuid);
        // Saved as plain text here, so styling and translation are lost on load; the game stores
        // the name as JSON text.
        if (customName != null) tag.putString("CustomName", customName.getString());
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putInt("Fire", remainingFireTicks);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        moveTo(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"), tag.getFloat("Yaw"), tag.getFloat("Pitch"));
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        customName = tag.contains("CustomName") ? Component.literal(tag.getString("CustomName")) : null;
        invulnerable = tag.getBoolean("Invulnerable");
        remainingFireTicks = tag.getInt("Fire");
        tags.clear();
        ListTag list = tag.getList("Tags", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {}
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + uuid + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
