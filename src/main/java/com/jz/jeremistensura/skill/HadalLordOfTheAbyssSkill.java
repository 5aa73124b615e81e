/*
 * Implements an eight-mode ultimate skill that routes press, hold and release events by mode
 * index, mostly to AbyssalAuthorityManager, DomainManager and inherited OceanMemorySkill helpers.
 * Switching modes stamps the game tick in the instance tag, and presses within two ticks of that
 * stamp are ignored. Each server tick applies a passive, advances the undertow and, for players,
 * the domain state. Incoming damage and effects are filtered by absolute stillness and by an
 * undertow flag kept in the tag. Prison and Crush Depth check cooldown, then spend magicules, then
 * set cooldown and add mastery.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.domain.DomainManager;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class HadalLordOfTheAbyssSkill extends OceanMemorySkill {
    public static final int MODE_ABYSSAL_GRASP = 0;
    public static final int MODE_MARIANA_PRISON = 1;
    public static final int MODE_MARIANA_DESCENT = 2;
    public static final int MODE_MARIANA_LANCE = 3;
    public static final int MODE_OCEANS_BURDEN = 4;
    public static final int MODE_UNDERTOW = 5;
    public static final int MODE_ABSOLUTE_STILLNESS = 6;
    public static final int MODE_CRUSH_DEPTH = 7;
    /**
     * Holds the game tick of the last mode switch; nextMode writes it and onPressed reads it.
     */
    private static final String TAG_LAST_SWITCH_HADAL = "HadalLastModeSwitch";

    public HadalLordOfTheAbyssSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/hadal_lord_of_the_abyss.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0D;
    }

    @Override
    public int getMaxMastery() {
        return 2000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 8;
    }

    /**
     * These overrides map the parent's undertow, burden and stillness hooks to this skill's mode
     * numbers.
     */
    @Override
    protected int undertowMode() {
        return MODE_UNDERTOW;
    }

    @Override
    protected int burdenMode() {
        return MODE_OCEANS_BURDEN;
    }

    @Override
    protected int stillnessMode() {
        return MODE_ABSOLUTE_STILLNESS;
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // 72,000 ticks is one hour at 20 ticks per second.
        return 72000;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        instance.getOrCreateTag().putLong(TAG_LAST_SWITCH_HADAL, entity.level().getGameTime());
        instance.markDirty();
        // floorMod wraps in both directions over the 8 modes: reverse from 0 gives 7, and forward
        // from 7 gives 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ABYSSAL_GRASP -> "hadal.abyssal_grasp";
            case MODE_MARIANA_PRISON -> "hadal.mariana_prison";
            case MODE_MARIANA_DESCENT -> "hadal.mariana_descent";
            case MODE_MARIANA_LANCE -> "hadal.mariana_lance";
            case MODE_OCEANS_BURDEN -> "hadal.oceans_burden";
            case MODE_UNDERTOW -> "hadal.undertow";
            case MODE_ABSOLUTE_STILLNESS -> "hadal.absolute_stillness";
            case MODE_CRUSH_DEPTH -> "hadal.crush_depth";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        // Ignore presses right after a mode switch.
        if (entity.level().getGameTime() - instance.getOrCreateTag().getLong(TAG_LAST_SWITCH_HADAL) <= 2L) return;

        // A press reaches this switch only when more than 2 ticks have passed since the last
        // switch, so a switch at tick 400 blocks presses at 401 and 402. Mariana Lance has no
        // press action and works only while held.
        switch (mode) {
            case MODE_ABYSSAL_GRASP -> beginGrasp(instance, player, true);
            case MODE_MARIANA_PRISON -> usePrison(instance, player);
            case MODE_MARIANA_DESCENT -> DomainManager.onDomainPressed(player, DomainManager.DomainType.MARIANA_DESCENT);
            case MODE_OCEANS_BURDEN -> useBurden(instance, player, 15);
            case MODE_UNDERTOW -> toggleUndertow(instance, player, true);
            case MODE_ABSOLUTE_STILLNESS -> beginStillness(instance, player, true);
            case MODE_CRUSH_DEPTH -> useCrushDepth(instance, player);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return false;
        return switch (mode) {
            // Grasp and Stillness pass true with limits of 120 and 60 to the inherited hold
            // helpers, and modes without a hold action return false.
            case MODE_ABYSSAL_GRASP -> holdGrasp(instance, player, heldTicks, true, 120);
            case MODE_MARIANA_DESCENT -> DomainManager.holdDomain(instance, player, DomainManager.DomainType.MARIANA_DESCENT, heldTicks);
            case MODE_MARIANA_LANCE -> holdLance(instance, player, heldTicks);
            case MODE_ABSOLUTE_STILLNESS -> holdStillness(instance, player, heldTicks, true, 60);
            default -> false;
        };
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        switch (mode) {
            case MODE_ABYSSAL_GRASP -> endGrasp(instance, player);
            case MODE_MARIANA_DESCENT -> DomainManager.releaseDomain(player, DomainManager.DomainType.MARIANA_DESCENT, heldTicks);
            case MODE_ABSOLUTE_STILLNESS -> endStillness(instance, player);
            // Lance gains mastery once on release, not once per shot.
            case MODE_MARIANA_LANCE -> instance.addMasteryPoint(player);
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // The residual passive runs first, then the undertow, then the domain tick; the domain
        // tick runs only for server players and is told whether the skill is mastered.
        AbyssalAuthorityManager.applyResidualPassive(entity, true);
        tickUndertow(instance, entity, true);
        if (entity instanceof ServerPlayer player) AbyssalAuthorityManager.tickHadalDomain(player, instance.isMastered(player));
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Absolute stillness cancels every hit. Otherwise, while the undertow flag is set, hits
        // with a direct or causing entity are cancelled, and damage with neither, such as from the
        // environment, passes through.
        if (AbyssalAuthorityManager.isAbsoluteStill(entity)) {
            amount.set(0F);
            return false;
        }
        if (instance.getOrCreateTag().getBoolean("AbyssalUndertowActive") && (source.getDirectEntity() != null || source.getEntity() != null)) {
            amount.set(0F);
            return false;
        }
        return true;
    }

    @Override
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) {
        // Stillness blocks every incoming effect by clearing it. Otherwise only harmful effects go
        // through shortenDebuff with 0.70, and beneficial ones are left as they are.
        if (AbyssalAuthorityManager.isAbsoluteStill(entity)) {
            effect.set(null);
            return false;
        }
        MobEffectInstance incoming = effect.get();
        if (incoming != null && !incoming.getEffect().value().isBeneficial()) {
            effect.set(AbyssalAuthorityManager.shortenDebuff(incoming, 0.70D));
        }
        return true;
    }

    private void usePrison(ManasSkillInstance instance, ServerPlayer player) {
        // The checks run in this order: cooldown, then a target found with range 24.0, then 50,000
        // magicules. Cooldown and mastery are set only if useMarianaPrison returns true, and
        // magicules already spent are not refunded here.
        if (instance.onCoolDown(MODE_MARIANA_PRISON)) return;
        LivingEntity target = NewSkillSupport.target(player, 24.0D);
        if (target == null) {
            send(player, "Mariana Prison needs a target.", ChatFormatting.GRAY);
            return;
        }
        if (!AbyssalAuthorityManager.consumeMagicules(player, 50_000D)) {
            send(player, "Not enough Magicules for Mariana Prison.", ChatFormatting.RED);
            return;
        }
        if (AbyssalAuthorityManager.useMarianaPrison(player, target)) {
            instance.setCoolDown(60, MODE_MARIANA_PRISON);
            instance.addMasteryPoint(player);
            send(player, target.getName().getString() + " was sealed inside Mariana Prison for 90 seconds.", ChatFormatting.DARK_AQUA);
        }
    }

    private boolean holdLance(ManasSkillInstance instance, ServerPlayer player, int heldTicks) {
        // Every 20 held ticks costs 7,500 magicules, and failing to pay returns false with an
        // "ended" message. A lance fires every 4 ticks, so one second of holding fires 5 shots for
        // one payment. Tick 0 is a multiple of both, so the first tick pays and fires.
        if (heldTicks % 20 == 0 && !AbyssalAuthorityManager.consumeMagicules(player, 7_500D)) {
            send(player, "Mariana Lance ended: not enough Magicules.", ChatFormatting.RED);
            return false;
        }
        if (heldTicks % 4 == 0) {
            AbyssalAuthorityManager.fireMarianaLance(player, instance.isMastered(player));
        }
        return true;
    }

    private void useCrushDepth(ManasSkillInstance instance, ServerPlayer player) {
        // The 500,000 magicules are spent only when the mode is off cooldown. The 600 cooldown and
        // the mastery point are set after the effect starts.
        if (instance.onCoolDown(MODE_CRUSH_DEPTH)) return;
        if (!AbyssalAuthorityManager.consumeMagicules(player, 500_000D)) {
            send(player, "Not enough Magicules for Crush Depth.", ChatFormatting.RED);
            return;
        }
        AbyssalAuthorityManager.startCrushDepth(instance, player, instance.isMastered(player));
        instance.setCoolDown(600, MODE_CRUSH_DEPTH);
        instance.addMasteryPoint(player);
        send(player, "ULTIMATE ART — CRUSH DEPTH", ChatFormatting.DARK_AQUA);
    }
}
