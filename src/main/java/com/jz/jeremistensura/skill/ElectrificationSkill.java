/*
 * Runs a toggled current that, while on, adds attribute multipliers, drains magicules and aura
 * each second, and accumulates a 0–100 Strain value in the instance tag. Reaching 100 forces an
 * overload that shuts the current off and blocks restarts. An EP-based compatibility tier sets the
 * per-second self-damage and Strain gain. Pressed and held techniques spend resources and add or
 * vent Strain, and all of them except the Electrical Dodge switch need the current on.
 * Sneak-toggling off while mastered starts a timed Maximum stage with extra modifiers and ×1.5
 * power, whose end shuts everything down. Combat hooks add damage to melee, reduce lightning and
 * fall damage, may sidestep attacks and shorten paralysis.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

/**
 * Extra Skill (max mastery 1,000): a toggled lightning current that buffs the body and builds Electrical Strain, Conductive Body,
 * techniques (Electrical Dodge, Lightning Step, Electrified Strike, Lightning Discharge; Lightning Spear and Thunderclap at mastery)
 * and Maximum Electrification (sneak-toggle while active, mastered). Numbers follow the guide (I.3.12-12e).
 */
public class ElectrificationSkill extends Skill {
    /**
     * Modes 4 and 5 are reachable only once getModes returns 6, at full mastery.
     */
    public static final int MODE_ELECTRICAL_DODGE = 0, MODE_LIGHTNING_STEP = 1, MODE_ELECTRIFIED_STRIKE = 2, MODE_LIGHTNING_DISCHARGE = 3,
            MODE_LIGHTNING_SPEAR = 4, MODE_THUNDERCLAP = 5;
    /**
     * Ordered so that comparisons such as >= COMPATIBLE and <= UNSTABLE work; the values also
     * index TIERS.
     */
    private static final int INCOMPATIBLE = 0, UNSTABLE = 1, COMPATIBLE = 2, PERFECT_CONDUCTOR = 3;
    private static final String[] TIERS = {"Incompatible", "Unstable", "Compatible", "Perfect Conductor"};
    /**
     * RESTART, DISABLED, MAXIMUM_UNTIL and MAXIMUM_READY hold game ticks, STRAIN a double from 0
     * to 100, and DODGE the Electrical Dodge switch.
     */
    private static final String STRAIN = "ElectricalStrain", DODGE = "ElectricalDodge", RESTART = "ElectrificationRestartAt", DISABLED = "ElectrificationDisabledUntil",
            MAXIMUM_UNTIL = "MaximumElectrificationUntil", MAXIMUM_READY = "MaximumElectrificationReadyAt";
    /**
     * Separate modifier ids let Maximum's bonuses stack on the base current and be removed
     * independently.
     */
    private static final ResourceLocation CURRENT = id("electrification_current"), MAXIMUM = id("maximum_electrification");

    public ElectrificationSkill() { super(SkillType.EXTRA); }

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path); }

    @Override public ResourceLocation getSkillIcon() { return id("textures/skill/extra/electrification.png"); }
    @Override public double getDefaultAcquiringMagiculeCost() { return 50_000D; }
    @Override public int getMaxMastery() { return 1000; }
    /**
     * Toggling drives onToggleOn/onToggleOff; ticking drives the per-second upkeep.
     */
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }
    /** Lightning Spear and Thunderclap unlock at mastery. */
    @Override public int getModes(ManasSkillInstance instance) { return instance.getMastery() >= getMaxMastery() ? 6 : 4; }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any unknown mode falls back to the dodge id.
        return "electrification." + switch (mode) {
            case MODE_LIGHTNING_STEP -> "lightning_step";
            case MODE_ELECTRIFIED_STRIKE -> "electrified_strike";
            case MODE_LIGHTNING_DISCHARGE -> "lightning_discharge";
            case MODE_LIGHTNING_SPEAR -> "lightning_spear";
            case MODE_THUNDERCLAP -> "thunderclap";
            default -> "electrical_dodge";
        };
    }

    // ---- compatibility

    private static double conductingEp(LivingEntity entity) { return EnergyHelper.getMaxEP(entity) * (entity.getBbHeight() < 1.0F ? 1.5D : 1D); }

    /** From EP (small bodies conduct better): below 250,000 Incompatible, below 1,000,000 Unstable, else Compatible; mastered above 2,500,000 Perfect. */
    private static int compatibility(LivingEntity entity, boolean mastered) {
        // The EP comes from conductingEp: max EP, ×1.5 for bodies under 1 block tall. Example:
        // 200,000 EP at height 0.6 gives 300,000, which is Unstable; 2,000,000 EP when mastered
        // stays Compatible because it is not above 2,500,000.
        double ep = conductingEp(entity);
        return ep < 250_000D ? INCOMPATIBLE : ep < 1_000_000D ? UNSTABLE : mastered && ep > 2_500_000D ? PERFECT_CONDUCTOR : COMPATIBLE;
    }

    /** Collector may only take Electrification into a body that is already Compatible. */
    public static boolean collectorCompatible(LivingEntity user) { return compatibility(user, false) >= COMPATIBLE; }

    // ---- shared helpers

    private static boolean pay(LivingEntity entity, double magicule, double aura) {
        // Both pools are checked before either is deducted, so a failed payment takes nothing and
        // sends the rounded costs instead.
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getMagicule() < magicule || existence.getAura() < aura) {
            NewSkillSupport.send(entity, "Electrification needs " + Math.round(magicule) + " MP and " + Math.round(aura) + " Aura.", ChatFormatting.RED);
            return false;
        }
        existence.setMagicule(existence.getMagicule() - magicule);
        existence.setAura(existence.getAura() - aura);
        existence.markDirty();
        return true;
    }

    private static void damageSpirit(LivingEntity entity, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setSpiritualHealth(existence.getSpiritualHealth() - amount);
        existence.markDirty();
    }

    private static double maxSpirit(LivingEntity entity) { return entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH); }

    private static void paralyze(LivingEntity target, int ticks, int amplifier) {
        // Amplifier 0 is level I; duration is in ticks.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), ticks, amplifier));
    }

    /**
     * The lightning-bolt damage type is attributed to the user; its message id contains
     * "lightning", so a target holding this skill takes it through the Conductive Body branch of
     * onTakenDamage.
     */
    private static DamageSource lightning(LivingEntity user) { return TensuraDamageTypes.getEntityDamageSource(user.level(), DamageTypes.LIGHTNING_BOLT, user); }

    /** The basic current's added hit: 10 plus 5% of current Aura, capped at 250. */
    private static float currentHit(LivingEntity user) { return (float) Math.min(250D, 10D + TensuraStorages.getExistenceFrom(user).getAura() * 0.05D); }

    /**
     * Maximum counts as running while the tag holds a positive MAXIMUM_UNTIL. The key is removed
     * by endMaximum, not by time, which is why onTick compares the deadline separately.
     */
    private static boolean maximum(ManasSkillInstance instance) { return instance.getOrCreateTag().getLong(MAXIMUM_UNTIL) > 0L; }

    /**
     * Damage multiplier for melee, techniques and chain hits during Maximum.
     */
    private static float power(ManasSkillInstance instance) { return maximum(instance) ? 1.5F : 1F; }

    // Summoned clones do not generate mastery.
    private static void master(ManasSkillInstance instance, LivingEntity entity) { if (!(entity instanceof CloneEntity)) instance.addMasteryPoint(entity); }

    /**
     * Gains shrink to 60% when mastered while losses are never scaled; the value is floored at 0
     * and stored capped at 100. Perfect Conductors are held at 99, so they never overload.
     * Example: mastered, +10 from 50 gives 56.
     */
    private void addStrain(ManasSkillInstance instance, LivingEntity entity, double amount) {
        CompoundTag tag = instance.getOrCreateTag();
        boolean mastered = instance.isMastered(entity);
        double strain = Math.max(0D, tag.getDouble(STRAIN) + amount * (amount > 0 && mastered ? 0.6D : 1D));
        if (compatibility(entity, mastered) == PERFECT_CONDUCTOR) strain = Math.min(99D, strain);
        tag.putDouble(STRAIN, Math.min(100D, strain));
        instance.markDirty();
        // The overload check uses the value before the 100 cap, so any overshoot triggers it, but
        // only while the current is on.
        if (strain >= 100D && instance.isToggled()) overload(instance, entity);
    }

    /**
     * Applies all four multipliers at once; passing zeros removes them.
     */
    private static void modifiers(LivingEntity entity, ResourceLocation id, double move, double attackSpeed, double melee, double jump) {
        modifier(entity.getAttribute(Attributes.MOVEMENT_SPEED), id, move);
        modifier(entity.getAttribute(Attributes.ATTACK_SPEED), id, attackSpeed);
        modifier(entity.getAttribute(Attributes.ATTACK_DAMAGE), id, melee);
        modifier(entity.getAttribute(Attributes.JUMP_STRENGTH), id, jump);
    }

    private static void modifier(AttributeInstance attribute, ResourceLocation id, double amount) {
        if (attribute == null) return;
        // Removing first means a repeated call replaces the earlier value under the same id.
        attribute.removeModifier(id);
        // ADD_MULTIPLIED_BASE adds a share of the base value, so 0.4 means +40%.
        if (amount != 0D) attribute.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    // ---- the current (toggle)

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        CompoundTag tag = instance.getOrCreateTag();
        // The block is the later of the restart delay and the disable deadline. The shown seconds
        // round up: 21 ticks gives (21 + 19) / 20 = 2s.
        long now = entity.level().getGameTime(), blocked = Math.max(tag.getLong(RESTART), tag.getLong(DISABLED));
        if (blocked > now) NewSkillSupport.send(entity, "Electrification can restart in " + (blocked - now + 19) / 20 + "s.", ChatFormatting.RED);
        // When blocked or unaffordable (25,000 MP, 5,000 aura) the toggle is reverted and nothing
        // is applied.
        if (blocked > now || !pay(entity, 25_000D, 5_000D)) { instance.setToggled(false); return; }
        boolean mastered = instance.isMastered(entity);
        // Unmastered: +40% move, +25% attack speed, +30% melee; mastered: +60%, +40%, +50%; jump
        // is +25% either way.
        modifiers(entity, CURRENT, mastered ? 0.6D : 0.4D, mastered ? 0.4D : 0.25D, mastered ? 0.5D : 0.3D, 0.25D);
        int tier = compatibility(entity, mastered);
        // Gold for the two lowest tiers, yellow otherwise.
        NewSkillSupport.send(entity, (mastered ? "White-blue lightning" : "Lightning") + " circulates through your body (" + TIERS[tier] + ").",
                tier <= UNSTABLE ? ChatFormatting.GOLD : ChatFormatting.YELLOW);
    }

    /** Sneak-toggling a mastered, active current starts Maximum Electrification instead of turning it off. */
    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Only a sneaking, mastered user not already in Maximum gets this path. The instance is
        // set back to toggled, and the current stays on even if startMaximum then refuses on
        // cooldown or cost.
        if (entity.isShiftKeyDown() && !maximum(instance) && instance.isMastered(entity)) {
            instance.setToggled(true);
            startMaximum(instance, entity);
            return;
        }
        shutdown(instance, entity);
    }

    private void shutdown(ManasSkillInstance instance, LivingEntity entity) {
        // Maximum is ended first so its modifiers and aftermath apply before the base current is
        // removed.
        if (maximum(instance)) endMaximum(instance, entity);
        modifiers(entity, CURRENT, 0, 0, 0, 0);
        instance.setToggled(false);
        // Restart delay of 200 ticks, 10 s.
        instance.getOrCreateTag().putLong(RESTART, entity.level().getGameTime() + 200L);
        instance.markDirty();
    }

    private void startMaximum(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        if (tag.getLong(MAXIMUM_READY) > now) { NewSkillSupport.send(entity, "Maximum Electrification recovers in " + (tag.getLong(MAXIMUM_READY) - now) / 20 + "s.", ChatFormatting.RED); return; }
        // Costs 250,000 MP and 100,000 aura, checked only after the recovery time.
        if (!pay(entity, 250_000D, 100_000D)) return;
        // Lasts 600 ticks (30 s); the 6,000-tick recovery counts from the start.
        tag.putLong(MAXIMUM_UNTIL, now + 600L);
        tag.putLong(MAXIMUM_READY, now + 6_000L);
        // Stacks on the current's modifiers: mastered movement becomes 0.6 + 1.5, i.e. +210% of
        // base.
        modifiers(entity, MAXIMUM, 1.5D, 0.75D, 2.0D, 0.5D);
        instance.markDirty();
        NewSkillSupport.send(entity, "MAXIMUM ELECTRIFICATION", ChatFormatting.AQUA);
    }

    // The aftermath forces the current off and disables it for thirty seconds.
    private void endMaximum(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // Removing the key first makes maximum() false, so the shutdown call below does not
        // re-enter this method.
        tag.remove(MAXIMUM_UNTIL);
        // Strain is raised to at least 75 and keeps any higher value.
        tag.putDouble(STRAIN, Math.max(75D, tag.getDouble(STRAIN)));
        // 600 ticks (30 s); shutdown's 10 s restart delay is shorter, and onToggleOn waits for the
        // later of the two.
        tag.putLong(DISABLED, entity.level().getGameTime() + 600L);
        modifiers(entity, MAXIMUM, 0, 0, 0, 0);
        // Costs 20% of max spiritual health, then Weakness III for 20 s and Slowness II for 10 s.
        damageSpirit(entity, maxSpirit(entity) * 0.2D);
        entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 400, 2));
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 1));
        if (instance.isToggled()) shutdown(instance, entity);
        NewSkillSupport.send(entity, "Maximum Electrification burned out: the current is disabled for 30s.", ChatFormatting.GOLD);
    }

    private void overload(ManasSkillInstance instance, LivingEntity entity) {
        shutdown(instance, entity);
        // Set after shutdown so the 400-tick (20 s) disable adds to its restart delay; the user
        // also loses 15% spiritual health and is paralysed for 3 s.
        instance.getOrCreateTag().putLong(DISABLED, entity.level().getGameTime() + 400L);
        damageSpirit(entity, maxSpirit(entity) * 0.15D);
        paralyze(entity, 60, 1);
        NewSkillSupport.send(entity, "OVERLOAD: the current tore through your body. Electrification is disabled for 20s.", ChatFormatting.RED);
    }

    // Each second: drain, Strain and its bands; the Strain falls while the current is off.
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Upkeep runs once per second.
        if (entity.level().isClientSide() || entity.tickCount % 20 != 0) return;
        CompoundTag tag = instance.getOrCreateTag();
        double strain = tag.getDouble(STRAIN);
        if (!instance.isToggled()) {
            // While off, Strain falls 5 per second, so 100 cools to 0 in 20 s.
            if (strain > 0D) { tag.putDouble(STRAIN, Math.max(0D, strain - 5D)); instance.markDirty(); }
            return;
        }
        boolean max = maximum(instance), mastered = instance.isMastered(entity);
        // The Maximum deadline is checked before paying; ending it also shuts the current down.
        if (max && entity.level().getGameTime() >= tag.getLong(MAXIMUM_UNTIL)) { endMaximum(instance, entity); return; }
        double efficiency = mastered ? 0.7D : 1D;
        // Normal drain is 2,500 MP and 500 aura, ×0.7 when mastered, with MP ×1.25 at 50 Strain or
        // more. Example: mastered at 60 Strain pays 2,187.5 MP and 350 aura. Maximum instead pays
        // a flat 40,000 MP and 5,000 aura.
        if (max ? !pay(entity, 40_000D, 5_000D) : !pay(entity, 2_500D * efficiency * (strain >= 50D ? 1.25D : 1D), 500D * efficiency)) {
            NewSkillSupport.send(entity, "The current died out.", ChatFormatting.GRAY);
            shutdown(instance, entity);
            return;
        }
        int tier = compatibility(entity, mastered);
        // Incompatible bodies take 5% of max health as magic damage each second.
        if (tier == INCOMPATIBLE) entity.hurt(entity.damageSources().magic(), entity.getMaxHealth() * 0.05F);
        // At 90 or more there is a 20% chance each second of 1 s paralysis and 2% spiritual loss;
        // if that roll fails, or Strain is from 75 up, the user takes 1% max-health damage
        // instead.
        if (strain >= 90D && entity.getRandom().nextFloat() < 0.2F) { paralyze(entity, 20, 0); damageSpirit(entity, maxSpirit(entity) * 0.02D); }
        else if (strain >= 75D) entity.hurt(entity.damageSources().magic(), entity.getMaxHealth() * 0.01F);
        // This only runs on multiples of 20, so mastery is granted every 20 s of upkeep.
        if (entity.tickCount % 400 == 0) master(instance, entity);
        // Per-second gain: +5 in Maximum, +2 Unstable, +4 Incompatible, otherwise 0; routed
        // through addStrain for mastery scaling and overload. Example: unmastered Unstable in
        // Maximum gains 7 per second.
        addStrain(instance, entity, (max ? 5D : 0D) + (tier == UNSTABLE ? 2D : tier == INCOMPATIBLE ? 4D : 0D));
        // Skipped when addStrain just overloaded and turned the current off.
        if (entity instanceof ServerPlayer player && instance.isToggled()) player.displayClientMessage(Component.literal("Strain " + Math.round(tag.getDouble(STRAIN))
                + "/100 • " + TIERS[tier] + (max ? " • MAXIMUM" : "") + (tag.getBoolean(DODGE) ? " • Dodge" : "")).withStyle(ChatFormatting.YELLOW), true);
    }

    // ---- techniques

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return;
        CompoundTag tag = instance.getOrCreateTag();
        // The switch works with the current off, though dodging itself happens only while toggled.
        if (mode == MODE_ELECTRICAL_DODGE) {
            tag.putBoolean(DODGE, !tag.getBoolean(DODGE));
            instance.markDirty();
            NewSkillSupport.send(entity, "Electrical Dodge " + (tag.getBoolean(DODGE) ? "enabled." : "disabled."), ChatFormatting.YELLOW);
            return;
        }
        if (!instance.isToggled()) { NewSkillSupport.send(entity, "Activate Electrification first.", ChatFormatting.GRAY); return; }
        switch (mode) {
            case MODE_LIGHTNING_STEP -> {
                if (!pay(entity, 10_000D, 2_500D)) return;
                // 8-block dash with the current's hit and 1 s paralysis; sneaking stops before the
                // first target.
                dash(instance, entity, 8D, currentHit(entity), 20, entity.isShiftKeyDown());
                addStrain(instance, entity, 10D);
                // No cooldown during Maximum.
                instance.setCoolDown(maximum(instance) ? 0 : instance.isMastered(entity) ? 2 : 4, MODE_LIGHTNING_STEP);
            }
            case MODE_ELECTRIFIED_STRIKE -> {
                LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 4D, false);
                if (target == null) { NewSkillSupport.send(entity, "Electrified Strike needs a target in reach.", ChatFormatting.GRAY); return; }
                if (!pay(entity, 15_000D, 5_000D)) return;
                // Damage is the attack-damage attribute plus the current's hit, times power.
                // Example: attack 8 and 2,000 aura gives min(250, 10 + 100) = 110, so 118, or 177
                // in Maximum.
                target.hurt(lightning(entity), ((float) entity.getAttributeValue(Attributes.ATTACK_DAMAGE) + currentHit(entity)) * power(instance));
                // Removes 10% of the target's spiritual health, at most 500.
                damageSpirit(target, Math.min(500D, TensuraStorages.getExistenceFrom(target).getSpiritualHealth() * 0.1D));
                paralyze(target, 40, 1);
                addStrain(instance, entity, 5D);
                instance.setCoolDown(6, MODE_ELECTRIFIED_STRIKE);
            }
            case MODE_LIGHTNING_SPEAR -> {
                // Unlike the other techniques, the spear adds no Strain.
                if (!pay(entity, 40_000D, 15_000D)) return;
                spear(instance, entity);
                instance.setCoolDown(12, MODE_LIGHTNING_SPEAR);
            }
            default -> { return; } // Lightning Discharge and Thunderclap are held techniques.
        }
        // Reached only after a technique ran; the early returns (failed payment, no target) grant
        // no mastery.
        master(instance, entity);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Held techniques need the current on; true is returned only for the two held modes before
        // their thresholds.
        if (entity.level().isClientSide() || !instance.isToggled()) return false;
        // Fires after 1 s of holding.
        if (mode == MODE_LIGHTNING_DISCHARGE && heldTicks >= 20) {
            if (pay(entity, 30_000D, 10_000D)) discharge(instance, entity);
            return false;
        }
        // After 2 s of holding, a sneaking user dashes 25 blocks for 300 damage and 3 s paralysis,
        // never stopping before targets; without sneaking it only sends a hint and sets no
        // cooldown.
        if (mode == MODE_THUNDERCLAP && heldTicks >= 40) {
            if (!entity.isShiftKeyDown()) NewSkillSupport.send(entity, "Thunderclap is a sneak-hold technique.", ChatFormatting.GRAY);
            else if (pay(entity, 100_000D, 40_000D)) {
                dash(instance, entity, 25D, 300F, 60, false);
                instance.setCoolDown(60, MODE_THUNDERCLAP);
                master(instance, entity);
                NewSkillSupport.send(entity, "THUNDERCLAP", ChatFormatting.AQUA);
            }
            return false;
        }
        return mode == MODE_LIGHTNING_DISCHARGE || mode == MODE_THUNDERCLAP;
    }

    // Moves up to `range` blocks along the look without passing walls; crossed targets are struck and paralyzed. Sneaking stops before the first.
    private void dash(ManasSkillInstance instance, LivingEntity entity, double range, float damage, int paralysis, boolean stopBeforeTarget) {
        // The dash steps 0.5 blocks along the full look vector, vertical part included.
        Vec3 look = entity.getLookAngle().normalize(), at = entity.position();
        List<LivingEntity> crossed = new ArrayList<>();
        for (double d = 0.5D; d <= range; d += 0.5D) {
            Vec3 next = entity.position().add(look.scale(d));
            // Stops at the first step whose foot or head block is not air; at keeps the last clear
            // step, so a wall on the first step leaves the user in place.
            if (!entity.level().getBlockState(BlockPos.containing(next)).isAir() || !entity.level().getBlockState(BlockPos.containing(next.add(0, 1, 0))).isAir()) break;
            // The user's box is shifted to each step; entities already crossed are not collected
            // twice.
            List<LivingEntity> hit = entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().move(next.subtract(entity.position())),
                    e -> e != entity && e.isAlive() && !crossed.contains(e));
            // With stopBeforeTarget the loop breaks before moving onto the step that holds
            // someone.
            if (!hit.isEmpty() && stopBeforeTarget) break;
            crossed.addAll(hit);
            at = next;
        }
        // The teleport event lets other handlers cancel the move; a cancel also skips the damage.
        if (NeoForge.EVENT_BUS.post(new EntityTeleportEvent(entity, at.x, at.y, at.z)).isCanceled()) return;
        entity.teleportTo(at.x, at.y, at.z);
        // Clears fall distance so the teleport does not cause fall damage.
        entity.fallDistance = 0F;
        for (LivingEntity target : crossed) {
            target.hurt(lightning(entity), damage * power(instance));
            paralyze(target, paralysis, 0);
        }
    }

    // Damages and knocks back everything within eight blocks (1% more per Strain), then vents 20 Strain.
    private void discharge(ManasSkillInstance instance, LivingEntity entity) {
        // Strain is read before venting. Example: at 60 Strain each target takes 50 × 1.6 = 80, or
        // 120 in Maximum.
        double strain = instance.getOrCreateTag().getDouble(STRAIN);
        for (LivingEntity target : NewSkillSupport.enemies(entity, 8D)) {
            target.hurt(lightning(entity), (float) (50D * (1D + strain / 100D)) * power(instance));
            damageSpirit(target, 50D);
            // Direction points from target to user, which pushes the target away.
            target.knockback(1.5D, entity.getX() - target.getX(), entity.getZ() - target.getZ());
        }
        // A negative amount skips mastery scaling and floors at 0.
        addStrain(instance, entity, -20D);
        instance.setCoolDown(15, MODE_LIGHTNING_DISCHARGE);
        master(instance, entity);
        NewSkillSupport.send(entity, "Lightning Discharge!", ChatFormatting.YELLOW);
    }

    // Pierces up to five targets across thirty blocks; each later target takes 10% less, wet targets double.
    private void spear(ManasSkillInstance instance, LivingEntity entity) {
        Vec3 eye = entity.getEyePosition(), look = entity.getLookAngle().normalize();
        // Candidates come from the user's box stretched 30 blocks along the look and inflated by
        // 1. They are then kept only if their centre lies ahead, no more than 30 along the ray and
        // within 1.5 blocks (2.25 squared) of it.
        List<LivingEntity> line = entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().expandTowards(look.scale(30D)).inflate(1D), e -> {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double along = to.dot(look);
            return e != entity && e.isAlive() && along > 0D && along <= 30D && to.subtract(look.scale(along)).lengthSqr() <= 2.25D;
        }).stream().sorted(Comparator.comparingDouble(entity::distanceToSqr)).limit(5).toList();
        for (int i = 0; i < line.size(); i++) {
            LivingEntity target = line.get(i);
            // Example: third target (i = 2) in water during Maximum gets 0.8 × 2 × 1.5 = 2.4, so
            // 600 damage and 1,200 spiritual loss.
            float factor = (1F - 0.1F * i) * (target.isInWaterOrBubble() ? 2F : 1F) * power(instance);
            target.hurt(lightning(entity), 250F * factor);
            damageSpirit(target, 500D * factor);
            paralyze(target, 40, 1);
        }
        NewSkillSupport.send(entity, "Lightning Spear pierced " + line.size() + " target(s).", ChatFormatting.AQUA);
    }

    // ---- combat hooks

    /** Electrified melee: the current's added hit (+5 Strain); during Maximum it chains to four more targets. */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Only direct melee of the player or mob attack types while on; technique damage uses the
        // lightning type, so it never re-triggers this.
        if (!instance.isToggled() || source.getDirectEntity() != user || !(source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK))) return true;
        float hit = currentHit(user) * power(instance);
        amount.set(amount.get() + hit);
        addStrain(instance, user, 5D);
        // During Maximum, up to four enemies within 6 blocks of the target, excluding the user,
        // each take the same added hit as lightning.
        if (maximum(instance)) NewSkillSupport.enemies(target, 6D).stream().filter(e -> e != user).limit(4).forEach(e -> e.hurt(lightning(user), hit));
        return true;
    }

    /** Conductive Body, the current's fall protection and Electrical Dodge. */
    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        boolean mastered = instance.isMastered(entity);
        String kind = source.getMsgId();
        // This branch runs even with the current off.
        if (kind.contains("lightning")) {
            // Mastered users are immune to lightning with no attacking entity. Otherwise the hit
            // is cut by 25% and a share of the reduced amount refills aura up to max: 40 becomes
            // 30, giving +0.3 aura, or +0.6 when mastered.
            if (mastered && source.getEntity() == null) { amount.set(0F); return false; }
            amount.set(amount.get() * 0.75F);
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            existence.setAura(Math.min(EnergyHelper.getMaxAura(entity), existence.getAura() + amount.get() * (mastered ? 0.02D : 0.01D)));
            return true;
        }
        if (!instance.isToggled()) return true;
        // Fall damage is nullified when mastered, halved otherwise; the dodge roll below may still
        // follow.
        if (kind.equals("fall")) amount.set(mastered ? 0F : amount.get() * 0.5F);
        CompoundTag tag = instance.getOrCreateTag();
        // Dodge chance is 35% in Maximum, 20% mastered, 15% otherwise.
        float chance = maximum(instance) ? 0.35F : mastered ? 0.2F : 0.15F;
        // Needs the switch on, a living attacker other than the user, a direct entity, an attacker
        // whose max EP is at most 10× the user's, a successful roll, and 5,000 MP.
        if (tag.getBoolean(DODGE) && source.getEntity() instanceof LivingEntity attacker && attacker != entity && source.getDirectEntity() != null
                && EnergyHelper.getMaxEP(attacker) <= EnergyHelper.getMaxEP(entity) * 10D && entity.getRandom().nextFloat() < chance
                && NewSkillSupport.consumeMagicules(entity, 5_000D)) {
            Vec3 look = entity.getLookAngle();
            // Horizontal vector perpendicular to the look, 3 blocks to a random side.
            Vec3 side = new Vec3(-look.z, 0D, look.x).normalize().scale(entity.getRandom().nextBoolean() ? 3D : -3D);
            // Moves only if the destination foot block is air and no handler cancels; the method
            // still returns false and adds Strain when no move happens.
            if (entity.level().getBlockState(BlockPos.containing(entity.position().add(side))).isAir()
                    && !NeoForge.EVENT_BUS.post(new EntityTeleportEvent(entity, entity.getX() + side.x, entity.getY(), entity.getZ() + side.z)).isCanceled())
                entity.teleportTo(entity.getX() + side.x, entity.getY(), entity.getZ() + side.z);
            addStrain(instance, entity, 5D);
            NewSkillSupport.send(entity, "Electrical Dodge!", ChatFormatting.YELLOW);
            return false;
        }
        return true;
    }

    /** Conductive Body shortens paralysis by 25% (halved at mastery). */
    @Override
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) {
        MobEffectInstance incoming = effect.get();
        Holder<MobEffect> paralysis = TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS);
        // Only paralysis is shortened, to 75% or 50% when mastered: 40 ticks becomes 30 or 20. The
        // amplifier is kept, but the new instance uses default flags.
        if (incoming != null && incoming.getEffect().value() == paralysis.value()) {
            effect.set(new MobEffectInstance(paralysis, (int) (incoming.getDuration() * (instance.isMastered(entity) ? 0.5D : 0.75D)), incoming.getAmplifier()));
        }
        return true;
    }
}
