/*
 * Runs a six-mode unique skill that hands almost all of its work to JudgementManager. While the
 * skill is held, multiplicative modifiers cut maximum health to 20% and maximum spiritual health
 * to 50%. Switching modes stamps the game time in the instance tag, and onPressed drops presses
 * that come within two ticks of that stamp. Presses and releases then dispatch by mode, for server
 * players only. Outgoing damage from the holder passes through JudgementManager.modifyOutgoing.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class JudgementSkill extends Skill {
    public static final int MODE_BONE_SPEAR = 0;
    public static final int MODE_BLUE_SOUL = 1;
    public static final int MODE_GASTER_BLASTER = 2;
    public static final int MODE_DODGE = 3;
    public static final int MODE_GRAVITY_FLIP = 4;
    public static final int MODE_FINAL_CORRIDOR = 5;

    private static final String TAG_LAST_SWITCH = "JudgementLastSwitch";
    private static final ResourceLocation ONE_HP_HEALTH = id("judgement_one_hp_health");
    private static final ResourceLocation ONE_HP_SHP = id("judgement_one_hp_shp");

    public JudgementSkill() {
        super(SkillType.UNIQUE);
        // ADD_MULTIPLIED_TOTAL multiplies the final value by 1 + amount, so -0.8 leaves 20% (20
        // max health becomes 4) and -0.5 halves spiritual health.
        addHeldAttributeModifier(Attributes.MAX_HEALTH, ONE_HP_HEALTH, -0.8, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addHeldAttributeModifier(TensuraAttributes.MAX_SPIRITUAL_HEALTH, ONE_HP_SHP, -0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    public ResourceLocation getSkillIcon() {
        return id("textures/skill/unique/judgement.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 70000;
    }

    public int getMaxMastery() {
        return 1000;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public int getModes(ManasSkillInstance instance) {
        return 6;
    }

    /**
     * Ticking is disabled, so the skill acts only on press, release and damage events.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // onPressed compares this stamp with the current game time.
        instance.getOrCreateTag().putLong(TAG_LAST_SWITCH, entity.level().getGameTime());
        instance.markDirty();
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BONE_SPEAR -> "judgement.bone_spear";
            case MODE_BLUE_SOUL -> "judgement.blue_soul";
            case MODE_GASTER_BLASTER -> "judgement.gaster_blaster";
            case MODE_DODGE -> "judgement.dodge";
            case MODE_GRAVITY_FLIP -> "judgement.gravity_flip";
            case MODE_FINAL_CORRIDOR -> "judgement.final_corridor";
            default -> super.getModeId(instance, mode);
        };
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Only hits whose source entity is the holder are rescaled, and damage that
        // JudgementManager marks as internal to the target is left unchanged.
        if (source.getEntity() == user && target != null && !JudgementManager.isInternalDamage(target)) {
            amount.set(JudgementManager.modifyOutgoing(instance, user, target, amount.get(), false));
        }
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        return true;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }
        // Presses at most 2 ticks after the last switch are ignored: after a switch at tick 1000,
        // a press at 1002 is skipped and one at 1003 runs. With no stamp the key reads 0, so
        // presses work once game time is past 2.
        if (entity.level().getGameTime() - instance.getOrCreateTag().getLong(TAG_LAST_SWITCH) <= 2) {
            return;
        }

        switch (mode) {
            // Bone Spear splits on sneaking: a plain press fires at once with 0 held ticks, while
            // a sneaking press waits for onRelease to pass the real hold length.
            case MODE_BONE_SPEAR -> {
                if (!player.isShiftKeyDown()) {
                    JudgementManager.useBoneSpear(instance, player, 0);
                }
            }
            case MODE_BLUE_SOUL -> JudgementManager.useBlueSoul(instance, player, false);
            case MODE_GASTER_BLASTER -> JudgementManager.useGasterBlaster(instance, player, false);
            case MODE_DODGE -> JudgementManager.useDodge(instance, player, heldTicks, false);
            case MODE_GRAVITY_FLIP -> JudgementManager.useGravity(instance, player, heldTicks, false);
            case MODE_FINAL_CORRIDOR -> JudgementManager.useFinalCorridor(instance, player, false);
            default -> {
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return true;
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }
        // Sneaking is checked again at release, so letting go without sneaking fires nothing, even
        // after a sneaking press.
        if (mode == MODE_BONE_SPEAR && player.isShiftKeyDown()) {
            JudgementManager.useBoneSpear(instance, player, heldTicks);
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }
}
