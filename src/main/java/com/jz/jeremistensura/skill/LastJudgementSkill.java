/*
 * A seven-mode ultimate skill that registers held attribute modifiers on max health, max spiritual
 * health and armor, and hands each mode's input to JudgementManager. nextMode stores the game time
 * of every switch in the instance tag, and onPressed drops presses that arrive within two ticks of
 * it. Bone Dominion is spread over onPressed, onHeld and onRelease, linked by a held-wall flag in
 * the tag: a press clears it, a 10-tick hold sets it, and the release either stops the held wall
 * or casts once. Damage the owner deals goes through JudgementManager.modifyOutgoing unless the
 * target is flagged as internal damage.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class LastJudgementSkill extends Skill {
    public static final int MODE_BONE_DOMINION = 0;
    public static final int MODE_BLUE_JUDGEMENT = 1;
    public static final int MODE_GASTER_ARRAY = 2;
    public static final int MODE_DODGE_SHORTCUT = 3;
    public static final int MODE_GRAVITY_SENTENCE = 4;
    public static final int MODE_NO_MERCY = 5;
    public static final int MODE_FINAL_CORRIDOR = 6;

    /**
     * Tag key for the game time of the most recent mode switch, written by nextMode and read by
     * onPressed.
     */
    private static final String TAG_LAST_SWITCH = "LastJudgementLastSwitch";
    /**
     * Tag flag set once a held bone wall has started, so that the release stops the wall instead
     * of casting Bone Dominion again.
     */
    private static final String TAG_HELD_BONE_WALL = "LastJudgementHeldBoneWall";
    private static final ResourceLocation EASIEST_HEALTH = id("last_judgement_health");
    private static final ResourceLocation EASIEST_SHP = id("last_judgement_shp");
    private static final ResourceLocation EASIEST_ARMOR = id("last_judgement_armor");

    public LastJudgementSkill() {
        super(SkillType.ULTIMATE);
        // ADD_MULTIPLIED_TOTAL scales the final value by (1 + amount), so -0.80 leaves 20% of it:
        // 20 max health becomes 4. The -0.50 and -0.25 below leave half of spiritual health and
        // three quarters of armor.
        this.addHeldAttributeModifier(Attributes.MAX_HEALTH, EASIEST_HEALTH, -0.80,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addHeldAttributeModifier(TensuraAttributes.MAX_SPIRITUAL_HEALTH, EASIEST_SHP, -0.50,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addHeldAttributeModifier(Attributes.ARMOR, EASIEST_ARMOR, -0.25,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    public ResourceLocation getSkillIcon() {
        return id("textures/skill/ultimate/last_judgement.png");
    }

    public double getDefaultAcquiringMagiculeCost() {
        return 2_500_000D;
    }

    public int getMaxMastery() {
        return 2_000;
    }

    public boolean canBeToggled(io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public int getModes(io.github.manasmods.manascore.skill.api.ManasSkillInstance instance) {
        return 7;
    }

    public boolean canTick(io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public int nextMode(LivingEntity entity, io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Stamps the switch time before returning the new mode, so a press that follows the switch
        // straight away is filtered out in onPressed.
        instance.getOrCreateTag().putLong(TAG_LAST_SWITCH, entity.level().getGameTime());
        instance.markDirty();
        // floorMod wraps in both directions over the 7 modes: reverse from mode 0 gives -1, which
        // becomes 6, and forward from 6 gives 7, which becomes 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    public String getModeId(io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BONE_DOMINION -> "last_judgement.bone_dominion";
            case MODE_BLUE_JUDGEMENT -> "last_judgement.blue_judgement";
            case MODE_GASTER_ARRAY -> "last_judgement.gaster_array";
            case MODE_DODGE_SHORTCUT -> "last_judgement.dodge_shortcut";
            case MODE_GRAVITY_SENTENCE -> "last_judgement.gravity_sentence";
            case MODE_NO_MERCY -> "last_judgement.no_mercy";
            case MODE_FINAL_CORRIDOR -> "last_judgement.the_final_corridor";
            default -> super.getModeId(instance, mode);
        };
    }

    public boolean onDamageEntity(io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, LivingEntity ultimateEntity, LivingEntity target, DamageSource damageSource, io.github.manasmods.manascore.network.api.util.Changeable<Float> damage) {
        // Only damage whose source entity is the owner is changed, and a target that
        // JudgementManager reports as internal damage keeps its amount unchanged.
        if (damageSource.getEntity() == ultimateEntity && target != null && !JudgementManager.isInternalDamage(target))
            damage.set(JudgementManager.modifyOutgoing(instance, ultimateEntity, target, damage.get(), true));
        // Both damage hooks return true whatever the outcome, so they never ask for the event to
        // stop.
        return true;
    }

    public boolean onTakenDamage(io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, LivingEntity ultimateEntity, DamageSource damageSource, io.github.manasmods.manascore.network.api.util.Changeable<Float> damage) {
        return true;
    }

    public void onPressed(io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        // ignore presses that come right after a mode switch
        if (entity.level().getGameTime() - instance.getOrCreateTag().getLong(TAG_LAST_SWITCH) <= 2) return;
        switch (mode) {
            case MODE_BONE_DOMINION -> {
                // Clearing the flag at the start of every press means a flag left over from an
                // earlier hold cannot turn this hold's release into a wall stop.
                instance.getOrCreateTag().remove(TAG_HELD_BONE_WALL);
                instance.markDirty();
            }
            case MODE_BLUE_JUDGEMENT -> JudgementManager.useBlueSoul(instance, player, true);
            case MODE_GASTER_ARRAY -> JudgementManager.useGasterBlaster(instance, player, true);
            // Dodge does nothing on press, because it runs in onRelease, where the full held time
            // is known.
            case MODE_DODGE_SHORTCUT -> {
            }
            case MODE_GRAVITY_SENTENCE -> JudgementManager.useGravity(instance, player, heldTicks, true);
            case MODE_NO_MERCY -> JudgementManager.useNoMercy(instance, player);
            case MODE_FINAL_CORRIDOR -> JudgementManager.useFinalCorridor(instance, player, true);
            default -> {
            }
        }
    }

    public boolean onHeld(io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return true;
        // Fires only on exactly the tenth held tick and only while the flag is unset, so each hold
        // starts at most one wall. The flag is set only when useBoneDominion reports success.
        // Sneaking skips this path, so the release casts normally.
        if (mode == MODE_BONE_DOMINION && !player.isShiftKeyDown() && heldTicks == 10 && !instance.getOrCreateTag().getBoolean(TAG_HELD_BONE_WALL)
                && JudgementManager.useBoneDominion(instance, player, heldTicks)) {
            instance.getOrCreateTag().putBoolean(TAG_HELD_BONE_WALL, true);
            instance.markDirty();
        }
        return true;
    }

    public void onRelease(io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        if (mode == MODE_BONE_DOMINION) {
            // A set flag means a wall is being held: the release stops it and clears the flag.
            // Otherwise, after a short tap or a sneaking hold, Bone Dominion is cast with the held
            // ticks.
            if (instance.getOrCreateTag().getBoolean(TAG_HELD_BONE_WALL)) {
                JudgementManager.stopHeldBoneWall(player);
                instance.getOrCreateTag().remove(TAG_HELD_BONE_WALL);
                instance.markDirty();
            } else JudgementManager.useBoneDominion(instance, player, heldTicks);
        } else if (mode == MODE_DODGE_SHORTCUT) JudgementManager.useDodge(instance, player, heldTicks, true);
    }

    /**
     * All resource ids of this skill use the jeremis_tensura namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }
}
