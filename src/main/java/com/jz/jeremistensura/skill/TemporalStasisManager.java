/*
 * Keeps server-side time stops as static state, each one a radius that follows its source's
 * current position until a game-time deadline. Event listeners are registered lazily on the first
 * begin call. On every entity tick, freezeTick checks all stops: a covered living entity or
 * projectile has its tick canceled and its motion zeroed, and a projectile's velocity is saved so
 * it can be restored later. Skill damage aimed at a frozen entity is stored instead of dealt. When
 * a stop ends by timeout, by its source dying or by release, or when an entity resists it, resume
 * deals the stored hits as one blow to each entity no longer held by any stop.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModEffects;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.SkillEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Time stops: a moving radius around the source in which living entities and projectiles stop until time resumes. */
public final class TemporalStasisManager {
    /**
     * One active stop. The affected set remembers every entity it caught, so that end can resume
     * them later. Entities in escaped broke free and are never covered by this stop again.
     */
    private static final class Stop {
        final LivingEntity source; final double radius; final long until; final int tier; final SoundEvent resume;
        final Set<UUID> affected = new HashSet<>(), escaped = new HashSet<>();
        Stop(LivingEntity source, double radius, long until, int tier, SoundEvent resume) {
            this.source = source; this.radius = radius; this.until = until; this.tier = tier; this.resume = resume;
        }
        boolean covers(Entity e) {
            // Squared distances are compared, so radius 8 covers entities up to 64 squared blocks
            // from the source's current position, in the same level only.
            return e != source && e.level() == source.level() && !escaped.contains(e.getUUID()) && e.distanceToSqr(source) <= radius * radius;
        }
    }
    private record Hit(DamageSource source, float amount) {}

    private static final List<Stop> STOPS = new ArrayList<>();
    /**
     * Stored hits are keyed by entity UUID and pool across all stops, so one resume delivers
     * damage taken under overlapping stops.
     */
    private static final Map<UUID, List<Hit>> STORED = new HashMap<>();
    /**
     * Holds a projectile's velocity from the moment it was first frozen; putIfAbsent keeps that
     * first value through later frozen ticks.
     */
    private static final Map<UUID, Vec3> FROZEN_MOTION = new HashMap<>();
    /**
     * Guards init so each listener is registered once, however many stops begin.
     */
    private static boolean initialized;

    private TemporalStasisManager() {}

    /** Hooks the stop into the game: frozen entities skip their ticks and skill keys, hits on them are stored. */
    private static void init() {
        if (initialized) return;
        initialized = true;
        // Canceling the pre-tick event skips the whole tick of a frozen entity.
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Pre.class, event -> { if (freezeTick(event.getEntity())) event.setCanceled(true); });
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> tick(event.getServer()));
        // A hit on a frozen entity is recorded with its source, and the event is interrupted so
        // the damage is not applied now; it lands later in resume.
        SkillEvents.SKILL_DAMAGE_POST_CALCULATION.register((storage, entity, source, amount) -> {
            if (amount.isEmpty() || !isFrozen(entity)) return EventResult.pass();
            STORED.computeIfAbsent(entity.getUUID(), k -> new ArrayList<>()).add(new Hit(source, amount.get()));
            return EventResult.interruptFalse();
        });
        // Skill use is blocked unless the user's own temporal authority is strictly higher than
        // the strongest stop holding it, so equal tiers are blocked, e.g. authority 2 under a
        // tier-2 stop.
        SkillEvents.ACTIVATE_SKILL.register((selected, entity, heldTicks, mode) ->
                isFrozen(entity) && authority(entity) <= highestAffectingTier(entity) ? EventResult.interruptFalse() : EventResult.pass());
    }

    public static void begin(LivingEntity source, double radius, int ticks, int authorityTier, @Nullable SoundEvent start, @Nullable SoundEvent resume) {
        if (source.level().isClientSide()) return;
        init();
        // Math.max(1, ticks) makes a zero or negative duration last one tick instead of ending
        // immediately.
        Stop stop = new Stop(source, radius, source.level().getGameTime() + Math.max(1, ticks), authorityTier, resume);
        STOPS.add(stop);
        if (start != null) source.level().playSound(null, source.blockPosition(), start, SoundSource.PLAYERS, 1.0F, 1.0F);
        // The inflated bounding box gives a coarse search, and covers narrows it to the sphere.
        // Entities already inside are caught now rather than on their next tick, so players get
        // the visual effect at once.
        for (LivingEntity e : source.level().getEntitiesOfClass(LivingEntity.class, source.getBoundingBox().inflate(radius), stop::covers)) {
            // Chronos cancels Heavenly Acceleration; Over Heaven cancels Heavenly Acceleration and Made in Heaven.
            if (authorityTier >= TemporalAuthorityHelper.TIER_ULTIMATE) TemporalAuthorityHelper.cancelAccelerationUpTo(e, authorityTier - 1);
            freezeTick(e);
        }
    }

    public static void releaseInRadius(LivingEntity source, double radius) {
        // STOPS is iterated over a copy because end removes from it. A stop ends if it belongs to
        // this source or if its source stands within the radius.
        for (Stop stop : List.copyOf(STOPS)) if (stop.source == source || stop.source.distanceToSqr(source) <= radius * radius) end(stop);
    }

    /** Breaks every weaker stop holding the entity; its stored damage lands at once. True if something was broken. */
    public static boolean resistTimeStops(LivingEntity entity, int authorityTier) {
        boolean broke = false;
        for (Stop stop : STOPS) {
            // Only stops of strictly lower tier break, e.g. authority 3 escapes tiers 1 and 2 but
            // stays held by a tier-3 stop.
            if (stop.tier < authorityTier && stop.covers(entity)) { stop.escaped.add(entity.getUUID()); broke = true; }
        }
        // Stored damage lands only if no other stop still holds the entity.
        if (broke && !isFrozen(entity)) resume(entity);
        return broke;
    }

    public static int highestAffectingTier(LivingEntity entity) {
        int tier = TemporalAuthorityHelper.TIER_NONE;
        // Stops whose source is dead add nothing. TIER_NONE comes back when no stop applies.
        for (Stop stop : STOPS) if (stop.covers(entity) && stop.source.isAlive()) tier = Math.max(tier, stop.tier);
        return tier;
    }

    public static boolean isFrozen(LivingEntity entity) { return highestAffectingTier(entity) > TemporalAuthorityHelper.TIER_NONE; }

    /** Whether the entity is held by a stop this tick (a newcomer is caught at once); frozen entities keep still. */
    private static boolean freezeTick(Entity entity) {
        // The early exit still runs while saved projectile velocities remain, so projectiles get
        // their motion back even after the last stop is gone.
        if ((STOPS.isEmpty() && FROZEN_MOTION.isEmpty()) || entity.level().isClientSide()) return false;
        boolean frozen = false;
        for (Stop stop : STOPS) {
            if (stop.source.isAlive() && (entity instanceof LivingEntity || entity instanceof Projectile) && stop.covers(entity)) {
                frozen = true;
                // The grey effect is given once per stop, lasting the remaining ticks plus one,
                // e.g. 40 ticks left gives 41.
                if (stop.affected.add(entity.getUUID()) && entity instanceof ServerPlayer player)
                    player.addEffect(new MobEffectInstance(ModEffects.TIME_STOP_VISUAL, (int) (stop.until - entity.level().getGameTime()) + 1, 0, false, false));
            }
        }
        if (frozen && entity instanceof Projectile) FROZEN_MOTION.putIfAbsent(entity.getUUID(), entity.getDeltaMovement());
        // hurtMarked flags the changed motion for sending to clients, both when freezing and when
        // restoring.
        if (frozen) { entity.setDeltaMovement(Vec3.ZERO); entity.hurtMarked = true; }
        else if (FROZEN_MOTION.containsKey(entity.getUUID())) { entity.setDeltaMovement(FROZEN_MOTION.remove(entity.getUUID())); entity.hurtMarked = true; }
        return frozen;
    }

    /** Ends the stops whose time ran out or whose source is gone. */
    private static void tick(MinecraftServer server) {
        for (Stop stop : List.copyOf(STOPS)) {
            // A stop also ends early when its source dies, not only at its deadline.
            if (!stop.source.isAlive() || stop.source.level().getGameTime() >= stop.until) end(stop);
        }
    }

    private static void end(Stop stop) {
        // The removal check makes ending an already-ended stop do nothing, so neither the sound
        // nor the resumes repeat.
        if (!STOPS.remove(stop)) return;
        if (stop.resume != null) stop.source.level().playSound(null, stop.source.blockPosition(), stop.resume, SoundSource.PLAYERS, 1.0F, 1.0F);
        if (!(stop.source.level() instanceof ServerLevel level)) return;
        for (UUID id : stop.affected) {
            // Only entities the level can still find, that are living and that no other stop holds
            // are resumed.
            if (level.getEntity(id) instanceof LivingEntity e && !isFrozen(e)) resume(e);
        }
    }

    /** Time moves again for the entity: the grey filter goes and the stored hits land as one. */
    private static void resume(LivingEntity entity) {
        entity.removeEffect(ModEffects.TIME_STOP_VISUAL);
        List<Hit> hits = STORED.remove(entity.getUUID());
        if (hits == null || hits.isEmpty()) return;
        float total = 0;
        for (Hit hit : hits) total += hit.amount();
        // Invulnerability frames are cleared so the combined hit is not ignored. Hits of 4 and 6
        // land as 10, attributed to the last stored source.
        entity.invulnerableTime = 0;
        entity.hurt(hits.get(hits.size() - 1).source(), total);
    }

    /** The strongest temporal authority the entity holds (acceleration or time stop line). */
    private static int authority(LivingEntity entity) {
        // The larger of the entity's acceleration tier and time-stop tier, compared against stop
        // tiers when it tries to activate a skill.
        return Math.max(TemporalAuthorityHelper.highestAccelerationTier(entity), TemporalAuthorityHelper.highestTimeStopTier(entity));
    }
}
