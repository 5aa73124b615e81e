/*
 * A server-driven clone body tied to a player by owner UUID and a generation number, able to act
 * in four modes. A harem avatar chases one target. An unconscious body stands still. A conscious
 * follower guards and tracks its owner. A rogue avatar flees its former owner for a set time. Each
 * server tick first registers the entity with AvatarManager, then checks the owner generation
 * against AvatarSavedData. A mismatch hands the avatar to AvatarManager for expiry. Removals that
 * do not go through discardManaged are reported back to AvatarManager. Owner, target, generation
 * and mode flags are written to NBT so a reloaded avatar resumes the same mode.
 */
package com.jz.jeremistensura.avatar;

import com.mojang.authlib.GameProfile;

import io.github.manasmods.tensura.entity.human.CloneEntity;

import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class AvatarEntity extends CloneEntity {
    /**
     * Harem mode is stored in synced entity data rather than a plain field, so the flag reaches
     * clients and survives the save round trip.
     */
    private static final EntityDataAccessor<Boolean> DATA_HAREM =
            SynchedEntityData.defineId(AvatarEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Kept even after the avatar turns rogue and tame ownership is cleared, because tickRogue and
     * the generation check still need it.
     */
    private UUID originalOwner;
    private UUID haremTarget;
    private int ownerGeneration;
    private boolean conscious;
    private boolean rogue;
    /**
     * Absolute game time at which rogue fleeing stops, not a remaining duration.
     */
    private long rogueRunUntil;
    /**
     * Set only by discardManaged, so remove can tell a planned discard from any other removal.
     */
    private boolean managedRemoval;

    public AvatarEntity(final EntityType<? extends AvatarEntity> entityType, final Level level) {
        super(entityType, level);
        // Defaults set here also apply to an entity created by loading; readAdditionalSaveData
        // sets the chunk-loader flag again after the parent data is read.
        this.setChunkLoader(false);
        this.setLife(-1);
        this.setPersistenceRequired();
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_HAREM, false);
    }

    /**
     * Builds an unconscious body: it takes the owner's skin, name, equipment and main-hand item,
     * and is made static.
     */
    public void configureBody(final ServerPlayer owner, final int generation) {
        this.originalOwner = owner.getUUID();
        this.ownerGeneration = generation;
        this.tame(owner);
        this.setProfile(new ResolvableProfile(owner.getGameProfile()));
        this.setCustomName(Component.literal(owner.getGameProfile().getName() + "'s Avatar"));
        this.setCustomNameVisible(true);
        this.setStatic(true);
        this.setChunkLoader(false);
        this.setLife(-1);
        this.copyEquipments(owner);
        // The main hand is copied as its own stack after copyEquipments, so the avatar never
        // shares the owner's ItemStack instance.
        this.setItemSlot(EquipmentSlot.MAINHAND, owner.getMainHandItem().copy());
        var speed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        // Only raises speed to a floor: a base of 0.25 becomes 0.35, while 0.5 is left as it is.
        if (speed != null && speed.getBaseValue() < 0.35D) {
            speed.setBaseValue(0.35D);
        }
    }

    /**
     * A null appearance keeps the owner profile and name from configureBody, and only visibility
     * and the mode flags change.
     */
    public void awaken(final GameProfile appearance, final boolean becomesRogue) {
        if (appearance != null) {
            this.setProfile(new ResolvableProfile(appearance));
            this.setCustomName(Component.literal(appearance.getName()));
        }
        this.setCustomNameVisible(true);
        this.conscious = true;
        this.rogue = becomesRogue;
        this.setStatic(false);
        if (this.rogue) {
            // Clearing the tame owner and target makes the avatar stop fighting for anyone;
            // controlledBy also returns false from now on.
            this.setOwnerUUID(null);
            this.setTarget(null);
            // Flee window is 600 ticks from now, for example game time 1000 gives rogueRunUntil
            // 1600.
            this.rogueRunUntil = this.level().getGameTime() + 600L;
        }
    }

    /**
     * The target must be non-null, because its UUID is read immediately.
     */
    public void configureHarem(final ServerPlayer owner, final int generation, final LivingEntity target, final int durationTicks) {
        this.originalOwner = owner.getUUID();
        this.ownerGeneration = generation;
        this.haremTarget = target.getUUID();
        this.entityData.set(DATA_HAREM, true);
        this.conscious = true;
        this.rogue = false;
        this.tame(owner);
        this.setProfile(new ResolvableProfile(owner.getGameProfile()));
        this.setCustomName(Component.literal("Harem Avatar"));
        this.setCustomNameVisible(false);
        this.setStatic(false);
        this.setChunkLoader(false);
        this.setIllusion(true);
        // Lifetime has a floor of 20 ticks, so a duration of 5 still gives 20.
        this.setLife(Math.max(20, durationTicks));
        this.setTarget(target);
    }

    public UUID originalOwner() {
        return this.originalOwner;
    }

    public int ownerGeneration() {
        return this.ownerGeneration;
    }

    public boolean isConscious() {
        return this.conscious;
    }

    public boolean isRogue() {
        return this.rogue;
    }

    public boolean isHaremAvatar() {
        return this.entityData.get(DATA_HAREM);
    }

    /**
     * True only for the original owner of a non-rogue avatar; a null player or owner gives false.
     */
    public boolean controlledBy(final ServerPlayer player) {
        return player != null
                && this.originalOwner != null
                && this.originalOwner.equals(player.getUUID())
                && !this.rogue;
    }

    @Override
    public void tick() {
        super.tick();
        // All behaviour below is server-side; the pattern binding also supplies the ServerLevel
        // used by the helpers.
        if (this.level().isClientSide() || this.isRemoved() || !(this.level() instanceof ServerLevel level)) {
            return;
        }
        // tickCount is 1 on the first tick this instance runs, so registration happens once per
        // spawn or load.
        if (this.tickCount == 1) {
            AvatarManager.trackLoaded(this);
        }
        // An avatar with no owner, for example one loaded from NBT lacking the owner key, is
        // discarded without being reported as unexpected.
        if (this.originalOwner == null) {
            this.discardManaged();
            return;
        }
        // Every 16 ticks: expire if the owner's generation moved on
        if ((this.tickCount & 15) == 0
                && AvatarSavedData.get(level.getServer()).generation(this.originalOwner) != this.ownerGeneration) {
            AvatarManager.expireAfterOwnerDeath(this);
            return;
        }
        if (this.isHaremAvatar()) {
            this.tickHarem(level);
            return;
        }
        // An unconscious body is pinned every tick: no target, no path, zero velocity.
        if (!this.conscious) {
            this.setStatic(true);
            this.setTarget(null);
            this.getNavigation().stop();
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (this.rogue) {
            this.tickRogue(level);
        } else {
            this.tickFollower(level);
        }
    }

    private void tickHarem(final ServerLevel level) {
        this.setStatic(false);
        // Target lookup is by UUID in this level only, so a target in another dimension counts as
        // missing and the avatar is discarded.
        var found = this.haremTarget == null ? null : level.getEntity(this.haremTarget);
        if (!(found instanceof LivingEntity target) || !target.isAlive()) {
            this.discardManaged();
            return;
        }
        this.setTarget(target);
        // 3.24 is 1.8 squared: the avatar moves closer only when more than 1.8 blocks from its
        // target.
        if (this.distanceToSqr(target) > 3.24D) {
            this.getNavigation().moveTo(target, 1.35D);
        }
        this.getLookControl().setLookAt(target, 35.0F, 35.0F);
    }

    private void tickRogue(final ServerLevel level) {
        // Owner and target are cleared every tick, so nothing can re-tame a rogue or give it a
        // target.
        this.setOwnerUUID(null);
        this.setTarget(null);
        var formerOwner = level.getServer().getPlayerList().getPlayer(this.originalOwner);
        // Fleeing stops once the window ends or the former owner is offline or in another level;
        // the avatar then just idles.
        if (formerOwner == null || formerOwner.level() != level || this.level().getGameTime() >= this.rogueRunUntil) {
            return;
        }
        // Run directly away from the former owner
        Vec3 away = this.position().subtract(formerOwner.position());
        // When the two positions nearly coincide (under 0.1 blocks apart) the direction falls back
        // to +X, so normalize never gets a zero vector.
        if (away.lengthSqr() < 0.01D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        // Example: avatar at x 10 and owner at x 4 gives away (6,0,0), a unit vector (1,0,0), and
        // a destination 24 blocks further at x 34.
        Vec3 destination = this.position().add(away.normalize().scale(24.0D));
        this.getNavigation().moveTo(destination.x, destination.y, destination.z, 1.35D);
    }

    private void tickFollower(final ServerLevel level) {
        var owner = level.getServer().getPlayerList().getPlayer(this.originalOwner);
        // With the owner offline or dead, the follower freezes in place instead of wandering.
        if (owner == null || !owner.isAlive()) {
            this.setStatic(true);
            this.getNavigation().stop();
            return;
        }
        this.setStatic(false);
        if (owner.level() != level) {
            // Cross-dimension follow teleports to the owner's level, offset one block on x and z,
            // and uses the owner's rotation; an empty relative set means absolute coordinates.
            this.teleportTo(owner.serverLevel(), owner.getX() + 1.0D, owner.getY(), owner.getZ() + 1.0D,
                    Set.of(), owner.getYRot(), owner.getXRot());
            return;
        }
        double ownerDistance = this.distanceToSqr(owner);
        // 2304 is 48 squared, so an owner more than 48 blocks away triggers a same-level teleport.
        if (ownerDistance > 2304.0D) {
            this.teleportTo(owner.getX() + 1.0D, owner.getY(), owner.getZ() + 1.0D);
            return;
        }

        var target = this.getTarget();
        if (target == null || !target.isAlive() || target.level() != level) {
            // With no valid target, the follower walks back when more than 3 blocks (9 squared)
            // from the owner and otherwise stops.
            if (ownerDistance > 9.0D) {
                this.getNavigation().moveTo(owner, 1.75D);
            } else {
                this.getNavigation().stop();
            }
            return;
        }

        // Chases when the target is more than 2 blocks away (4 squared).
        if (this.distanceToSqr(target) > 4.0D) {
            this.getNavigation().moveTo(target, 1.85D);
        }
        this.getLookControl().setLookAt(target, 45.0F, 45.0F);
    }

    @Override
    public boolean doHurtTarget(final Entity target, final float baseDamage) {
        // Short-circuits so harem avatars never call the parent attack and always report a miss.
        return !this.isHaremAvatar() && super.doHurtTarget(target, baseDamage);
    }

    public InteractionResult handleCommanding(final Player player, final InteractionHand hand, final ItemStack stack) {
        return InteractionResult.PASS;
    }

    public void remove() {
        this.discardManaged();
    }

    /**
     * Idempotent: an already removed avatar is left alone, so managedRemoval is never set after
     * the fact.
     */
    public void discardManaged() {
        if (this.isRemoved()) {
            return;
        }
        this.managedRemoval = true;
        this.discard();
    }

    @Override
    public void remove(final RemovalReason reason) {
        // Computed before super.remove changes state. Only destroying reasons such as kill or
        // discard count, not chunk unload or dimension change, and harem and client-side removals
        // are never reported.
        boolean reportUnexpected = !this.managedRemoval
                && reason.shouldDestroy()
                && !this.isHaremAvatar()
                && !this.level().isClientSide();
        // Untracking runs for every removal reason, including unloads, so AvatarManager drops the
        // instance whether or not it is reported.
        AvatarManager.untrack(this);
        super.remove(reason);
        if (reportUnexpected) {
            AvatarManager.onUnexpectedRemoval(this);
        }
    }

    @Override
    public void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Null UUIDs are skipped because putUUID cannot store them; readAdditionalSaveData turns
        // the missing key back into null.
        if (this.originalOwner != null) {
            tag.putUUID("JeremisAvatarOwner", this.originalOwner);
        }
        if (this.haremTarget != null) {
            tag.putUUID("JeremisAvatarHaremTarget", this.haremTarget);
        }
        tag.putInt("JeremisAvatarGeneration", this.ownerGeneration);
        tag.putBoolean("JeremisAvatarConscious", this.conscious);
        tag.putBoolean("JeremisAvatarRogue", this.rogue);
        tag.putBoolean("JeremisAvatarHarem", this.isHaremAvatar());
        tag.putLong("JeremisAvatarRogueRunUntil", this.rogueRunUntil);
    }

    @Override
    public void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.originalOwner = tag.hasUUID("JeremisAvatarOwner") ? tag.getUUID("JeremisAvatarOwner") : null;
        this.haremTarget = tag.hasUUID("JeremisAvatarHaremTarget")
                ? tag.getUUID("JeremisAvatarHaremTarget")
                : null;
        // Missing keys read as 0 or false, so data without these entries loads as generation 0,
        // unconscious, not rogue and not harem.
        this.ownerGeneration = tag.getInt("JeremisAvatarGeneration");
        this.conscious = tag.getBoolean("JeremisAvatarConscious");
        this.rogue = tag.getBoolean("JeremisAvatarRogue");
        // Writing the synced accessor rather than a field lets the client learn harem mode of a
        // loaded avatar.
        this.entityData.set(DATA_HAREM, tag.getBoolean("JeremisAvatarHarem"));
        this.rogueRunUntil = tag.getLong("JeremisAvatarRogueRunUntil");
        this.setChunkLoader(false);
    }
}
