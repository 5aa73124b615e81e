/*
 * Implements a two-mode unique skill that gambles with the user's survival. Stubbornness rolls a
 * d20 to grant timed damage immunity, followed by a percentage cut to health and spiritual health.
 * Refusal draws a weighted number that either arms a one-shot guard against lethal hits, shrinks
 * health and magicules, or puts both modes on cooldown and switches the skill off. Both modes
 * store their timers as game-tick deadlines in the skill instance's tag: onTakenDamage reads them
 * to cancel damage, and onTick reads them to apply the delayed self-damage once a deadline passes.
 * Every state change runs only on the server side.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class FalseMirageSkill extends Skill {
    public static final int MODE_STUBBORNNESS = 0;
    public static final int MODE_REFUSAL = 1;

    /**
     * Keys in the instance tag hold the tick at which Stubbornness immunity ends, the fraction to
     * strip when it ends (a negative value means a full restore instead), and the tick at which
     * the Refusal guard lapses. A missing key reads as 0, which every check treats as inactive.
     */
    private static final String TAG_INVUL_UNTIL = "FalseMirrageInvulnerableUntil";
    private static final String TAG_POST_DAMAGE = "FalseMirragePostDamagePercent";
    private static final String TAG_REFUSAL_UNTIL = "FalseMirrageRefusalUntil";

    public FalseMirageSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath(
                "jeremis_tensura",
                "textures/skill/unique/false_mirrage.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 100_000D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Refusal costs 7,500 magicules and Stubbornness 5,000; any other mode index costs
        // nothing.
        return switch (mode) {
            case MODE_STUBBORNNESS -> 5_000D;
            case MODE_REFUSAL -> 7_500D;
            default -> 0D;
        };
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Alternates between the two modes in either direction, because with two modes forward and
        // reverse land on the same one.
        return currentMode == MODE_STUBBORNNESS ? MODE_REFUSAL : MODE_STUBBORNNESS;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_STUBBORNNESS -> "false_mirage.stubbornness";
            case MODE_REFUSAL -> "false_mirage.refusal";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getTag();
        if (tag == null) return false;
        long now = entity.level().getGameTime();
        // Ticking continues while any immunity deadline is stored, even one already past, so the
        // expiry branch in onTick can still fire. The Refusal guard keeps ticking only while its
        // deadline is ahead.
        return tag.getLong(TAG_INVUL_UNTIL) > 0L || tag.getLong(TAG_REFUSAL_UNTIL) > now;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;

        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();

        long invulUntil = tag.getLong(TAG_INVUL_UNTIL);
        // After immunity expires, the stored percentage is read and both keys are removed before
        // the damage is applied, so the penalty lands once. Example: roll 12 at tick 1000 stores
        // deadline 1100 and 0.40; at tick 1100, health of 50 drops to 30.
        if (invulUntil > 0L && now >= invulUntil) {
            double percent = tag.getDouble(TAG_POST_DAMAGE);
            tag.remove(TAG_INVUL_UNTIL);
            tag.remove(TAG_POST_DAMAGE);
            applyPercentSelfDamage(entity, percent);
            instance.markDirty();
        }

        long refusalUntil = tag.getLong(TAG_REFUSAL_UNTIL);
        if (refusalUntil > 0L && now >= refusalUntil) {
            tag.remove(TAG_REFUSAL_UNTIL);
            instance.markDirty();
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return;
        if (mode == MODE_REFUSAL) {
            useRefusal(instance, entity);
        } else {
            useStubbornness(instance, entity);
        }
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) return true;

        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        float incoming = amount.get();

        // Active immunity zeroes every hit and is checked first, so an armed Refusal guard is not
        // spent while immunity covers the user.
        if (tag.getLong(TAG_INVUL_UNTIL) > now) {
            amount.set(0F);
            return true;
        }

        // The guard triggers only on a hit at least as large as current health. It is then
        // consumed, health and spiritual health are fully restored, 40% of max magicules is added,
        // and the hit is cancelled. Smaller hits pass through and leave the guard armed.
        if (tag.getLong(TAG_REFUSAL_UNTIL) > now && incoming >= entity.getHealth()) {
            tag.remove(TAG_REFUSAL_UNTIL);
            restoreHealthAndSpiritualHealth(entity);
            recoverMagicules(entity, 0.40D);
            instance.markDirty();
            send(entity, "False Mirrage refused death.", ChatFormatting.GOLD);
            amount.set(0F);
            return true;
        }

        return true;
    }

    private void useStubbornness(ManasSkillInstance instance, LivingEntity entity) {
        // While this mode is on cooldown a press does nothing: no roll, no mastery and no message.
        if (instance.onCoolDown(MODE_STUBBORNNESS)) return;

        // The roll runs from 1 to 20. A 1 (5%) gives no immunity and an immediate 99% cut; 2-10
        // (45%) and 11-15 (25%) give 5 s at 50% and 40%; 16-17 and 18-19 (10% each) give 7 s and 8
        // s; a 20 gives 15 s.
        int roll = 1 + entity.getRandom().nextInt(20);
        sendRoll(entity, "Dice Roll: " + roll);

        int seconds;
        double postPercent;
        int cooldown;
        String message;

        if (roll == 1) {
            seconds = 0;
            postPercent = 0.99D;
            cooldown = 60;
            message = "Your Mirrage Shatters.";
        } else if (roll <= 10) {
            seconds = 5;
            postPercent = 0.50D;
            cooldown = 45;
            message = "False Mirrage holds for 5s.";
        } else if (roll <= 15) {
            seconds = 5;
            postPercent = 0.40D;
            cooldown = 40;
            message = "False Mirrage holds for 5s.";
        } else if (roll <= 17) {
            seconds = 7;
            postPercent = 0.50D;
            cooldown = 30;
            message = "False Mirrage holds for 7s.";
        } else if (roll <= 19) {
            seconds = 8;
            postPercent = 0.30D;
            cooldown = 30;
            message = "False Mirrage holds for 8s.";
        } else {
            seconds = 15;
            postPercent = -1D;
            cooldown = 5;
            message = "Perfect Mirrage.";
        }

        instance.addMasteryPoint(entity);
        instance.setCoolDown(cooldown, MODE_STUBBORNNESS);
        // A natural 20 restores everything now and stores -1 as the post percentage, so when
        // immunity expires everything is restored again instead of cut.
        if (roll == 20) {
            restoreAll(entity);
            setInvulnerableThenDamage(instance, entity, seconds, postPercent);
        } else if (seconds <= 0) {
            applyPercentSelfDamage(entity, postPercent);
        } else {
            setInvulnerableThenDamage(instance, entity, seconds, postPercent);
        }
        send(entity, message, roll == 20 ? ChatFormatting.GOLD : ChatFormatting.GRAY);
    }

    private void useRefusal(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_REFUSAL)) return;

        // fate runs from 0 to 99. Below 50 (50%) arms the guard; 50-98 (49%) cuts current health
        // and magicules to 40%; 99 (1%) cools both modes and toggles the skill off. Cooldown and
        // mastery are applied first, whatever the outcome.
        int fate = entity.getRandom().nextInt(100);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(60, MODE_REFUSAL);

        if (fate < 50) {
            // 200 ticks is the 10 seconds the message announces, at 20 ticks per second.
            instance.getOrCreateTag().putLong(TAG_REFUSAL_UNTIL, entity.level().getGameTime() + 200L);
            instance.markDirty();
            send(entity, "Refusal: Heads. Fatal damage will be refused for 10s.", ChatFormatting.GOLD);
        } else if (fate < 99) {
            reduceCurrentHpAndMagicules(entity, 0.40D);
            send(entity, "Refusal: Tails. Your body and magicules collapse to 40%.", ChatFormatting.RED);
        } else {
            instance.setCoolDown(60, MODE_STUBBORNNESS);
            instance.setCoolDown(60, MODE_REFUSAL);
            forceToggleOff(instance, entity);
            send(entity, "Refusal: Middle. Your Mirage collapses.", ChatFormatting.DARK_RED);
        }
    }

    private static void setInvulnerableThenDamage(ManasSkillInstance instance, LivingEntity entity, int seconds, double percent) {
        CompoundTag tag = instance.getOrCreateTag();
        // The deadline is the current game tick plus seconds times 20; for example, 8 s from tick
        // 500 gives 660.
        tag.putLong(TAG_INVUL_UNTIL, entity.level().getGameTime() + seconds * 20L);
        tag.putDouble(TAG_POST_DAMAGE, percent);
        instance.markDirty();
    }

    private static void applyPercentSelfDamage(LivingEntity entity, double percent) {
        if (percent < 0D) {
            restoreAll(entity);
            return;
        }
        // Health and spiritual health are both scaled by (1 - percent) but never fall below the
        // larger of 1 and 1% of their maximum, so the penalty cannot kill. Example: max health
        // 200, current 80 and percent 0.99 give 0.8, which is raised to the floor of 2.
        float minHealth = Math.max(1F, entity.getMaxHealth() * 0.01F);
        entity.setHealth(Math.max(minHealth, entity.getHealth() * (float)(1D - percent)));

        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double maxSHP = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        double minSHP = Math.max(1D, maxSHP * 0.01D);
        existence.setSpiritualHealth(Math.max(minSHP, existence.getSpiritualHealth() * (1D - percent)));
        existence.markDirty();
    }

    private static void reduceCurrentHpAndMagicules(LivingEntity entity, double remainingMultiplier) {
        // Keeps the given fraction of current values, with health at least 1 and magicules at
        // least 0; with 0.40, health of 60 becomes 24.
        entity.setHealth(Math.max(1F, entity.getHealth() * (float) remainingMultiplier));
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(Math.max(0D, existence.getMagicule() * remainingMultiplier));
        existence.markDirty();
    }

    private static void recoverMagicules(LivingEntity entity, double maxPercent) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double max = EnergyHelper.getMaxMagicule(entity);
        // Adds a share of maximum magicules, capped at the maximum: with max 10,000, current 8,000
        // and 0.40, the sum of 12,000 is stored as 10,000.
        existence.setMagicule(Math.min(max, existence.getMagicule() + max * maxPercent));
        existence.markDirty();
    }

    private static void restoreHealthAndSpiritualHealth(LivingEntity entity) {
        entity.setHealth(entity.getMaxHealth());
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setSpiritualHealth(entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        existence.markDirty();
    }

    /**
     * Refills health and spiritual health first, then magicules and aura to their maximums.
     */
    private static void restoreAll(LivingEntity entity) {
        restoreHealthAndSpiritualHealth(entity);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(EnergyHelper.getMaxMagicule(entity));
        existence.setAura(EnergyHelper.getMaxAura(entity));
        existence.markDirty();
    }

    private static void forceToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Use a setToggled method if the instance has one, otherwise fall back to the toggle-off hook.
        try {
            instance.getClass().getMethod("setToggled", boolean.class).invoke(instance, false);
        } catch (Throwable ignored) {
            instance.onToggleOff(entity);
        }
        instance.markDirty();
    }

    private static void send(LivingEntity entity, String message, ChatFormatting color) {
        // Only server players get messages, and other entities are skipped silently. This one goes
        // to the action bar, while sendRoll posts to chat.
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal(message).withStyle(color), true);
        }
    }

    private static void sendRoll(LivingEntity entity, String message) {
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.AQUA));
        }
    }
}
