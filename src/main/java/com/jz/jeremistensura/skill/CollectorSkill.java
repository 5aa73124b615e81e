/*
 * Unique skill with two modes that alternate: A Fine Addition copies a random eligible skill from
 * the entity being looked at, and Order 6 raises every cooldown of that entity's skills to a
 * floor. Each server-side press re-applies a +10% mastery gain attribute modifier before
 * dispatching; learning the skill also multiplies max EP by 1.05, and forgetting it removes the
 * modifier and divides EP back. While slotted, being hit by another living entity gives a chance
 * to copy one of its skills. Both copy paths share learnRandomNonUltimateSkill for filtering, and
 * each success increments a counter in the skill instance's tag, which getObtainedCount reads.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Collector: unique skill for copying abilities from other power bearers.
 */
public class CollectorSkill extends Skill {
    /** A Fine Addition mode index. */
    public static final int MODE_A_FINE_ADDITION = 0;
    /** Order 6 mode index. */
    public static final int MODE_ORDER_6 = 1;
    /** NBT key storing the collector's obtained-ability count. */
    public static final String TAG_OBTAINED_COUNT = "CollectorObtainedAbilities";

    /**
     * A fixed modifier id lets applyMasteryBonus detect an existing modifier and lets
     * removeMasteryBonus find it again.
     */
    private static final ResourceLocation MASTERY_GAIN_MODIFIER = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "collector_mastery_gain");

    /** Creates the skill. */
    public CollectorSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/collector.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 100_000.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Costs are keyed by mode index; unknown modes cost nothing.
        return switch (mode) {
            case MODE_A_FINE_ADDITION -> 10_000.0D;
            case MODE_ORDER_6 -> 15_000.0D;
            default -> 0.0D;
        };
    }

    /** Mastery cap. */
    @Override
    public int getMaxMastery() {
        return 1000;
    }

    /** The skill itself is always active once owned. */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Returning false keeps the skill from being switched on and off.
        return false;
    }

    /** Two modes: A Fine Addition and Order 6. */
    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    /** Alternates between the two modes. */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // The reverse flag is ignored: 0 goes to 1, and any other value goes back to 0.
        return currentMode == MODE_A_FINE_ADDITION ? MODE_ORDER_6 : MODE_A_FINE_ADDITION;
    }

    /** Translation keys for the two Collector modes. */
    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_A_FINE_ADDITION -> "collector.a_fine_addition";
            case MODE_ORDER_6 -> "collector.order_6";
            default -> super.getModeId(instance, mode);
        };
    }

    /** Adds +5% EP and the mastery gain bonus on acquisition. */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // The two EP multipliers cancel out; for example 1000 becomes 1050 on learning and 1050 ×
        // (1/1.05) is 1000 again on forgetting.
        EnergyHelper.multiplyMaxEP(entity, 1.05D);
        applyMasteryBonus(entity);
    }

    /** Removes the added mastery gain and reverts the EP bonus when forgotten. */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        removeMasteryBonus(entity);
        EnergyHelper.multiplyMaxEP(entity, 1 / 1.05D);
        super.onForgetSkill(instance, entity);
    }

    /** Re-applies the mastery bonus and dispatches to the selected mode. */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }
        // applyMasteryBonus adds the modifier only when it is absent, so calling it on every press
        // and every hit never stacks it.
        applyMasteryBonus(entity);
        if (mode == MODE_ORDER_6) {
            useOrderSix(instance, entity);
        } else {
            useAFineAddition(instance, entity);
        }
    }

    /** Collector's passive hook: when hit by a power bearer, chance to copy their skill. */
    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) {
            return true;
        }
        applyMasteryBonus(entity);
        // The mastery bonus is applied even when the skill is not slotted, but skill copying only
        // happens while it is slotted.
        if (!isInSlot(entity, instance)) {
            return true;
        }
        Entity attacker = source.getEntity();
        // Non-living damage sources, self-inflicted damage and manifestations cannot be copied
        // from.
        if (!(attacker instanceof LivingEntity livingAttacker) || livingAttacker == entity || ManifestationManager.isManifestation(livingAttacker)) {
            return true;
        }
        // nextInt(100) yields 0–99, so the roll passes chance times out of 100 (10 normally, 20
        // when mastered); the && ensures a copy is attempted only after a passing roll.
        int chance = instance.isMastered(entity) ? 20 : 10;
        if (entity.getRandom().nextInt(100) < chance && learnRandomNonUltimateSkill(entity, livingAttacker)) {
            instance.addMasteryPoint(entity);
            recordObtained(instance);
            send(entity, "Collector copied a skill from incoming power.", ChatFormatting.GOLD);
        }
        // The hook always returns true and never changes the damage amount.
        return true;
    }

    /** A Fine Addition: target the looked-at entity and steal a random non-ultimate skill. */
    private void useAFineAddition(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_A_FINE_ADDITION)) {
            return;
        }
        // Targets are picked from up to 10 blocks away.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 10.0D, false);
        if (target == null || !target.isAlive()) {
            send(entity, "No valid collection target.", ChatFormatting.RED);
            // A missing or dead target ends the attempt without a cooldown.
            return;
        }
        if (ManifestationManager.isManifestation(target)) {
            send(entity, "A constellation manifestation cannot be added to your collection.", ChatFormatting.RED);
            instance.setCoolDown(20, MODE_A_FINE_ADDITION);
            return;
        }
        double userEp = EnergyHelper.getMaxEP(entity);
        double targetEp = EnergyHelper.getMaxEP(target);
        // The target may have at most 10% more max EP than the user; with 1000 EP, a target at
        // 1100 passes and one at 1101 is refused.
        if (targetEp > userEp * 1.10D) {
            send(entity, "Target's EP is too high to collect from.", ChatFormatting.RED);
            instance.setCoolDown(20, MODE_A_FINE_ADDITION);
            return;
        }
        int chance = instance.isMastered(entity) ? 50 : 30;
        // Mastery and the cooldown are applied whether the roll fails, no eligible skill exists,
        // or the copy succeeds.
        boolean success = entity.getRandom().nextInt(100) < chance && learnRandomNonUltimateSkill(entity, target);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(20, MODE_A_FINE_ADDITION);
        if (success) {
            recordObtained(instance);
            send(entity, "A fine addition to your collection.", ChatFormatting.GOLD);
        } else {
            send(entity, "The collection attempt failed.", ChatFormatting.GRAY);
        }
    }

    /** Order 6: target the looked-at entity and impose cooldowns on all their skills. */
    private void useOrderSix(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_ORDER_6)) {
            return;
        }
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 10.0D, false);
        if (target == null || !target.isAlive()) {
            send(entity, "No valid Order 6 target.", ChatFormatting.RED);
            return;
        }
        // The same number is used as the cooldown floor and in the message.
        int seconds = instance.isMastered(entity) ? 5 : 3;
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        for (ManasSkillInstance targetSkill : targetStorage.getLearnedSkills()) {
            // A skill reporting zero modes still has its slot 0 handled.
            int modes = Math.max(1, targetSkill.getSkill().getModes(targetSkill));
            for (int m = 0; m < modes; m++) {
                // Only shorter cooldowns are raised; with a floor of 5, a cooldown of 2 becomes 5
                // while one of 8 is left alone.
                if (targetSkill.getCoolDown(m) < seconds) {
                    targetSkill.setCoolDown(seconds, m);
                }
            }
            // Each changed instance and the storage as a whole are marked dirty so the new
            // cooldowns are saved and synchronised.
            targetSkill.markDirty();
        }
        targetStorage.markDirty();
        instance.addMasteryPoint(entity);
        instance.setCoolDown(15, MODE_ORDER_6);
        send(entity, "Order 6 imposed " + seconds + "s cooldowns.", ChatFormatting.AQUA);
    }

    /**
     * Increments the persistent count of abilities the collector has obtained via
     * A Fine Addition or from struck attackers.
     */
    private static void recordObtained(ManasSkillInstance instance) {
        // A missing key reads as 0, so the first recorded ability stores 1.
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_OBTAINED_COUNT, tag.getInt(TAG_OBTAINED_COUNT) + 1);
        instance.markDirty();
    }

    /** Returns the collector's running "abilities obtained" count. */
    public static int getObtainedCount(ManasSkillInstance instance) {
        // A null instance or a missing tag counts as zero obtained abilities.
        return instance == null || instance.getTag() == null ? 0 : instance.getTag().getInt(TAG_OBTAINED_COUNT);
    }

    /** Lets the user learn one random non-ultimate skill from the target. */
    private static boolean learnRandomNonUltimateSkill(LivingEntity user, LivingEntity target) {
        if (ManifestationManager.isManifestation(target)) {
            return false;
        }
        SkillStorage userStorage = SkillAPI.getSkillsFrom(user);
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        List<ManasSkill> choices = new ArrayList<>();
        for (ManasSkillInstance targetInstance : targetStorage.getLearnedSkills()) {
            ManasSkill skill = targetInstance.getSkill();
            // Because && binds tighter than ||, a skill is skipped when it is null, or when it is
            // Electrification and ElectrificationSkill reports the user as incompatible.
            if (skill == null || ModSkills.ELECTRIFICATION.get().getRegistryName().equals(targetInstance.getSkillId()) && !ElectrificationSkill.collectorCompatible(user)) {
                continue;
            }
            // Within the jeremis_tensura namespace, the listed skill paths and every path starting
            // with "stigma_" are never offered for copying.
            if (targetInstance.getSkillId() != null && targetInstance.getSkillId().getNamespace().equals("jeremis_tensura")
                    && (targetInstance.getSkillId().getPath().equals("the_oldest_dream")
                    || targetInstance.getSkillId().getPath().equals("regressor")
                    || targetInstance.getSkillId().getPath().equals("return_by_death")
                    || targetInstance.getSkillId().getPath().equals("returner")
                    || targetInstance.getSkillId().getPath().equals("dawn_of_creation")
                    || targetInstance.getSkillId().getPath().equals("one_for_all")
                    || targetInstance.getSkillId().getPath().equals("breaking_the_sky_swordsmanship")
                    || targetInstance.getSkillId().getPath().equals("disaster_of_questions")
                    || targetInstance.getSkillId().getPath().equals("red_fire_cannon")
                    || targetInstance.getSkillId().getPath().startsWith("stigma_"))) {
                continue;
            }
            // Skills the user already owns are skipped, so a copy always adds something new.
            if (userStorage.getSkill(skill).isPresent()) {
                continue;
            }
            // Only Tensura Skill instances are filtered by type; a ManasSkill of another class
            // passes this check.
            if (skill instanceof Skill tensuraSkill && tensuraSkill.getType() == SkillType.ULTIMATE) {
                continue;
            }
            choices.add(skill);
        }
        if (choices.isEmpty()) {
            return false;
        }
        // Every eligible skill has the same chance of being picked.
        ManasSkill chosen = choices.get(user.getRandom().nextInt(choices.size()));
        // The result of learnSkill becomes the return value, so callers count a success only when
        // learning actually took place; "Collector" is given as the source text.
        return userStorage.learnSkill(chosen.createDefaultInstance(), Component.literal("Collector"));
    }

    /** Adds +10% mastery gain through a Tensura attribute modifier. */
    private static void applyMasteryBonus(LivingEntity entity) {
        AttributeInstance mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (mastery == null) {
            return;
        }
        if (mastery.getModifier(MASTERY_GAIN_MODIFIER) == null) {
            // ADD_MULTIPLIED_TOTAL scales the final attribute value by 1 + 0.10, so a mastery gain
            // of 1.0 becomes 1.1; the modifier is added as permanent.
            mastery.addOrReplacePermanentModifier(new AttributeModifier(MASTERY_GAIN_MODIFIER, 0.10D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** Removes the mastery gain modifier. */
    private static void removeMasteryBonus(LivingEntity entity) {
        AttributeInstance mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (mastery == null) {
            return;
        }
        if (mastery.getModifier(MASTERY_GAIN_MODIFIER) != null) {
            mastery.removeModifier(MASTERY_GAIN_MODIFIER);
        }
    }

    /** Sends a colored message to a player's action bar and chat. */
    private static void send(LivingEntity entity, String message, ChatFormatting color) {
        // Non-players receive nothing; players get the text both on the action bar and in chat.
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal(message).withStyle(color), true);
            player.sendSystemMessage(Component.literal(message).withStyle(color));
        }
    }
}
