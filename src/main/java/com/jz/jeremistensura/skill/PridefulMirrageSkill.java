/*
 * Implements a unique skill with three modes, cycled in order, that are used by pressing and gated
 * by per-mode cooldowns and NBT state on the skill instance's tag. Stubborn Pride rolls a d20, or
 * takes a stored guaranteed 20, to pick invulnerability length, a later self-damage fraction and a
 * cooldown. It stores the invulnerability deadline and fraction on the tag: onTakenDamage zeroes
 * damage before the deadline, and onTick applies the stored self-damage once the deadline passes.
 * Stubborn Refusal flips a weighted coin whose heads result stores a deadline that onTakenDamage
 * spends on the first lethal hit. Unreachable Mirrage needs either the flag set by a second 20 or
 * mastery, adds a barrier modifier, and when mastered stores a guaranteed-next flag for the next
 * Pride roll or Refusal flip.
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class PridefulMirrageSkill extends Skill {
    /**
     * Mode indices serve both as the mode values passed to the press and cost methods and as
     * per-mode cooldown slots.
     */
    public static final int MODE_STUBBORN_PRIDE = 0;
    public static final int MODE_STUBBORN_REFUSAL = 1;
    public static final int MODE_UNREACHABLE_MIRRAGE = 2;

    /**
     * Game-time tick at which Pride invulnerability ends; while it is nonzero, the self-damage
     * stored under the next key is still owed.
     */
    private static final String TAG_INVUL_UNTIL = "PridefulMirrageInvulnerableUntil";
    /**
     * Fraction of current health and spiritual health to remove when invulnerability ends; a
     * negative value means a full restore instead.
     */
    private static final String TAG_POST_DAMAGE = "PridefulMirragePostDamagePercent";
    private static final String TAG_REFUSAL_UNTIL = "PridefulMirrageRefusalUntil";
    private static final String TAG_UNREACHABLE_UNLOCKED = "PridefulMirrageUnreachableUnlocked";
    /**
     * Set by a mastered Unreachable Mirrage cast; whichever comes first, the next Pride roll or
     * the next Refusal flip, reads and removes it.
     */
    private static final String TAG_GUARANTEED_NEXT = "PridefulMirrageGuaranteedNext";
    /**
     * Counts only random 20s from rollD20; guaranteed 20s are not added.
     */
    public static final String TAG_NATURAL_TWENTIES = "PridefulMirrageNaturalTwenties";

    /**
     * A fixed modifier id makes repeated barrier casts replace the previous modifier instead of
     * stacking.
     */
    private static final ResourceLocation UNREACHABLE_BARRIER = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "unreachable_mirrage_barrier");

    public PridefulMirrageSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/prideful_mirrage.png"); }
    @Override public double getDefaultAcquiringMagiculeCost() { return 250000.0D; }
    /**
     * Any mode outside 0–2 costs nothing.
     */
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_STUBBORN_PRIDE -> 12000.0D;
            case MODE_STUBBORN_REFUSAL -> 15000.0D;
            case MODE_UNREACHABLE_MIRRAGE -> 20000.0D;
            default -> 0;
        };
    }
    @Override public int getMaxMastery() { return 1000; }
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }
    @Override public int getModes(ManasSkillInstance instance) { return 3; }
    @Override public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Reverse wraps 0 to 2 and forward wraps 2 to 0, so the order is 0→1→2→0.
        if (reverse) return currentMode <= MODE_STUBBORN_PRIDE ? MODE_UNREACHABLE_MIRRAGE : currentMode - 1;
        return currentMode >= MODE_UNREACHABLE_MIRRAGE ? MODE_STUBBORN_PRIDE : currentMode + 1;
    }
    @Override public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_STUBBORN_PRIDE -> "prideful_mirrage.stubborn_pride";
            case MODE_STUBBORN_REFUSAL -> "prideful_mirrage.stubborn_refusal";
            case MODE_UNREACHABLE_MIRRAGE -> "prideful_mirrage.unreachable_mirrage";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getTag();
        if (tag == null) return false;
        long now = entity.level().getGameTime();
        // The invulnerability key is tested against zero, not against now, so ticking continues
        // past the deadline until onTick clears it and applies the owed damage; an expired refusal
        // deadline stops ticking but is harmless, since onTakenDamage compares it with now.
        return tag.getLong(TAG_INVUL_UNTIL) > 0L || tag.getLong(TAG_REFUSAL_UNTIL) > now;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Tag changes and damage happen only on the server.
        if (entity.level().isClientSide()) return;
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        long invulUntil = tag.getLong(TAG_INVUL_UNTIL);
        // Example: a Pride roll of 12 at tick 1000 stores deadline 1100 and 0.40; on the first
        // tick at or after 1100 both keys are cleared, so the 40% cut is applied once.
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
        // Mode 0 and any unknown mode fall through to Stubborn Pride.
        if (mode == MODE_STUBBORN_REFUSAL) useStubbornRefusal(instance, entity);
        else if (mode == MODE_UNREACHABLE_MIRRAGE) useUnreachableMirrage(instance, entity);
        else useStubbornPride(instance, entity);
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) return true;
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        float incoming = amount.get();
        // Invulnerability is checked first and zeroes every hit, so a pending refusal is not spent
        // while invulnerable.
        if (tag.getLong(TAG_INVUL_UNTIL) > now) {
            amount.set(0.0F);
            return true;
        }
        // Refusal fires only on a hit at or above current health, e.g. 8 incoming with 8 health
        // left. It removes its key so it triggers once, refills health and spiritual health, adds
        // 60% of max magicules, and cancels the hit.
        if (tag.getLong(TAG_REFUSAL_UNTIL) > now && incoming >= entity.getHealth()) {
            tag.remove(TAG_REFUSAL_UNTIL);
            restoreHealthAndSpiritualHealth(entity);
            recoverMagicules(entity, 0.60D);
            instance.markDirty();
            send(entity, "Stubborn Refusal refused death.", ChatFormatting.GOLD);
            amount.set(0.0F);
            return true;
        }
        // Non-lethal hits outside either window pass through unchanged.
        return true;
    }

    @Override
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) {
        return false;
    }

    private void useStubbornPride(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_STUBBORN_PRIDE)) return;
        // May return a guaranteed 20 instead of a random roll.
        int roll = rollD20(instance, entity);
        sendRoll(entity, "Dice Roll: " + roll);
        int invulSeconds;
        double postDamagePercent;
        int cooldownSeconds;
        // Roll table: 1 gives no invulnerability, immediate 50% damage and a 60s cooldown; 2–10
        // gives 5s then 50%, 45s; 11–15 gives 5s then 40%, 40s; 16–17 gives 7s then 50%, 30s;
        // 18–19 gives 8s then 30%, 30s; 20 gives 20s, a restore, and 5s.
        if (roll == 1) {
            invulSeconds = 0;
            postDamagePercent = 0.50D;
            cooldownSeconds = 60;
            send(entity, "Your Mirrage Shatters. Roll: 1", ChatFormatting.DARK_RED);
        } else if (roll <= 10) {
            invulSeconds = 5;
            postDamagePercent = 0.50D;
            cooldownSeconds = 45;
            send(entity, "Stubborn Pride holds for 5s. Roll: " + roll, ChatFormatting.GRAY);
        } else if (roll <= 15) {
            invulSeconds = 5;
            postDamagePercent = 0.40D;
            cooldownSeconds = 40;
            send(entity, "Stubborn Pride holds for 5s. Roll: " + roll, ChatFormatting.GRAY);
        } else if (roll <= 17) {
            invulSeconds = 7;
            postDamagePercent = 0.50D;
            cooldownSeconds = 30;
            send(entity, "Stubborn Pride holds for 7s. Roll: " + roll, ChatFormatting.GRAY);
        } else if (roll <= 19) {
            invulSeconds = 8;
            postDamagePercent = 0.30D;
            cooldownSeconds = 30;
            send(entity, "Stubborn Pride holds for 8s. Roll: " + roll, ChatFormatting.GRAY);
        } else {
            invulSeconds = 20;
            // A negative fraction makes applyPercentSelfDamage restore everything when
            // invulnerability ends.
            postDamagePercent = -1.00D;
            cooldownSeconds = 5;
            // Every 20, guaranteed or natural, gets a second roll for the unlock.
            handleNaturalTwenty(instance, entity);
            send(entity, "Perfect Pride. Roll: 20", ChatFormatting.GOLD);
        }
        instance.addMasteryPoint(entity);
        instance.setCoolDown(cooldownSeconds, MODE_STUBBORN_PRIDE);
        // A 20 restores everything now and again when its 20s window ends.
        if (roll == 20) restoreAll(entity);
        // Only a roll of 1 has zero invulnerability, so its damage lands immediately.
        if (invulSeconds <= 0) applyPercentSelfDamage(entity, postDamagePercent);
        else setInvulnerableThenDamage(instance, entity, invulSeconds, postDamagePercent);
    }

    private void useStubbornRefusal(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_STUBBORN_REFUSAL)) return;
        // fate is 0–99: below 50 is heads (50%), 50–98 is tails (49%), and 99 is middle (1%); the
        // guaranteed flag forces 0, so heads.
        int fate = entity.getRandom().nextInt(100);
        if (instance.getOrCreateTag().getBoolean(TAG_GUARANTEED_NEXT)) {
            fate = 0;
            instance.getOrCreateTag().remove(TAG_GUARANTEED_NEXT);
        }
        instance.addMasteryPoint(entity);
        // The cooldown and mastery point are applied whatever the outcome.
        instance.setCoolDown(60, MODE_STUBBORN_REFUSAL);
        if (fate < 50) {
            // 200 ticks is 10s at 20 ticks per second.
            instance.getOrCreateTag().putLong(TAG_REFUSAL_UNTIL, entity.level().getGameTime() + 200L);
            instance.markDirty();
            send(entity, "Stubborn Refusal: Heads. Fatal damage will be refused for 10s.", ChatFormatting.GOLD);
        } else if (fate < 99) {
            reduceCurrentHpAndMagicules(entity, 0.50D);
            send(entity, "Stubborn Refusal: Tails. Health and magicules fall to 50%.", ChatFormatting.RED);
        } else {
            // The middle result puts all three modes on a 60s cooldown.
            for (int i = 0; i < getModes(instance); i++) instance.setCoolDown(60, i);
            forceToggleOff(instance, entity);
            send(entity, "Stubborn Refusal: Middle. Your Mirrage collapses.", ChatFormatting.DARK_RED);
        }
    }

    private void useUnreachableMirrage(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_UNREACHABLE_MIRRAGE)) return;
        CompoundTag tag = instance.getOrCreateTag();
        // Either the unlock flag or mastery is enough to cast.
        if (!tag.getBoolean(TAG_UNREACHABLE_UNLOCKED) && !instance.isMastered(entity)) {
            send(entity, "Unreachable Mirrage has not been reached yet.", ChatFormatting.RED);
            return;
        }
        // Barrier points are 1.3 × max health, at least 1; for example, 40 max health gives 52.
        applyMultilayerBarrier(entity, 1.30D, UNREACHABLE_BARRIER);
        // Mastery is checked before this cast's mastery point is added.
        if (instance.isMastered(entity)) tag.putBoolean(TAG_GUARANTEED_NEXT, true);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(10, MODE_UNREACHABLE_MIRRAGE);
        instance.markDirty();
        send(entity, "Unreachable Mirrage manifests a barrier.", ChatFormatting.LIGHT_PURPLE);
    }

    private int rollD20(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // A guaranteed 20 is consumed here and is not counted as natural.
        if (tag.getBoolean(TAG_GUARANTEED_NEXT)) {
            tag.remove(TAG_GUARANTEED_NEXT);
            instance.markDirty();
            return 20;
        }
        // Uniform roll from 1 to 20.
        int naturalRoll = 1 + entity.getRandom().nextInt(20);
        if (naturalRoll == 20) {
            tag.putInt(TAG_NATURAL_TWENTIES, tag.getInt(TAG_NATURAL_TWENTIES) + 1);
            instance.markDirty();
        }
        return naturalRoll;
    }

    public static int getNaturalTwentyCount(ManasSkillInstance instance) {
        // Returns 0 when the instance or its tag is absent.
        return instance == null || instance.getTag() == null ? 0 : instance.getTag().getInt(TAG_NATURAL_TWENTIES);
    }

    private void handleNaturalTwenty(ManasSkillInstance instance, LivingEntity entity) {
        // An independent roll, so the unlock has a 1-in-20 chance per 20; once set, the flag is
        // never cleared in this class.
        int second = 1 + entity.getRandom().nextInt(20);
        if (second == 20) {
            instance.getOrCreateTag().putBoolean(TAG_UNREACHABLE_UNLOCKED, true);
            instance.markDirty();
            send(entity, "Double 20: Unreachable Mirrage has been reached.", ChatFormatting.LIGHT_PURPLE);
        }
    }

    private static void setInvulnerableThenDamage(ManasSkillInstance instance, LivingEntity entity, int seconds, double damagePercent) {
        CompoundTag tag = instance.getOrCreateTag();
        // Seconds become ticks; for example, 7s at tick 500 gives deadline 640.
        tag.putLong(TAG_INVUL_UNTIL, entity.level().getGameTime() + seconds * 20L);
        tag.putDouble(TAG_POST_DAMAGE, damagePercent);
        instance.markDirty();
    }

    private static void applyPercentSelfDamage(LivingEntity entity, double percent) {
        // A negative fraction means a full restore and no damage.
        if (percent < 0.0D) { restoreAll(entity); return; }
        // Health keeps (1 − percent) of its current value but not less than the larger of 1 and 1%
        // of max. For example, 4 health with max 300 at 50% would give 2, but the floor gives 3.
        // Health already below the floor is raised to it.
        float minHealth = Math.max(1.0F, entity.getMaxHealth() * 0.01F);
        entity.setHealth(Math.max(minHealth, entity.getHealth() * (float)(1.0D - percent)));
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double maxSHP = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        double minSHP = Math.max(1.0D, maxSHP * 0.01D);
        // Spiritual health follows the same rule, using the max spiritual health attribute for its
        // floor.
        existence.setSpiritualHealth(Math.max(minSHP, existence.getSpiritualHealth() * (1.0D - percent)));
        existence.markDirty();
    }

    private static void reduceCurrentHpAndMagicules(LivingEntity entity, double remainingMultiplier) {
        // The multiplier is the fraction kept, so 0.5 halves both; health stays at least 1 and
        // magicules at least 0.
        entity.setHealth(Math.max(1.0F, entity.getHealth() * (float) remainingMultiplier));
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(Math.max(0.0D, existence.getMagicule() * remainingMultiplier));
        existence.markDirty();
    }

    private static void recoverMagicules(LivingEntity entity, double maxPercent) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double max = EnergyHelper.getMaxMagicule(entity);
        // Adds a share of max and caps at max; for example, 70000 of 100000 plus 60% gives 130000,
        // capped to 100000.
        existence.setMagicule(Math.min(max, existence.getMagicule() + max * maxPercent));
        existence.markDirty();
    }

    private static void restoreHealthAndSpiritualHealth(LivingEntity entity) {
        entity.setHealth(entity.getMaxHealth());
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setSpiritualHealth(entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        existence.markDirty();
    }

    private static void restoreAll(LivingEntity entity) {
        // Refills health and spiritual health first, then magicules and aura to their maxima.
        restoreHealthAndSpiritualHealth(entity);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(EnergyHelper.getMaxMagicule(entity));
        existence.setAura(EnergyHelper.getMaxAura(entity));
        existence.markDirty();
    }

    // Looks up setToggled reflectively; falls back to the toggle-off hook when it is unavailable.
    private static void forceToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        try { instance.getClass().getMethod("setToggled", boolean.class).invoke(instance, false); }
        catch (Throwable ignored) { instance.onToggleOff(entity); }
        instance.markDirty();
    }

    private static void applyMultilayerBarrier(LivingEntity entity, double healthMultiplier, ResourceLocation modifierId) {
        AttributeInstance barrierAttribute = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrierAttribute == null) return;
        double points = Math.max(1.0D, entity.getMaxHealth() * healthMultiplier);
        // The existing modifier is removed before the new one is added, so the value is recomputed
        // from current max health.
        if (barrierAttribute.getModifier(modifierId) != null) barrierAttribute.removeModifier(modifierId);
        barrierAttribute.addOrReplacePermanentModifier(new AttributeModifier(modifierId, points, AttributeModifier.Operation.ADD_VALUE));
    }

    private static void send(LivingEntity entity, String message, ChatFormatting color) {
        if (entity instanceof ServerPlayer player) {
            // Passing true shows the text on the action bar; entities that are not server players
            // get no message.
            player.displayClientMessage(Component.literal(message).withStyle(color), true);
        }
    }

    private static void sendRoll(LivingEntity entity, String message) {
        if (entity instanceof ServerPlayer player) {
            Component component = Component.literal(message).withStyle(ChatFormatting.AQUA);
            player.displayClientMessage(component, true);
            // The roll also goes to chat, where it stays after the action-bar text fades.
            player.sendSystemMessage(component);
        }
    }
}
