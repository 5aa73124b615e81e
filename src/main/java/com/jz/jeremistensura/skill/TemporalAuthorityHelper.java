/*
 * Collects static helpers that temporal skills call to rank an entity's time-stop and acceleration
 * authority, settle clashes between the two skill lines, and act on nearby entities. Both lines
 * share the integer tiers 0 to 3. highestTimeStopTier and highestAccelerationTier look only at
 * learned skills, while activeAccelerationTier also reads toggle state and NBT flags on the skill
 * instance. resolveTemporalClash compares tiers and maximum EP to decide whether an effect
 * proceeds and at what duration multiplier, and cancelAccelerationUpTo resets the same NBT keys
 * that activeAccelerationTier reads. Stasis calls forward to TemporalStasisManager, and
 * snapshotState/restoreSnapshot save and reapply position, health, magicule and aura under a
 * caller-chosen key prefix.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

/** Shared authority, targeting, stasis and rollback helpers for temporal skills. */
public final class TemporalAuthorityHelper {
    /**
     * Tiers are compared numerically, so their order matters: a higher value outranks a lower one
     * in clashes and in cancelAccelerationUpTo.
     */
    public static final int TIER_NONE = 0;
    public static final int TIER_UNIQUE = 1;
    public static final int TIER_ULTIMATE = 2;
    public static final int TIER_KING = 3;

    private TemporalAuthorityHelper() {}

    /**
     * The message goes to the action bar because the overlay flag is true, and only players
     * receive it; other entities are silently skipped.
     */
    public static void sendAction(LivingEntity entity, String message, ChatFormatting color) {
        if (entity instanceof ServerPlayer player) player.displayClientMessage(Component.literal(message).withStyle(color), true);
    }

    /**
     * Unlike sendAction, this writes to chat and is called on any LivingEntity, not only players.
     */
    public static void sendChat(LivingEntity entity, String message, ChatFormatting color) {
        entity.sendSystemMessage(Component.literal(message).withStyle(color));
    }

    /**
     * The result is floored at 1 so it is always safe as a divisor; resolveTemporalClash uses it
     * in an EP ratio.
     */
    public static double ep(LivingEntity entity) { return Math.max(1D, EnergyHelper.getMaxEP(entity)); }

    public static LivingEntity getTarget(LivingEntity user, double range) { return ObjectSelectionHelper.getTargetingEntity(user, range, false); }

    public static void dashForward(LivingEntity entity, double distance) {
        // The full look vector, pitch included, is used, so looking upward dashes upward as well
        // as forward.
        Vec3 look = entity.getLookAngle().normalize();
        Vec3 target = entity.position().add(look.scale(distance));
        // The teleport event is posted before moving; if any listener cancels it, the entity stays
        // where it is.
        if (NeoForge.EVENT_BUS.post(new EntityTeleportEvent(entity, target.x, target.y, target.z)).isCanceled()) return;
        entity.teleportTo(target.x, target.y, target.z);
        entity.hurtMarked = true;
    }

    public static void freezeNearbyProjectiles(LivingEntity user, double radius) {
        // The search box grows on every side by radius around the user's own bounding box.
        AABB box = user.getBoundingBox().inflate(radius);
        for (Projectile projectile : user.level().getEntitiesOfClass(Projectile.class, box, Entity::isAlive)) {
            // Velocity is zeroed once, at this call only; nothing here keeps it zero on later
            // ticks.
            projectile.setDeltaMovement(Vec3.ZERO);
            projectile.hurtMarked = true;
        }
    }

    /**
     * The shorter overload passes null for both sounds.
     */
    public static void applyStasis(LivingEntity source, double radius, int ticks, int authorityTier) { TemporalStasisManager.begin(source, radius, ticks, authorityTier, null, null); }
    public static void applyStasis(LivingEntity source, double radius, int ticks, int authorityTier, SoundEvent startSound, SoundEvent resumeSound) { TemporalStasisManager.begin(source, radius, ticks, authorityTier, startSound, resumeSound); }
    public static void clearStasis(LivingEntity source, double radius) { TemporalStasisManager.releaseInRadius(source, radius); }
    public static boolean resistStasis(LivingEntity entity, int authorityTier) { return TemporalStasisManager.resistTimeStops(entity, authorityTier); }

    /**
     * Checks run from the highest tier down and return on the first hit, so an entity holding
     * several of these skills gets the highest tier. A skill counts only if it is learned and
     * enabled in FeatureConfig; whether it is toggled is ignored.
     */
    public static int highestTimeStopTier(LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        if (FeatureConfig.skillEnabled(ModSkills.THE_WORLD_OVER_HEAVEN.get()) && storage.getSkill(ModSkills.THE_WORLD_OVER_HEAVEN.get()).isPresent()) return TIER_KING;
        if (FeatureConfig.skillEnabled(ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get()) && storage.getSkill(ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get()).isPresent()) return TIER_ULTIMATE;
        if (FeatureConfig.skillEnabled(ModSkills.THE_WORLD.get()) && storage.getSkill(ModSkills.THE_WORLD.get()).isPresent()) return TIER_UNIQUE;
        return TIER_NONE;
    }

    /**
     * Unlike highestAccelerationTier, this reports only what is active right now, judged by toggle
     * state and stored NBT flags.
     */
    public static int activeAccelerationTier(LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        long now = entity.level().getGameTime();
        Optional<ManasSkillInstance> newHeaven = FeatureConfig.skillEnabled(ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get()) ? storage.getSkill(ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get()) : Optional.empty();
        if (newHeaven.isPresent()) {
            ManasSkillInstance instance = newHeaven.get();
            CompoundTag tag = instance.getOrCreateTag();
            // NewUniverseUntil is a game-time deadline that gives King tier even while the skill
            // is untoggled; for example, with the deadline at 1200 and the time at 1100 this
            // returns TIER_KING.
            if (tag.getLong("NewUniverseUntil") > now) return TIER_KING;
            // A toggled New Heaven counts as King only while NewHeavenActive is set, and as Unique
            // otherwise.
            if (instance.isToggled()) return tag.getBoolean("NewHeavenActive") ? TIER_KING : TIER_UNIQUE;
        }
        // This is reached when New Heaven is absent, disabled, or neither untoggled with a live
        // deadline nor toggled.
        Optional<ManasSkillInstance> madeInHeaven = FeatureConfig.skillEnabled(ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get()) ? storage.getSkill(ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get()) : Optional.empty();
        if (madeInHeaven.isPresent()) {
            ManasSkillInstance instance = madeInHeaven.get();
            if (instance.isToggled()) return instance.getOrCreateTag().getBoolean("MadeInHeavenActive") ? TIER_ULTIMATE : TIER_UNIQUE;
        }
        Optional<ManasSkillInstance> heavenly = FeatureConfig.skillEnabled(ModSkills.HEAVENLY_ACCELERATION.get()) ? storage.getSkill(ModSkills.HEAVENLY_ACCELERATION.get()) : Optional.empty();
        return heavenly.isPresent() && heavenly.get().isToggled() ? TIER_UNIQUE : TIER_NONE;
    }

    /** Highest acceleration tier among learned skills, whether toggled or not. */
    public static int highestAccelerationTier(LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        if (FeatureConfig.skillEnabled(ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get()) && storage.getSkill(ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get()).isPresent()) return TIER_KING;
        if (FeatureConfig.skillEnabled(ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get()) && storage.getSkill(ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get()).isPresent()) return TIER_ULTIMATE;
        if (FeatureConfig.skillEnabled(ModSkills.HEAVENLY_ACCELERATION.get()) && storage.getSkill(ModSkills.HEAVENLY_ACCELERATION.get()).isPresent()) return TIER_UNIQUE;
        return TIER_NONE;
    }

    /**
     * When timeStopLine is true the opposition is active acceleration on the entity; when it is
     * false the opposition is any stasis currently affecting the entity.
     */
    public static boolean hasOpposingAuthority(LivingEntity entity, boolean timeStopLine) {
        return timeStopLine ? activeAccelerationTier(entity) > TIER_NONE : TemporalStasisManager.highestAffectingTier(entity) > TIER_NONE;
    }

    public static ClashResult resolveTemporalClash(LivingEntity user, double radius, int userTier, boolean timeStopLine) {
        if (!timeStopLine) {
            // On the acceleration side, the effect succeeds at once unless some time stop affects
            // the user.
            int stoppedBy = TemporalStasisManager.highestAffectingTier(user);
            if (stoppedBy <= TIER_NONE) return new ClashResult(true, 1D, null, "Temporal Authority established.");
            boolean resisted = TemporalStasisManager.resistTimeStops(user, userTier);
            // Resisting is not enough on its own; the user must also no longer be frozen after
            // resistTimeStops runs.
            return resisted && !TemporalStasisManager.isFrozen(user)
                    ? new ClashResult(true, 1D, null, "The opposing Time Stop was broken.")
                    : new ClashResult(false, 0D, null, "A superior Time Stop still holds you.");
        }
        AABB box = user.getBoundingBox().inflate(radius);
        // On the time-stop side, every living entity in radius except the user is checked for
        // active acceleration.
        List<LivingEntity> opponents = user.level().getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive() && e != user);
        double multiplier = 1D;
        // Any superior opponent, any equal-tier opponent within 10% EP, or any equal-tier opponent
        // with more EP ends the loop with a failure. Otherwise the multiplier only falls, so it
        // ends at either 1 or 0.75.
        for (LivingEntity opponent : opponents) {
            int opponentTier = activeAccelerationTier(opponent);
            if (opponentTier <= TIER_NONE) continue;
            double userEp = ep(user), opponentEp = ep(opponent);
            if (userTier > opponentTier) {
                // A lower-tier opponent still weakens the effect to 75%.
                multiplier = Math.min(multiplier, 0.75D);
            } else if (userTier < opponentTier) {
                return new ClashResult(false, 0D, opponent, "A superior acceleration authority forced time to continue.");
            } else {
                // Worked example: user EP 1200 against 1000 gives ratio 1.2, which weakens to
                // 0.75. A ratio of 1.5 leaves 1.0. A ratio of 1.05 cancels both, and a ratio of
                // 0.8 fails.
                double ratio = userEp / Math.max(1D, opponentEp);
                if (ratio >= 0.90D && ratio <= 1.10D) return new ClashResult(false, 0D, opponent, "Equal Temporal Authorities cancelled one another.");
                if (ratio > 1D) multiplier = Math.min(multiplier, ratio < 1.30D ? 0.75D : 1D);
                else return new ClashResult(false, 0D, opponent, "The opposing Temporal Authority forced time to continue.");
            }
        }
        // The message wording follows from the multiplier, which can only be 1 or 0.75 here.
        return new ClashResult(true, multiplier, null, multiplier < 1D ? "A clash weakened the effect to 75%." : "Temporal Authority established.");
    }

    /** Deactivates every acceleration skill at or below the given tier. */
    public static boolean cancelAccelerationUpTo(LivingEntity entity, int maximumTier) {
        // A tier of zero or below does nothing and reports no change.
        if (maximumTier <= TIER_NONE) return false;
        boolean changed = false;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        // The checks cascade with no else, so a King cap clears all three acceleration skills and
        // an Ultimate cap clears the lower two.
        if (maximumTier >= TIER_KING) {
            Optional<ManasSkillInstance> instance = storage.getSkill(ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get());
            if (instance.isPresent()) changed |= deactivateAcceleration(instance.get());
            // clearTimeline runs even when the New Heaven skill is not learned.
            NewHeavenKingOfUniversalAccelerationSkill.clearTimeline(entity.getUUID());
        }
        if (maximumTier >= TIER_ULTIMATE) {
            Optional<ManasSkillInstance> instance = storage.getSkill(ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get());
            if (instance.isPresent()) changed |= deactivateAcceleration(instance.get());
        }
        if (maximumTier >= TIER_UNIQUE) {
            Optional<ManasSkillInstance> instance = storage.getSkill(ModSkills.HEAVENLY_ACCELERATION.get());
            if (instance.isPresent()) changed |= deactivateAcceleration(instance.get());
        }
        return changed;
    }

    private static boolean deactivateAcceleration(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // The change flag is computed before the reset, so it reports whether anything was active
        // beforehand.
        boolean changed = instance.isToggled() || tag.getBoolean("MadeInHeavenActive") || tag.getBoolean("NewHeavenActive") || tag.getLong("NewUniverseUntil") > 0L;
        // Every acceleration key is written to whichever instance is passed, so one routine serves
        // all three skills.
        instance.setToggled(false);
        tag.putInt("HeavenlyMomentum", 0);
        tag.putBoolean("MadeInHeavenActive", false); tag.putInt("MadeInHeavenStage", 0);
        tag.putBoolean("NewHeavenActive", false); tag.putInt("NewHeavenStage", 0); tag.putLong("NewUniverseUntil", 0L);
        instance.markDirty();
        return changed;
    }

    public static void applyMovementBuff(LivingEntity entity, int durationTicks, int amplifier) {
        // The effects are applied as non-ambient with particles visible; only the haste amplifier
        // is clamped at 0.
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, durationTicks, amplifier, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, durationTicks, Math.max(0, amplifier), false, true));
    }

    public static void applyTemporalResistanceBuff(LivingEntity entity, int durationTicks) {
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, durationTicks, 0, false, true));
    }

    // --- Time-displacement state persistence ------------------------------
    public static void snapshotState(ManasSkillInstance instance, LivingEntity entity, String prefix, int seconds) {
        // Keys are built as prefix plus suffix, so one instance can hold several independent
        // snapshots under different prefixes.
        CompoundTag tag = instance.getOrCreateTag();
        tag.putDouble(prefix + "X", entity.getX()); tag.putDouble(prefix + "Y", entity.getY()); tag.putDouble(prefix + "Z", entity.getZ());
        tag.putFloat(prefix + "HP", entity.getHealth());
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        tag.putDouble(prefix + "MP", ex.getMagicule()); tag.putDouble(prefix + "AU", ex.getAura());
        // The expiry is in ticks at 20 per second: 5 seconds taken at game time 1000 stores an
        // Until of 1100.
        tag.putLong(prefix + "Until", entity.level().getGameTime() + seconds * 20L);
        instance.markDirty();
    }

    public static boolean restoreSnapshot(ManasSkillInstance instance, LivingEntity entity, String prefix) {
        CompoundTag tag = instance.getTag();
        // This fails with no tag, no snapshot under this prefix, or a passed deadline. The Until
        // tick itself still counts, and the snapshot is left in place, so it can be restored again
        // until it expires.
        if (tag == null || !tag.contains(prefix + "Until") || entity.level().getGameTime() > tag.getLong(prefix + "Until")) return false;
        // This moves directly, without posting the teleport event that dashForward posts.
        entity.teleportTo(tag.getDouble(prefix + "X"), tag.getDouble(prefix + "Y"), tag.getDouble(prefix + "Z"));
        // Saved health is capped at the current maximum, in case max health has dropped since the
        // snapshot.
        entity.setHealth(Math.min(entity.getMaxHealth(), tag.getFloat(prefix + "HP")));
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        // Magicule and aura are capped at their current maximums in the same way.
        ex.setMagicule(Math.min(io.github.manasmods.tensura.util.EnergyHelper.getMaxMagicule(entity), tag.getDouble(prefix + "MP")));
        ex.setAura(Math.min(io.github.manasmods.tensura.util.EnergyHelper.getMaxAura(entity), tag.getDouble(prefix + "AU")));
        ex.markDirty();
        return true;
    }

    public static List<LivingEntity> nearbyLiving(LivingEntity user, double radius) {
        // The copy is mutable, and it includes the user because only liveness is filtered.
        return new ArrayList<>(user.level().getEntitiesOfClass(LivingEntity.class, user.getBoundingBox().inflate(radius), LivingEntity::isAlive));
    }

    public static boolean hasTemporalSkillId(String path) {
        // This is a plain substring match on the lowercased path, so any id containing one of
        // these fragments qualifies.
        String p = path.toLowerCase(Locale.ROOT);
        return p.contains("the_world") || p.contains("chronos") || p.contains("heavenly_acceleration")
                || p.contains("made_in_heaven") || p.contains("new_heaven");
    }

    public static Optional<ManasSkillInstance> findTemporalSkill(LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        // This returns the first match in learned-skill iteration order, not the highest-tier one.
        for (ManasSkillInstance learned : storage.getLearnedSkills()) {
            if (learned != null && learned.getSkillId() != null && FeatureConfig.skillEnabled(learned.getSkillId())
                    && hasTemporalSkillId(learned.getSkillId().getPath())) return Optional.of(learned);
        }
        return Optional.empty();
    }

    /**
     * On failure durationMultiplier is 0. The opponent is set only when a specific nearby
     * accelerating entity caused a time-stop-line failure, and is null otherwise.
     */
    public static final class ClashResult {
        public final boolean success;
        public final double durationMultiplier;
        public final LivingEntity opponent;
        public final String message;
        public ClashResult(boolean success, double durationMultiplier, LivingEntity opponent, String message) {
            this.success = success; this.durationMultiplier = durationMultiplier; this.opponent = opponent; this.message = message;
        }
    }
}
