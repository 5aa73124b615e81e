/*
 * Adds a top-tier time-acceleration skill with four modes on top of
 * MadeInHeavenLordOfAccelerationSkill. Mode state lives in the skill instance's tag: Universal
 * Acceleration switches on an active flag whose stage climbs to 20 in onTick while the skill is
 * toggled. At stage 20, New Universe records nearby entities' positions in a static per-user map
 * and sets an end tick; onTick then buffs the user and finishNewUniverse teleports the recorded
 * entities back and resets all state. cancelTimeline and the onTick else-branch reset the same tag
 * fields, and ensureRuntimeServer discards the static map when the server changes.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.HashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class NewHeavenKingOfUniversalAccelerationSkill extends MadeInHeavenLordOfAccelerationSkill {
    public static final int MODE_UNIVERSAL_ACCELERATION = 0;
    public static final int MODE_NEW_UNIVERSE = 1;
    public static final int MODE_TIME_MUST_FLOW = 2;
    public static final int MODE_KINGS_VELOCITY = 3;

    protected static final String TAG_KING_ACTIVE = "NewHeavenActive";
    protected static final String TAG_KING_STAGE = "NewHeavenStage";
    protected static final String TAG_NEW_UNIVERSE_UNTIL = "NewUniverseUntil";
    protected static final String TAG_NEW_UNIVERSE_DIMENSION = "NewUniverseDimension";
    private static final int NEW_UNIVERSE_DURATION = 600;
    /**
     * Keyed by skill user, then by each recorded entity, holding the position it had when New
     * Universe began; it is static, so it is shared by all instances and survives across servers
     * unless cleared.
     */
    private static final java.util.Map<java.util.UUID, java.util.Map<java.util.UUID, net.minecraft.world.phys.Vec3>> START_POSITIONS =
            new java.util.HashMap<>();

    /**
     * Compared by identity in ensureRuntimeServer to detect a new server object.
     */
    private static net.minecraft.server.MinecraftServer activeRuntimeServer;

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/new_heaven_king_of_universal_acceleration.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() { return 8_000_000D; }

    @Override
    public int getModes(ManasSkillInstance instance) { return 4; }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_UNIVERSAL_ACCELERATION -> "new_heaven.universal_acceleration";
            case MODE_NEW_UNIVERSE -> "new_heaven.new_universe";
            case MODE_TIME_MUST_FLOW -> "new_heaven.time_must_flow";
            case MODE_KINGS_VELOCITY -> "new_heaven.kings_velocity";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_UNIVERSAL_ACCELERATION -> 1_500_000D;
            case MODE_NEW_UNIVERSE -> 500_000D;
            case MODE_TIME_MUST_FLOW -> 100_000D;
            case MODE_KINGS_VELOCITY -> 150_000D;
            default -> 0D;
        };
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        super.onTick(instance, entity);
        // Only the server side mutates the tag and the static map.
        if (entity.level().isClientSide()) return;
        ensureRuntimeServer(entity);

        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        long universeUntil = tag.getLong(TAG_NEW_UNIVERSE_UNTIL);
        // While New Universe runs, the stage logic below is skipped entirely because this branch
        // always returns.
        if (universeUntil > 0) {
            String originDimension = tag.getString(TAG_NEW_UNIVERSE_DIMENSION);
            // A blank stored dimension skips the check, so only a known, different dimension
            // cancels the loop.
            if (!originDimension.isBlank() && !originDimension.equals(entity.level().dimension().location().toString())) {
                cancelTimeline(entity, "New Universe ended because you changed dimensions.");
                return;
            }

            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 10, 6, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 10, 5, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 10, 3, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 10, 2, false, true));
            // Effects are applied first, so the user keeps the buffs on the final tick before
            // state is reset.
            if (now >= universeUntil) {
                finishNewUniverse(instance, entity);
            }
            return;
        }

        if (instance.isToggled() && tag.getBoolean(TAG_KING_ACTIVE)) {
            int stage = tag.getInt(TAG_KING_STAGE);
            // Stages advance on game ticks divisible by 200, so climbing from 0 to the cap of 20
            // takes about 4000 ticks.
            if (now % 200L == 0L && stage < 20) {
                stage++;
                tag.putInt(TAG_KING_STAGE, stage);
                instance.markDirty();
            }
            // Integer division with a floor of 1: stages 0 to 7 give 1, stage 8 gives 2, and stage
            // 20 gives 5, so speed reaches amplifier 7.
            int amp = Math.max(1, stage / 4);
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 10, amp + 2, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 10, amp + 1, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 10, amp, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 10, 1, false, true));
            if (entity.tickCount % 20 == 0) {
                // The shown multiplier is 6 plus stage/10 capped at 2; for example, stage 15 shows
                // 7x and stage 20 shows 8x.
                TemporalAuthorityHelper.sendAction(
                        entity,
                        "New Heaven Stages: " + stage + "/20 | World time: " + (6 + Math.min(2, stage / 10)) + "x",
                        stage >= 20 ? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE);
            }
        } else if (tag.getBoolean(TAG_KING_ACTIVE) || tag.getInt(TAG_KING_STAGE) != 0) {
            tag.putBoolean(TAG_KING_ACTIVE, false);
            tag.putInt(TAG_KING_STAGE, 0);
            START_POSITIONS.remove(entity.getUUID());
            instance.markDirty();
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return;
        ensureRuntimeServer(entity);
        switch (mode) {
            case MODE_UNIVERSAL_ACCELERATION -> useUniversalAcceleration(instance, entity);
            case MODE_NEW_UNIVERSE -> useNewUniverse(instance, entity);
            case MODE_TIME_MUST_FLOW -> useKingsTimeMustFlow(instance, entity);
            case MODE_KINGS_VELOCITY -> useKingsVelocity(instance, entity);
            default -> super.onPressed(instance, entity, heldTicks, mode);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return true;
        if (mode == MODE_TIME_MUST_FLOW) {
            TemporalAuthorityHelper.resistStasis(entity, TemporalAuthorityHelper.TIER_KING);
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 10, 3, false, true));
            return true;
        }
        // Velocity mode returns false here and never reaches the parent's held handling.
        if (mode == MODE_KINGS_VELOCITY) return false;
        return super.onHeld(instance, entity, heldTicks, mode);
    }

    protected void useUniversalAcceleration(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_UNIVERSAL_ACCELERATION)) return;

        // A failed clash still costs a 90-tick cooldown before the user can retry.
        TemporalAuthorityHelper.ClashResult clash = TemporalAuthorityHelper.resolveTemporalClash(entity, 100.0, TemporalAuthorityHelper.TIER_KING, false);
        if (!clash.success) {
            TemporalAuthorityHelper.sendAction(entity, clash.message, ChatFormatting.RED);
            instance.setCoolDown(90, MODE_UNIVERSAL_ACCELERATION);
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(TAG_KING_ACTIVE, true);
        tag.putInt(TAG_KING_STAGE, 0);
        // Starting acceleration also discards any unfinished New Universe state, including stored
        // positions.
        tag.putLong(TAG_NEW_UNIVERSE_UNTIL, 0L);
        tag.remove(TAG_NEW_UNIVERSE_DIMENSION);
        instance.markDirty();
        START_POSITIONS.remove(entity.getUUID());
        instance.addMasteryPoint(entity);
        instance.setCoolDown(900, MODE_UNIVERSAL_ACCELERATION);
        TemporalAuthorityHelper.sendAction(
                entity,
                "Universal Acceleration began. World time rises from 6x to 8x until toggled off.",
                ChatFormatting.GOLD);
    }

    protected void useNewUniverse(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_NEW_UNIVERSE)) return;

        CompoundTag tag = instance.getOrCreateTag();
        // The end tick stays in the tag until reset, so only a future end tick counts as running.
        if (tag.getLong(TAG_NEW_UNIVERSE_UNTIL) > entity.level().getGameTime()) {
            TemporalAuthorityHelper.sendAction(entity, "New Universe is already accelerating.", ChatFormatting.YELLOW);
            return;
        }

        // Requires the full stage 20 with the skill active and toggled; failing costs only a
        // 30-tick cooldown.
        if (tag.getInt(TAG_KING_STAGE) < 20 || !tag.getBoolean(TAG_KING_ACTIVE) || !instance.isToggled()) {
            TemporalAuthorityHelper.sendAction(
                    entity,
                    "New Universe requires maximum Universal Acceleration.",
                    ChatFormatting.YELLOW);
            instance.setCoolDown(30, MODE_NEW_UNIVERSE);
            return;
        }

        // Remember where everyone nearby stood so they can be sent back when the loop ends
        java.util.Map<java.util.UUID, net.minecraft.world.phys.Vec3> positions = new HashMap<>();
        // The user may be in this list; finishNewUniverse skips the user when restoring.
        for (LivingEntity living : TemporalAuthorityHelper.nearbyLiving(entity, 150.0)) {
            positions.put(living.getUUID(), living.position());
        }
        START_POSITIONS.put(entity.getUUID(), positions);

        // 600 ticks is the 30 seconds named in the message at 20 ticks per second.
        tag.putLong(TAG_NEW_UNIVERSE_UNTIL, entity.level().getGameTime() + NEW_UNIVERSE_DURATION);
        tag.putString(TAG_NEW_UNIVERSE_DIMENSION, entity.level().dimension().location().toString());
        instance.markDirty();
        instance.addMasteryPoint(entity);
        instance.setCoolDown(1800, MODE_NEW_UNIVERSE);
        TemporalAuthorityHelper.sendChat(
                entity,
                "New Universe has begun: the world will run at 10x speed for 30 seconds.",
                ChatFormatting.GOLD);
    }

    private void finishNewUniverse(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // Removing the map entry means each recording is restored at most once; it is null after a
        // server change or cancel, and then nobody is teleported.
        java.util.Map<java.util.UUID, net.minecraft.world.phys.Vec3> positions = START_POSITIONS.remove(entity.getUUID());
        if (positions != null && entity.level() instanceof ServerLevel serverLevel) {
            for (var entry : positions.entrySet()) {
                Entity found = serverLevel.getEntity(entry.getKey());
                // Entities that died, unloaded or are no longer living are skipped.
                if (found instanceof LivingEntity living && living != entity && living.isAlive()) {
                    var pos = entry.getValue();
                    living.teleportTo(pos.x, pos.y, pos.z);
                    living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 4, false, true));
                }
            }
        }

        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200, 4, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, 2, false, true));
        tag.putLong(TAG_NEW_UNIVERSE_UNTIL, 0L);
        tag.remove(TAG_NEW_UNIVERSE_DIMENSION);
        tag.putBoolean(TAG_KING_ACTIVE, false);
        tag.putInt(TAG_KING_STAGE, 0);
        // Untoggling together with the reset tag keeps the onTick else-branch from running again.
        instance.setToggled(false);
        instance.markDirty();
        TemporalAuthorityHelper.sendChat(
                entity,
                "New Universe acceleration is complete. The timeline has looped.",
                ChatFormatting.LIGHT_PURPLE);
    }

    // Drops stored positions whenever a different server instance is seen
    private static void ensureRuntimeServer(LivingEntity entity) {
        // Client levels are ignored, so only server objects are ever stored.
        if (!(entity.level() instanceof ServerLevel level)) return;
        net.minecraft.server.MinecraftServer server = level.getServer();
        if (activeRuntimeServer == server) return;

        START_POSITIONS.clear();
        activeRuntimeServer = server;
    }

    /**
     * Drops a user's recorded positions without touching their skill tag.
     */
    static void clearTimeline(java.util.UUID userId) {
        START_POSITIONS.remove(userId);
    }

    /**
     * Looks up the skill instance through SkillAPI, so callers need only the entity; it resets the
     * same fields as finishNewUniverse but teleports no one back and grants no buffs.
     */
    public static void cancelTimeline(LivingEntity entity, String reason) {
        if (entity == null) return;
        ensureRuntimeServer(entity);
        START_POSITIONS.remove(entity.getUUID());
        SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get()).ifPresent(instance -> {
            CompoundTag tag = instance.getOrCreateTag();
            tag.putLong(TAG_NEW_UNIVERSE_UNTIL, 0L);
            tag.remove(TAG_NEW_UNIVERSE_DIMENSION);
            tag.putBoolean(TAG_KING_ACTIVE, false);
            tag.putInt(TAG_KING_STAGE, 0);
            instance.setToggled(false);
            instance.markDirty();
        });
        // Only players get the reason, and only when it has text.
        if (reason != null && !reason.isBlank() && entity instanceof net.minecraft.server.level.ServerPlayer player) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(reason).withStyle(ChatFormatting.YELLOW));
        }
    }

    protected void useKingsTimeMustFlow(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_TIME_MUST_FLOW)) return;

        // The result only selects the message; the cooldown and mastery point are applied either
        // way.
        boolean resisted = TemporalAuthorityHelper.resistStasis(entity, TemporalAuthorityHelper.TIER_KING);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(20, MODE_TIME_MUST_FLOW);
        TemporalAuthorityHelper.sendAction(
                entity,
                resisted ? "King's Time Must Flow erased every weaker Time Stop from you."
                        : "No weaker Time Stop was affecting you.",
                ChatFormatting.LIGHT_PURPLE);
    }

    protected void useKingsVelocity(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_KINGS_VELOCITY)) return;

        // The stage is read before the dash; at stage 20, each hit deals 12 + 30 = 42.
        int stage = instance.getOrCreateTag().getInt(TAG_KING_STAGE);
        TemporalAuthorityHelper.dashForward(entity, 150.0);
        // Entities are gathered around the user's box after the dash, within 5 blocks of where the
        // user lands.
        for (LivingEntity living : entity.level().getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(5.0), e -> e.isAlive() && e != entity)) {
            living.hurt(living.damageSources().mobAttack(entity), 12.0F + stage * 1.5F);
        }
        instance.addMasteryPoint(entity);
        instance.setCoolDown(20, MODE_KINGS_VELOCITY);
        TemporalAuthorityHelper.sendAction(entity, "King's Velocity crossed 150 blocks in an instant.",
                ChatFormatting.AQUA);
    }
}
