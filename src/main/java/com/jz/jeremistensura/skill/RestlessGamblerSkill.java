/*
 * Implements a gambling skill whose state lives in the skill instance's NBT tag: a Fever meter
 * clamped to 0–100, a lucky streak clamped to 0–10, absolute game-tick deadlines and lists of
 * replaced blocks. onTick runs every server tick and advances the slot-title animation, shutter
 * expiry, the delayed train hit, the jackpot window and the domain, while onPressed dispatches the
 * chosen mode and the damage hooks add Fever and apply shields or last-moment saves.
 * openUnifiedDomain builds a block dome with roll doors, and tickDomain then spends queued rolls
 * one per lock period. Blocks are recorded before replacement so cleanup can restore them.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.event.JeremisTensuraEvents;
import com.jz.jeremistensura.nebula.NebulaProtectionManager;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.registry.ModSounds;
import com.jz.jeremistensura.scenario.TheatreDungeonManager;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Subclasses change behaviour by overriding ultimate(), which costs, durations, mode meanings and
 * the damage saves all branch on. The static domain helpers look up both this skill and
 * JACKPOT_FEVER_LORD_OF_FORTUNE on a player and act on whichever instance belongs to a
 * RestlessGamblerSkill.
 */
public class RestlessGamblerSkill extends Skill {
    /**
     * These constants name the four-mode layout. When ultimate() is true, getModeId maps 0–4 to
     * fever_roll_ex, idle_death_gamble_ex, last_second_binding_vow, shutter_guard_ex and
     * pure_private_love_train, so a constant reused in an ultimate branch stands only for its
     * number.
     */
    public static final int MODE_FEVER_ROLL = 0;
    public static final int MODE_SHUTTER_GUARD = 1;
    public static final int MODE_PRIVATE_TRAIN_PREVIEW = 2;
    public static final int MODE_IDLE_DEATH_GAMBLE = 3;

    /**
     * UUIDs of temporary door stands per level. Stands loaded from disk are re-added
     * through trackLoadedTemporaryVisual using their NBT marker.
     */
    private static final Map<ServerLevel, Set<UUID>> TEMPORARY_DOOR_VISUALS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Game tick of the last cleanupTemporaryVisuals pass for each level. It lets repeated calls
     * within one tick skip the sweep, and like the map above it holds its level keys weakly.
     */
    private static final Map<ServerLevel, Long> LAST_VISUAL_CLEANUP = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Fever is stored clamped to 0–100 by setFever, and the streak is clamped to 0–10 by addLucky.
     * TAG_LAST_COMBAT holds the game tick of the last hit dealt or taken. TAG_JACKPOTS and the two
     * public flags below outlive any one domain, and the static getters at the end of the class
     * read them.
     */
    public static final String TAG_FEVER = "RestlessGamblerFever";
    public static final String TAG_LUCKY_STREAK = "RestlessGamblerLuckyStreak";
    public static final String TAG_LAST_COMBAT = "RestlessGamblerLastCombat";
    public static final String TAG_JACKPOTS = "RestlessGamblerJackpots";
    public static final String TAG_FATAL_DOMAIN_SURVIVAL = "RestlessGamblerFatalDomainSurvival";
    protected static final String TAG_FATAL_THIS_DOMAIN = "RestlessGamblerFatalThisDomain";
    public static final String TAG_BOSS_KILL_DURING_FEVER = "RestlessGamblerBossKillDuringFever";

    /**
     * Deadline tags in this class hold absolute game ticks. A missing key reads as 0, and every
     * check treats 0 as not active.
     */
    protected static final String TAG_DOMAIN_UNTIL = "RestlessGamblerDomainUntil";
    protected static final String TAG_NEXT_ROLL = "RestlessGamblerNextRoll";
    protected static final String TAG_DOMAIN_BONUS = "RestlessGamblerDomainBonus";

    /**
     * TAG_ACCELERATED_ROLLS holds a count, not a time. Each domain roll that finds it above zero
     * spends one and uses a 40-tick lock instead of 60.
     */
    protected static final String TAG_UNKILLABLE_UNTIL = "RestlessGamblerUnkillableUntil";
    protected static final String TAG_EXHAUSTION_UNTIL = "RestlessGamblerExhaustionUntil";
    protected static final String TAG_EMERGENCY_CD_UNTIL = "RestlessGamblerEmergencyCooldownUntil";
    protected static final String TAG_BINDING_CD_UNTIL = "RestlessGamblerBindingCooldownUntil";
    protected static final String TAG_ACCELERATED_ROLLS = "RestlessGamblerAcceleratedRolls";

    /**
     * Block lists are ListTags of entries written by saveAndSetBlock and read back by
     * cleanupSavedBlockList.
     */
    protected static final String TAG_SHUTTER_UNTIL = "RestlessGamblerShutterUntil";
    protected static final String TAG_SHUTTER_BLOCKS = "RestlessGamblerShutterBlocks";
    protected static final String TAG_DOMAIN_BLOCKS = "RestlessGamblerDomainBlocks";
    protected static final String TAG_DOMAIN_RADIUS = "RestlessGamblerDomainRadius";

    /**
     * Slot animation state holds the start and end ticks, the three result characters, whether the
     * animation shows a win, and whether triggerJackpot fires once it ends.
     */
    protected static final String TAG_SLOT_ANIM_START = "RestlessGamblerSlotAnimStart";
    protected static final String TAG_SLOT_ANIM_UNTIL = "RestlessGamblerSlotAnimUntil";
    protected static final String TAG_SLOT_ANIM_RESULT = "RestlessGamblerSlotAnimResult";
    protected static final String TAG_SLOT_ANIM_WIN = "RestlessGamblerSlotAnimWin";

    /**
     * The domain center is saved when the domain opens, so the pressure area and the player list
     * stay fixed while the caster moves. Readers fall back to the entity's position when a key is
     * missing.
     */
    protected static final String TAG_DOMAIN_CENTER_X = "RestlessGamblerDomainCenterX";
    protected static final String TAG_DOMAIN_CENTER_Y = "RestlessGamblerDomainCenterY";
    protected static final String TAG_DOMAIN_CENTER_Z = "RestlessGamblerDomainCenterZ";
    /**
     * A pending train hit stores the target UUID, the hit tick, the precomputed damage, the
     * target's position at cast time, the EX flag and the mode to cool down on a miss.
     * clearTrainTags removes them all together.
     */
    protected static final String TAG_TRAIN_TARGET = "RestlessGamblerTrainTarget";
    protected static final String TAG_TRAIN_HIT_AT = "RestlessGamblerTrainHitAt";
    protected static final String TAG_TRAIN_DAMAGE = "RestlessGamblerTrainDamage";
    protected static final String TAG_TRAIN_X = "RestlessGamblerTrainX";
    protected static final String TAG_TRAIN_Y = "RestlessGamblerTrainY";
    protected static final String TAG_TRAIN_Z = "RestlessGamblerTrainZ";
    protected static final String TAG_TRAIN_EX = "RestlessGamblerTrainEX";
    protected static final String TAG_TRAIN_MODE = "RestlessGamblerTrainMode";
    /**
     * queueDomainRoll caps both the roll queue and the forced-jackpot queue at 20. The lock tick
     * spaces consumed rolls apart.
     */
    protected static final String TAG_ROLL_QUEUE = "RestlessGamblerRollQueue";
    protected static final String TAG_ROLL_LOCK_UNTIL = "RestlessGamblerRollLockUntil";
    protected static final String TAG_ROLL_FORCE_JACKPOT_QUEUE = "RestlessGamblerRollForceJackpotQueue";
    protected static final String TAG_SLOT_PENDING_JACKPOT = "RestlessGamblerSlotPendingJackpot";
    /**
     * Doors used is counted against doors total, and the roll queued by the door that brings used
     * up to total is a forced jackpot.
     */
    protected static final String TAG_DOMAIN_DOORS_USED = "RestlessGamblerDomainDoorsUsed";
    protected static final String TAG_DOMAIN_DOORS_TOTAL = "RestlessGamblerDomainDoorsTotal";
    protected static final String TAG_DOMAIN_DOORS = "RestlessGamblerDomainDoorBlocks";
    protected static final String TAG_TEMP_DOOR_BLOCKS = "RestlessGamblerTempDoorBlocks";
    /**
     * The last roll number, result text and target are kept so the slot subtitle can show them.
     */
    protected static final String TAG_LAST_ROLL_NUMBER = "RestlessGamblerLastRollNumber";
    protected static final String TAG_LAST_ROLL_RESULT = "RestlessGamblerLastRollResult";
    protected static final String TAG_LAST_ROLL_TARGET = "RestlessGamblerLastRollTarget";
    protected static final String TAG_DOMAIN_LAST_STATUS_TITLE = "RestlessGamblerLastStatusTitle";

    /**
     * Uses the UNIQUE skill type by default, and the protected constructor lets a subclass pass
     * another type.
     */
    public RestlessGamblerSkill() {
        this(SkillType.UNIQUE);
    }

    protected RestlessGamblerSkill(SkillType type) {
        super(type);
    }

    /**
     * Returns false here, which selects the four-mode layout. Every method that calls ultimate()
     * switches its costs, durations and mode meanings when a subclass returns true.
     */
    protected boolean ultimate() {
        return false;
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/restless_gambler.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // The skill costs 100,000 magicules to acquire, or 1,500,000 in the ultimate layout.
        return ultimate() ? 1_500_000.0D : 100_000.0D;
    }

    public int getMaxMastery() {
        return 1000;
    }

    /**
     * The skill works through pressed modes and is never toggled on.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public int getModes(ManasSkillInstance instance) {
        // Five modes in the ultimate layout and four otherwise. nextMode and the random cooldown
        // penalty in useBindingVow both depend on this count.
        return ultimate() ? 5 : 4;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Wraps in both directions with floorMod. In the four-mode layout, going back from 0 gives
        // -1, which becomes 3, and going forward from 3 gives 4, which becomes 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Out-of-range indexes fall through to the parent's id in both layouts.
        if (ultimate()) {
            return switch (mode) {
                case MODE_FEVER_ROLL -> "fever_roll_ex";
                case 1 -> "idle_death_gamble_ex";
                case 2 -> "last_second_binding_vow";
                case 3 -> "shutter_guard_ex";
                case 4 -> "pure_private_love_train";
                default -> super.getModeId(instance, mode);
            };
        }
        return switch (mode) {
            case MODE_FEVER_ROLL -> "fever_roll";
            case MODE_SHUTTER_GUARD -> "shutter_guard";
            case MODE_PRIVATE_TRAIN_PREVIEW -> "private_train_preview";
            case MODE_IDLE_DEATH_GAMBLE -> "idle_death_gamble";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // In the ultimate layout, modes 0 and 4 cost 50,000 magicules, mode 3 costs 30,000, and
        // the domain and vow modes cost nothing. The separate Fever cost is checked inside each
        // use method.
        if (ultimate()) {
            return switch (mode) {
                case 0, 4 -> 50_000.0D;
                case 1 -> 0.0D;
                case 3 -> 30_000.0D;
                default -> 0.0D;
            };
        }
        return switch (mode) {
            case MODE_FEVER_ROLL -> 15_000.0D;
            case MODE_SHUTTER_GUARD -> 30_000.0D;
            case MODE_PRIVATE_TRAIN_PREVIEW -> 50_000.0D;
            case MODE_IDLE_DEATH_GAMBLE -> 0.0D;
            default -> 0.0D;
        };
    }

    /**
     * Always true, so onTick runs every tick even when no mode is in use, and every timed effect
     * here depends on that.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // State changes only on the server, so client ticks return at once.
        if (entity.level().isClientSide)
            return;
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();

        // The slot animation runs first because its end may call triggerJackpot, which sets
        // TAG_UNKILLABLE_UNTIL and closes the domain before the checks below read them.
        tickSlotAnimation(instance, entity, now);
        tickShutterGuard(instance, entity, now);
        tickPrivateTrainImpact(instance, entity, now);

        // A deadline still ahead means the jackpot window is running. A past non-zero value means
        // the window has just ended, and the wind-down runs once because it removes the key.
        long jackpotUntil = tag.getLong(TAG_UNKILLABLE_UNTIL);
        if (jackpotUntil > now) {
            tickUnkillableFever(instance, entity, jackpotUntil - now);
        } else if (jackpotUntil != 0L) {
            tag.remove(TAG_UNKILLABLE_UNTIL);
            entity.removeEffect(ModEffects.JACKPOT);
            // When the window ends, Fever drops to 25 if mastered or 0 otherwise, and the streak
            // resets. Exhaustion then lasts 10 or 20 seconds, and the idle death gamble mode
            // (index 1 in the ultimate layout, 3 otherwise) gets a cooldown of 5.
            setFever(instance, instance.isMastered(entity) ? 25 : 0);
            tag.putInt(TAG_LUCKY_STREAK, 0);
            tag.putLong(TAG_EXHAUSTION_UNTIL, now + (instance.isMastered(entity) ? 10 : 20) * 20L);
            instance.setCoolDown(5, ultimate() ? 1 : MODE_IDLE_DEATH_GAMBLE);
            instance.markDirty();
        }

        if (tag.getLong(TAG_EXHAUSTION_UNTIL) > now) {
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 0, false, true));
        }

        // The domain and Fever decay run after the jackpot checks. decayFever does nothing while
        // the jackpot window is open.
        tickDomain(instance, entity, now);
        decayFever(instance, entity, now);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide)
            return;

        // This is captured before dispatch so the final cooldown step applies only to presses made
        // inside a domain that is still open afterwards.
        boolean domainActiveBefore = isDomainActive(instance, entity);
        if (domainActiveBefore) {
            // The domain key is mode 1 in the ultimate layout (idle_death_gamble_ex, which
            // MODE_SHUTTER_GUARD equals as a number) and mode 3 otherwise. Sneaking while pressing
            // it ends the domain through DomainManager and restores its blocks.
            boolean activateNormallyInsideDomain = ultimate() ? mode == MODE_SHUTTER_GUARD : mode == MODE_IDLE_DEATH_GAMBLE;
            if (activateNormallyInsideDomain && entity.isShiftKeyDown()) {
                DomainManager.endExternalDomain(entity, DomainManager.DomainType.RESTLESS_GAMBLER);
                closeDomain(instance, entity);
                return;
            }
            // Any press inside the domain queues one roll. The domain key stops there, while the
            // other modes still run their ability below.
            queueDomainRoll(instance, entity, false);
            if (activateNormallyInsideDomain) {
                return;
            }
        }

        if (ultimate()) {
            switch (mode) {
                case MODE_FEVER_ROLL -> useFeverRollEx(instance, entity);
                case 1 -> startIdleDeathGamble(instance, entity, true);
                case 2 -> useBindingVow(instance, entity, false);
                case 3 -> useShutterGuard(instance, entity, true);
                case 4 -> usePrivateTrain(instance, entity, true);
            }
        } else {
            switch (mode) {
                case MODE_FEVER_ROLL -> useFeverRoll(instance, entity);
                case MODE_SHUTTER_GUARD -> useShutterGuard(instance, entity, false);
                case MODE_PRIVATE_TRAIN_PREVIEW -> usePrivateTrain(instance, entity, false);
                case MODE_IDLE_DEATH_GAMBLE -> startIdleDeathGamble(instance, entity, false);
            }
        }

        // A normal ability used inside the domain gets a cooldown of 4 on its mode, which also
        // limits how often that key can add a roll to the queue.
        if (domainActiveBefore && isDomainActive(instance, entity)) {
            boolean activateNormallyInsideDomain = ultimate() ? mode == MODE_SHUTTER_GUARD : mode == MODE_IDLE_DEATH_GAMBLE;
            if (!activateNormallyInsideDomain) {
                instance.setCoolDown(4, mode);
            }
        }
    }

    /**
     * Each hit dealt adds Fever scaled by the user's own missing health and stamps the combat
     * time. It also adds the serrated aura bonus damage and, inside a domain, raises the domain
     * bonus. Returning true lets the hit go through with the changed damage.
     */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource damageSource, Changeable<Float> damage) {
        if (user.level().isClientSide)
            return true;
        addFever(instance, combatFever(user, 3));
        touchCombat(instance, user);
        applySerratedAura(instance, user, target, damage);
        if (isDomainActive(instance, user)) {
            CompoundTag tag = instance.getOrCreateTag();
            // rollJackpot adds TAG_DOMAIN_BONUS straight onto the chance in percent, so +5 per
            // hit, capped at 40, adds at most 40 percentage points.
            tag.putInt(TAG_DOMAIN_BONUS, Math.min(40, tag.getInt(TAG_DOMAIN_BONUS) + 5));
            instance.markDirty();
        }
        return true;
    }

    /**
     * Checks run in a fixed order. Shutters cancel the hit first, then a fatal hit inside a domain
     * becomes a jackpot, and then, in the ultimate layout, a fatal hit tries the binding vow and
     * finally a random emergency jackpot. Each save zeroes the damage, sets health to 1 and
     * returns false.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource damageSource, Changeable<Float> damage) {
        if (entity.level().isClientSide)
            return true;
        // A taken hit adds base 4 Fever before the shutter check, so even blocked hits build Fever
        // before the shutter's own +20.
        addFever(instance, combatFever(entity, 4));
        touchCombat(instance, entity);

        if (blockWithShutters(instance, entity, damageSource, damage))
            return false;

        if (isDomainActive(instance, entity)) {
            CompoundTag tag = instance.getOrCreateTag();
            tag.putInt(TAG_DOMAIN_BONUS, Math.min(40, tag.getInt(TAG_DOMAIN_BONUS) + 5));
            instance.markDirty();
            // A hit counts as fatal when the incoming amount is at least current health.
            // TAG_FATAL_DOMAIN_SURVIVAL stays set for survivedFatalInDomain, while closeDomain,
            // which triggerJackpot runs, removes TAG_FATAL_THIS_DOMAIN.
            if (damage.get() >= entity.getHealth()) {
                tag.putBoolean(TAG_FATAL_DOMAIN_SURVIVAL, true);
                tag.putBoolean(TAG_FATAL_THIS_DOMAIN, true);
                damage.set(0.0F);
                entity.setHealth(1.0F);
                triggerJackpot(instance, entity, ultimate());
                return false;
            }
        }

        if (ultimate() && damage.get() >= entity.getHealth()) {
            CompoundTag tag = instance.getOrCreateTag();
            long now = entity.level().getGameTime();
            // The vow saves first when its cooldown has passed and Fever is at least 50.
            // useBindingVow then applies its own penalty and adds 50 Fever.
            if (tag.getLong(TAG_BINDING_CD_UNTIL) <= now && getFever(instance) >= 50) {
                damage.set(0.0F);
                entity.setHealth(1.0F);
                useBindingVow(instance, entity, true);
                return false;
            }
            if (getFever(instance) >= 100 && tag.getLong(TAG_EMERGENCY_CD_UNTIL) <= now) {
                // The emergency chance rises as health falls: 20 in 100 at or below 10% of max
                // health, 10 at or below 25%, and 5 otherwise. With max health 40 and current
                // health 3, 3 ≤ 4 gives 20%. A success starts a 12,000-tick (600-second) cooldown.
                int chance = entity.getHealth() <= entity.getMaxHealth() * 0.10F ? 20
                        : entity.getHealth() <= entity.getMaxHealth() * 0.25F ? 10 : 5;
                if (entity.getRandom().nextInt(100) < chance) {
                    damage.set(0.0F);
                    entity.setHealth(1.0F);
                    tag.putLong(TAG_EMERGENCY_CD_UNTIL, now + 12_000L);
                    instance.markDirty();
                    // The title shows 777 with no pending jackpot, because triggerJackpot is
                    // called right here instead of after the animation.
                    startSlotTitle(instance, entity, "777", true);
                    triggerJackpot(instance, entity, true);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Costs 10 Fever and rolls 1–100. A roll of 20 or less (15 if mastered) hurts the user and
     * clears the streak, 21–60 is a small win, 61–90 (61–84 if mastered) is a big win, and
     * anything higher is a jackpot chance. Every outcome, including a loss, adds a mastery point
     * and a cooldown of 20.
     */
    protected void useFeverRoll(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_FEVER_ROLL))
            return;
        if (!consumeFever(instance, 10, entity))
            return;
        // With mastery, a roll of 87 is past the jackpot bound of 85 and gives +50 Fever. Without
        // mastery, the same roll is under 91 and counts as a big win.
        int roll = 1 + entity.getRandom().nextInt(100);
        int bad = instance.isMastered(entity) ? 15 : 20;
        int jackpot = instance.isMastered(entity) ? 85 : 91;
        if (roll <= bad) {
            // Self-damage is max(1, 10% of current health), so 30 health takes 3 and 5 health
            // still takes 1.
            entity.hurt(entity.damageSources().magic(), Math.max(1.0F, entity.getHealth() * 0.10F));
            clearLucky(instance);
            showRollResult(entity, roll, "Bad Luck");
        } else if (roll < 61) {
            heal(entity, 0.10D, 0.0D);
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 160, 0, false, true));
            winGamble(instance, entity, "");
            showRollResult(entity, roll, "Small Win");
        } else if (roll < jackpot) {
            heal(entity, 0.20D, 0.0D);
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, 1, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 0, false, true));
            winGamble(instance, entity, "");
            showRollResult(entity, roll, "Big Win");
        } else {
            addFever(instance, 50);
            // Sets the idle death gamble cooldown to 1, so the Fever just gained can be spent on a
            // domain at once.
            instance.setCoolDown(1, MODE_IDLE_DEATH_GAMBLE);
            winGamble(instance, entity, "");
            showRollResult(entity, roll, "Jackpot Chance");
        }
        instance.addMasteryPoint(entity);
        instance.setCoolDown(20, MODE_FEVER_ROLL);
    }

    /**
     * The EX roll costs 20 Fever and has six bands over 1–100: 1–12 backfire, 13–35 heal (25% of
     * max health plus 10 spiritual health), 36–55 buffs, 56–70 cooldown reset, 71–85 roll
     * acceleration and 86–100 +40 Fever. It always ends with a mastery point and a cooldown of 15.
     */
    protected void useFeverRollEx(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_FEVER_ROLL))
            return;
        if (!consumeFever(instance, 20, entity))
            return;
        int roll = 1 + entity.getRandom().nextInt(100);
        if (roll <= 12) {
            entity.hurt(entity.damageSources().magic(), Math.max(1.0F, entity.getHealth() * 0.12F));
            clearLucky(instance);
            showRollResult(entity, roll, "Backfire");
        } else if (roll <= 35) {
            heal(entity, 0.25D, 0.10D);
            winGamble(instance, entity, "");
            showRollResult(entity, roll, "Heal");
        } else if (roll <= 55) {
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 240, 2, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 240, 1, false, true));
            winGamble(instance, entity, "");
            showRollResult(entity, roll, "Buff");
        } else if (roll <= 70) {
            // Modes 3 and 4 in the ultimate layout are shutter_guard_ex and
            // pure_private_love_train, and both cooldowns are set to 1.
            instance.setCoolDown(1, 3);
            instance.setCoolDown(1, 4);
            winGamble(instance, entity, "");
            showRollResult(entity, roll, "Cooldown Reset");
        } else if (roll <= 85) {
            // Sets the count to five rather than adding to it. tickDomain spends one per domain
            // roll.
            instance.getOrCreateTag().putInt(TAG_ACCELERATED_ROLLS, 5);
            instance.markDirty();
            winGamble(instance, entity, "");
            showRollResult(entity, roll, "Jackpot Acceleration");
        } else {
            addFever(instance, 40);
            winGamble(instance, entity, "");
            showRollResult(entity, roll, "Emergency Domain Charge");
        }
        instance.addMasteryPoint(entity);
        instance.setCoolDown(15, MODE_FEVER_ROLL);
    }

    /**
     * Mode 3 in the ultimate layout is shutter_guard_ex, and mode 1 otherwise. The 20 Fever spent
     * here is added back below, so once the check passes the net cost is zero, but the 20 must be
     * on hand.
     */
    protected void useShutterGuard(ManasSkillInstance instance, LivingEntity entity, boolean ex) {
        int mode = ex ? MODE_IDLE_DEATH_GAMBLE : MODE_SHUTTER_GUARD;
        if (instance.onCoolDown(mode))
            return;
        if (!consumeFever(instance, 20, entity))
            return;

        long now = entity.level().getGameTime();
        // The guard lasts 80 ticks in EX or when mastered, and 60 otherwise. Until this deadline,
        // blockWithShutters cancels every incoming hit.
        int duration = ex ? 80 : instance.isMastered(entity) ? 80 : 60;
        CompoundTag tag = instance.getOrCreateTag();
        tag.putLong(TAG_SHUTTER_UNTIL, now + duration);

        // The wall uses the same duration as the shield, so its door stands expire together with
        // it.
        spawnShutterWall(instance, entity, ex, duration);
        slamShutterEnemies(entity, ex);
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, (ex ? 10 : 5) * 20, ex ? 1 : 0, false,
                true));

        addFever(instance, 20);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(ex ? 25 : 35, mode);
        instance.markDirty();
    }

    /**
     * Costs 40 Fever, then takes the entity the caster is aiming at within 24 blocks (16 when
     * unmastered outside EX). Without a valid target it only sets a cooldown of 20. With one, it
     * opens doors around the target, schedules the hit 10 ticks later through the tag, and applies
     * the cooldown of 60.
     */
    protected void usePrivateTrain(ManasSkillInstance instance, LivingEntity entity, boolean ex) {
        int mode = ex ? 4 : MODE_PRIVATE_TRAIN_PREVIEW;
        if (instance.onCoolDown(mode))
            return;

        if (!consumeFever(instance, 40, entity))
            return;

        double range = ex ? 24.0D : (instance.isMastered(entity) ? 24.0D : 16.0D);
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, range, false);
        if (target == null || !target.isAlive() || target == entity) {
            instance.setCoolDown(20, mode);
            return;
        }

        spawnPrivateTrainDoors(entity, target, ex);

        CompoundTag tag = instance.getOrCreateTag();
        tag.putUUID(TAG_TRAIN_TARGET, target.getUUID());
        tag.putLong(TAG_TRAIN_HIT_AT, entity.level().getGameTime() + 10L);
        // Damage is fixed at cast time from the target's max health: 25% in EX and 15% otherwise,
        // with a minimum of 1. A target with 200 max health takes 50 or 30.
        tag.putDouble(TAG_TRAIN_DAMAGE, Math.max(1.0F, target.getMaxHealth() * (ex ? 0.25F : 0.15F)));
        tag.putDouble(TAG_TRAIN_X, target.getX());
        tag.putDouble(TAG_TRAIN_Y, target.getY());
        tag.putDouble(TAG_TRAIN_Z, target.getZ());
        tag.putBoolean(TAG_TRAIN_EX, ex);
        tag.putInt(TAG_TRAIN_MODE, mode);
        instance.markDirty();

        instance.addMasteryPoint(entity);
        instance.setCoolDown(60, mode);
    }

    /**
     * Fires once when the scheduled tick arrives, and clears the train tags afterwards whether or
     * not it hits.
     */
    protected void tickPrivateTrainImpact(ManasSkillInstance instance, LivingEntity entity, long now) {
        CompoundTag tag = instance.getOrCreateTag();
        long hitAt = tag.getLong(TAG_TRAIN_HIT_AT);
        if (hitAt <= 0L || now < hitAt)
            return;

        boolean ex = tag.getBoolean(TAG_TRAIN_EX);
        int mode = tag.getInt(TAG_TRAIN_MODE);
        boolean hit = false;

        if (entity.level() instanceof ServerLevel serverLevel && tag.hasUUID(TAG_TRAIN_TARGET)) {
            UUID targetId = tag.getUUID(TAG_TRAIN_TARGET);
            if (serverLevel.getEntity(targetId) instanceof LivingEntity target && target.isAlive()) {
                double dx = target.getX() - tag.getDouble(TAG_TRAIN_X);
                double dy = target.getY() - tag.getDouble(TAG_TRAIN_Y);
                double dz = target.getZ() - tag.getDouble(TAG_TRAIN_Z);
                // The target must still be within √5 ≈ 2.24 blocks of where it stood at cast time.
                // Moving 2 blocks on x and 1 on z gives 4 + 1 = 5 and still hits, while moving
                // further during the 10-tick delay avoids it.
                if (dx * dx + dy * dy + dz * dz <= 5.0D) {
                    spawnClosingTrainDoors(entity, target, ex);
                    target.hurt(target.damageSources().magic(), (float) Math.max(1.0D, tag.getDouble(TAG_TRAIN_DAMAGE)));
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, (ex ? 7 : 5) * 20, 1, false, true));
                    // Knockback runs horizontally from caster to target with a fixed lift of 0.15.
                    // A target standing exactly at the caster's position gets no sideways push.
                    Vec3 push = target.position().subtract(entity.position()).normalize().scale(ex ? 0.80D : 0.45D);
                    target.push(push.x, 0.15D, push.z);
                    addFever(instance, 30);
                    if (ex || instance.isMastered(entity))
                        addLucky(instance, 1);
                    hit = true;
                }
            }
        }

        // A miss replaces the cooldown of 60 with 20.
        if (!hit && mode >= 0) {
            instance.setCoolDown(20, mode);
        }
        clearTrainTags(tag);
        instance.markDirty();
    }

    protected void clearTrainTags(CompoundTag tag) {
        tag.remove(TAG_TRAIN_TARGET);
        tag.remove(TAG_TRAIN_HIT_AT);
        tag.remove(TAG_TRAIN_DAMAGE);
        tag.remove(TAG_TRAIN_X);
        tag.remove(TAG_TRAIN_Y);
        tag.remove(TAG_TRAIN_Z);
        tag.remove(TAG_TRAIN_EX);
        tag.remove(TAG_TRAIN_MODE);
    }

    /**
     * Mode 1 in the ultimate layout and mode 3 otherwise.
     */
    protected void startIdleDeathGamble(ManasSkillInstance instance, LivingEntity entity, boolean ex) {
        int mode = ex ? 1 : MODE_IDLE_DEATH_GAMBLE;
        if (instance.onCoolDown(mode)) {
            return;
        }
        // Below 100 Fever, consumeFever is called only to show the shortage message, and it
        // returns false without spending anything.
        if (getFever(instance) < 100) {
            consumeFever(instance, 100, entity);
            return;
        }
        // Fever is spent only after DomainManager accepts the domain, so a refused start costs
        // nothing.
        if (!DomainManager.beginExternalDomain(entity, DomainManager.DomainType.RESTLESS_GAMBLER)) {
            return;
        }
        consumeFever(instance, 100, entity);
        instance.markDirty();
    }

    /**
     * Removes the temporary domain blocks and door stands of both gambler skills.
     */
    public static void prepareUnifiedDomain(ServerPlayer player) {
        // Either instance may be missing. Nulls are skipped, and each gambler instance that is
        // present removes its own recorded blocks and door stands.
        for (ManasSkillInstance instance : new ManasSkillInstance[]{
                SkillAPI.getSkillsFrom(player).getSkill(ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get()).orElse(null),
                SkillAPI.getSkillsFrom(player).getSkill(ModSkills.RESTLESS_GAMBLER.get()).orElse(null)
        }) {
            if (instance != null && instance.getSkill() instanceof RestlessGamblerSkill skill) {
                skill.cleanupDomainBlocks(instance, player);
            }
        }
    }

    public static void openUnifiedDomain(ServerPlayer player, double radius, long endsAt, boolean ex) {
        // EX domains prefer the ultimate skill's instance and fall back to the base skill, so the
        // domain state goes into whichever instance exists.
        Optional<ManasSkillInstance> found = ex
                ? SkillAPI.getSkillsFrom(player).getSkill(ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get())
                : SkillAPI.getSkillsFrom(player).getSkill(ModSkills.RESTLESS_GAMBLER.get());
        if (found.isEmpty()) {
            found = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.RESTLESS_GAMBLER.get());
        }
        if (found.isEmpty()) {
            return;
        }
        ManasSkillInstance instance = found.get();
        if (!(instance.getSkill() instanceof RestlessGamblerSkill skill)) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        long now = player.level().getGameTime();
        tag.putLong(TAG_DOMAIN_UNTIL, endsAt);
        // The first automatic roll comes 60 ticks (3 seconds) after opening, and the queues, lock
        // and bonus all start at zero.
        tag.putLong(TAG_NEXT_ROLL, now + 60L);
        tag.putLong(TAG_ROLL_LOCK_UNTIL, 0L);
        tag.putInt(TAG_ROLL_QUEUE, 0);
        tag.putInt(TAG_ROLL_FORCE_JACKPOT_QUEUE, 0);
        tag.putInt(TAG_DOMAIN_BONUS, 0);
        tag.putBoolean("RestlessGamblerDomainEX", ex);
        tag.putDouble(TAG_DOMAIN_RADIUS, radius);
        tag.putDouble(TAG_DOMAIN_CENTER_X, player.getX());
        tag.putDouble(TAG_DOMAIN_CENTER_Y, player.getY());
        tag.putDouble(TAG_DOMAIN_CENTER_Z, player.getZ());
        tag.putInt(TAG_DOMAIN_DOORS_USED, 0);
        // The door total starts at 5, and spawnDomainRollDoors overwrites it with the number
        // actually placed.
        tag.putInt(TAG_DOMAIN_DOORS_TOTAL, 5);
        // The dome is built before the doors because doors need two air cells and the dome clears
        // its interior to air. Building also clears old domain blocks and door stands, so building
        // afterwards would remove the new doors. The radius is rounded and raised to at least 8,
        // so 7.4 becomes 8 and 25.6 becomes 26.
        skill.buildGamblingDomain(instance, player, Math.max(8, (int) Math.round(radius)));
        skill.spawnDomainRollDoors(instance, player, Math.max(8, (int) Math.round(radius)));
        skill.showDomainStartTitle(player, ex);
        instance.addMasteryPoint(player);
        instance.markDirty();
    }

    /**
     * Closes only instances with a stored domain deadline. The test is > 0 rather than the current
     * time, so a domain that has expired but not yet been cleaned up is closed too.
     */
    public static void closeUnifiedDomain(ServerPlayer player) {
        for (ManasSkillInstance instance : new ManasSkillInstance[]{
                SkillAPI.getSkillsFrom(player).getSkill(ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get()).orElse(null),
                SkillAPI.getSkillsFrom(player).getSkill(ModSkills.RESTLESS_GAMBLER.get()).orElse(null)
        }) {
            if (instance != null && instance.getSkill() instanceof RestlessGamblerSkill skill
                    && instance.getOrCreateTag().getLong(TAG_DOMAIN_UNTIL) > 0L) {
                skill.closeDomain(instance, player);
            }
        }
    }

    /**
     * Drives the domain each tick. It keeps entities inside, checks door touches, closes on
     * expiry, queues an automatic roll every 60 ticks, and then spends at most one queued roll
     * once the lock has passed.
     */
    protected void tickDomain(ManasSkillInstance instance, LivingEntity entity, long now) {
        CompoundTag tag = instance.getOrCreateTag();
        long until = tag.getLong(TAG_DOMAIN_UNTIL);
        if (until <= 0L) {
            return;
        }
        boolean ex = tag.getBoolean("RestlessGamblerDomainEX");
        // A missing or zero radius falls back to 35 in EX and 25 otherwise.
        double radius = tag.getDouble(TAG_DOMAIN_RADIUS) <= 0.0D
                ? (ex ? 35.0D : 25.0D)
                : tag.getDouble(TAG_DOMAIN_RADIUS);
        keepDomainPressure(instance, entity, radius, ex);
        triggerTouchedDomainDoors(instance, entity);

        // Expiry is checked after pressure and door touches, so the last tick still applies them
        // before the blocks are restored.
        if (until <= now) {
            DomainManager.endExternalDomain(entity, DomainManager.DomainType.RESTLESS_GAMBLER);
            closeDomain(instance, entity);
            return;
        }

        if (now >= tag.getLong(TAG_NEXT_ROLL)) {
            queueDomainRoll(instance, entity, false);
            tag.putLong(TAG_NEXT_ROLL, now + 60L);
            instance.markDirty();
        }

        if (tag.getInt(TAG_ROLL_QUEUE) <= 0) {
            showDomainRollStatus(instance, entity, now);
            return;
        }
        if (tag.getLong(TAG_ROLL_LOCK_UNTIL) > now) {
            showDomainRollStatus(instance, entity, now);
            return;
        }

        // A forced jackpot is spent together with a normal queue entry, matching queueDomainRoll,
        // which adds one to each.
        boolean forceJackpot = tag.getInt(TAG_ROLL_FORCE_JACKPOT_QUEUE) > 0;
        tag.putInt(TAG_ROLL_QUEUE, Math.max(0, tag.getInt(TAG_ROLL_QUEUE) - 1));
        if (forceJackpot) {
            tag.putInt(TAG_ROLL_FORCE_JACKPOT_QUEUE, Math.max(0, tag.getInt(TAG_ROLL_FORCE_JACKPOT_QUEUE) - 1));
        }
        tag.putLong(TAG_ROLL_LOCK_UNTIL, now + 60L);

        int acceleratedRolls = 0;
        if (tag.getInt(TAG_ACCELERATED_ROLLS) > 0) {
            acceleratedRolls = 1;
            tag.putInt(TAG_ACCELERATED_ROLLS, tag.getInt(TAG_ACCELERATED_ROLLS) - 1);
        }
        // The lock decides when the next queued roll may start: 40 ticks after an accelerated roll
        // and 60 otherwise. A jackpot always gets 60, so its slot animation finishes first.
        tag.putLong(TAG_ROLL_LOCK_UNTIL, now + (acceleratedRolls > 0 ? 40L : 60L));

        boolean jackpot = rollJackpot(instance, entity, ex, forceJackpot);
        // On a jackpot the title starts with the pending flag set, so triggerJackpot runs from
        // tickSlotAnimation when the 60-tick animation ends, not here.
        startSlotTitle(instance, entity, jackpot ? "777" : randomSlotMiss(entity), jackpot, jackpot);
        if (jackpot) {
            tag.putLong(TAG_ROLL_LOCK_UNTIL, now + 60L);
        }

        // In EX a miss raises the bonus by 2, up to 95, and slows nearby enemies, so a run of
        // misses keeps improving the next roll.
        if (!jackpot && ex) {
            tag.putInt(TAG_DOMAIN_BONUS, Math.min(95, tag.getInt(TAG_DOMAIN_BONUS) + 2));
            pressureEnemies(entity, radius);
        }
        instance.markDirty();
    }

    protected boolean rollJackpot(ManasSkillInstance instance, LivingEntity entity, boolean ex, boolean forceJackpot) {
        CompoundTag tag = instance.getOrCreateTag();
        double chance = 0.41841004184100417D; // normal 1/239
        // Low health adds 8, 4 or 2 percentage points below 10%, 25% and 50% of max health.
        float hp = entity.getHealth() / Math.max(1.0F, entity.getMaxHealth());
        if (hp < 0.10F) chance += 8.0D;
        else if (hp < 0.25F) chance += 4.0D;
        else if (hp < 0.50F) chance += 2.0D;

        int streak = getLucky(instance);
        if (streak >= 10) chance += 6.0D;
        else if (streak >= 5) chance += 3.0D;

        chance += tag.getInt(TAG_DOMAIN_BONUS);
        if (ex) chance += 3.0D;

        // The chance in percent becomes a target out of 239, clamped to 1–239. At 20% health (+4)
        // with a streak of 5 (+3) and a domain bonus of 10, the chance is 0.418 + 4 + 3 + 10 =
        // 17.418%. Then 17.418 × 239 / 100 = 41.63, which rounds up to 42, so rolls 1–42 hit.
        int target = Math.max(1, Math.min(239, (int) Math.ceil(chance * 239.0D / 100.0D)));
        int roll = 1 + entity.getRandom().nextInt(239);
        // A forced roll or the fatal-this-domain flag wins whatever the number. The roll and
        // target are saved for the slot subtitle.
        boolean jackpot = forceJackpot || tag.getBoolean(TAG_FATAL_THIS_DOMAIN) || roll <= target;
        tag.putInt(TAG_LAST_ROLL_NUMBER, roll);
        tag.putInt(TAG_LAST_ROLL_TARGET, target);
        tag.putString(TAG_LAST_ROLL_RESULT, jackpot ? "JACKPOT" : "Miss");
        return jackpot;
    }

    /**
     * Closes the domain first, then opens the jackpot window: 5020 ticks in EX and 2400 (120
     * seconds) otherwise. It adds the Jackpot effect, counts the jackpot, fills Fever to 100 and
     * adds one to the streak.
     */
    protected void triggerJackpot(ManasSkillInstance instance, LivingEntity entity, boolean ex) {
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();

        showJackpotTitle(entity);
        DomainManager.endExternalDomain(entity, DomainManager.DomainType.RESTLESS_GAMBLER);
        closeDomain(instance, entity);
        long jackpotTicks = ex ? 5020L : 2400L;
        tag.putLong(TAG_UNKILLABLE_UNTIL, now + jackpotTicks);
        entity.addEffect(new MobEffectInstance(ModEffects.JACKPOT, (int) jackpotTicks, ex ? 1 : 0, false, true, true));
        tag.putInt(TAG_JACKPOTS, tag.getInt(TAG_JACKPOTS) + 1);
        setFever(instance, 100);
        addLucky(instance, 1);
        instance.markDirty();

        playJackpotSong(entity);
    }

    /**
     * Runs on every tick of the jackpot window. It pins Fever at 100 and applies flat healing,
     * magicule regeneration, a refreshed Jackpot effect, particles and strong buffs. EX here comes
     * from ultimate(), not from the flag that triggerJackpot received.
     */
    protected void tickUnkillableFever(ManasSkillInstance instance, LivingEntity entity, long remainingTicks) {
        boolean ex = ultimate();
        setFever(instance, 100);
        // The heal is passed as a fraction of max health so heal() turns it back into a flat 75
        // (150 in the ultimate layout). At max health 40 the fraction is 1.875, and 40 × 1.875 =
        // 75. The ultimate layout also restores 150 spiritual health per tick.
        heal(entity, ex ? (150.0D / Math.max(1.0D, entity.getMaxHealth())) : (75.0D / Math.max(1.0D, entity.getMaxHealth())), ex ? 150.0D : 0.0D);

        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double maxMp = EnergyHelper.getMaxMagicule(entity);
        // Magicules gained per tick are max(10, 0.5% of max), or max(50, 1%) in the ultimate
        // layout, capped at the maximum. With 100,000 max that is 500 or 1,000 per tick.
        existence.setMagicule(Math.min(maxMp,
                existence.getMagicule() + (ex ? Math.max(50.0D, maxMp * 0.01D) : Math.max(10.0D, maxMp * 0.005D))));
        existence.markDirty();

        // The Jackpot effect is refreshed each tick so its duration shows the time left.
        int stableDuration = 240;
        // The remaining ticks are clamped to at least 1 and to the int range before the effect is
        // built.
        int visibleRemaining = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, remainingTicks));
        entity.addEffect(new MobEffectInstance(ModEffects.JACKPOT, visibleRemaining, ex ? 1 : 0, false, true, true));

        // Particles go out every second tick of the entity. They form a ring of 7 points (12 in
        // the ultimate layout) that turns 0.34 radians per tick across six height levels, plus a
        // glow burst at mid-body.
        if (entity.level() instanceof ServerLevel level && entity.tickCount % 2 == 0) {
            double height = Math.max(1.0D, entity.getBbHeight());
            for (int i = 0; i < (ex ? 12 : 7); i++) {
                double a = entity.tickCount * 0.34D + Math.PI * 2.0D * i / (ex ? 12.0D : 7.0D);
                double y = entity.getY() + 0.10D + height * ((i % 6) / 5.0D);
                double r = entity.getBbWidth() * 0.65D + 0.15D;
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                        entity.getX() + Math.cos(a) * r, y, entity.getZ() + Math.sin(a) * r,
                        1, 0.02D, 0.03D, 0.02D, 0.0D);
            }
            level.sendParticles(ParticleTypes.GLOW, entity.getX(), entity.getY() + height * 0.55D, entity.getZ(),
                    ex ? 5 : 3, entity.getBbWidth() * 0.45D, height * 0.40D, entity.getBbWidth() * 0.45D, 0.01D);
        }

        // The buffs use a fixed 240-tick duration refreshed every tick, so they last about 12
        // seconds past the window. Amplifier 4 gives Strength V and 9 gives Strength X.
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, stableDuration, ex ? 9 : 4, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, stableDuration, ex ? 2 : 1, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, stableDuration, ex ? 2 : 1, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, stableDuration, 0, false, true));
        // Harmful effects are stripped every tick, including the Weakness and Slowness from
        // exhaustion.
        entity.removeEffect(MobEffects.POISON);
        entity.removeEffect(MobEffects.WITHER);
        entity.removeEffect(MobEffects.WEAKNESS);
        entity.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
    }

    /**
     * Manual use needs health at or below 15% of max, and the automatic call from onTakenDamage
     * skips that check. One of four random penalties applies: half magicules, half aura, a
     * cooldown of 60 on a random mode, or one less streak. Then it adds 50 Fever, starts a
     * 6000-tick (300-second) cooldown, and queues a roll if a domain is open.
     */
    protected void useBindingVow(ManasSkillInstance instance, LivingEntity entity, boolean automatic) {
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        if (tag.getLong(TAG_BINDING_CD_UNTIL) > now) {
            return;
        }
        if (!automatic && entity.getHealth() > entity.getMaxHealth() * 0.15F) {
            send(entity, "Last-Second Binding Vow requires you to be below 15% HP.", ChatFormatting.RED, true);
            return;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        int penalty = entity.getRandom().nextInt(4);
        switch (penalty) {
            case 0 -> existence.setMagicule(Math.max(0.0D, existence.getMagicule() * 0.5D));
            case 1 -> existence.setAura(Math.max(0.0D, existence.getAura() * 0.5D));
            case 2 -> instance.setCoolDown(60, entity.getRandom().nextInt(Math.max(1, getModes(instance))));
            default -> tag.putInt(TAG_LUCKY_STREAK, Math.max(0, tag.getInt(TAG_LUCKY_STREAK) - 1));
        }
        existence.markDirty();
        // Health is lifted to at least 1. On the automatic path it was already set to 1 before
        // this call.
        entity.setHealth(Math.max(1.0F, entity.getHealth()));
        addFever(instance, 50);
        tag.putLong(TAG_BINDING_CD_UNTIL, now + 6000L);
        instance.markDirty();

        if (isDomainActive(instance, entity)) {
            queueDomainRoll(instance, entity, false);
        }
    }

    /**
     * Skips unless isInSlot(user, instance) holds. The bonus is 3% of the target's current health
     * plus 4% of its max spiritual health attribute, at least 1. When mastered it is at least 10%
     * of current health and adds Weakness. A target with 100 health and 200 max spiritual health
     * takes 3 + 8 = 11 extra.
     */
    protected void applySerratedAura(ManasSkillInstance instance, LivingEntity user, LivingEntity target, Changeable<Float> damage) {
        if (!isInSlot(user, instance))
            return;
        TensuraStorages.getExistenceFrom(target);
        double maxSHP = target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        float bonus = (float) (target.getHealth() * 0.03D + maxSHP * 0.04D);
        if (instance.isMastered(user))
            bonus = Math.max(bonus, (float) (target.getHealth() * 0.10D));
        damage.set(damage.get() + Math.max(1.0F, bonus));
        if (instance.isMastered(user)) {
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, false, true));
        }
    }

    /**
     * While the shutter deadline is ahead, every hit is zeroed whatever its source. A living
     * attacker is pushed 1.2 away with a lift of 0.25, and the owner gains 20 Fever and 5 seconds
     * of Resistance. Returning true makes onTakenDamage stop and return false.
     */
    protected boolean blockWithShutters(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> damage) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getLong(TAG_SHUTTER_UNTIL) <= entity.level().getGameTime())
            return false;
        damage.set(0.0F);
        if (source.getEntity() instanceof LivingEntity attacker) {
            Vec3 push = attacker.position().subtract(entity.position()).normalize().scale(1.2D);
            attacker.push(push.x, 0.25D, push.z);
        }
        addFever(instance, 20);
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 0, false, true));
        return true;
    }

    /**
     * On expiry it restores the saved shutter blocks and drops both tags. A zero deadline means no
     * guard was started.
     */
    protected void tickShutterGuard(ManasSkillInstance instance, LivingEntity entity, long now) {
        CompoundTag tag = instance.getOrCreateTag();
        long until = tag.getLong(TAG_SHUTTER_UNTIL);
        if (until <= 0L)
            return;
        if (until > now)
            return;
        if (entity.level() instanceof ServerLevel level) {
            cleanupSavedBlockList(level, tag.getList(TAG_SHUTTER_BLOCKS, ListTag.TAG_COMPOUND));
        }
        tag.remove(TAG_SHUTTER_UNTIL);
        tag.remove(TAG_SHUTTER_BLOCKS);
        instance.markDirty();
    }

    protected void spawnShutterWall(ManasSkillInstance instance, LivingEntity entity, boolean ex, int durationTicks) {
        if (!(entity.level() instanceof ServerLevel level))
            return;
        // Any shutter wall still recorded is restored first, so casting again leaves no older wall
        // behind.
        cleanupSavedBlockList(level, instance.getOrCreateTag().getList(TAG_SHUTTER_BLOCKS, ListTag.TAG_COMPOUND));
        Vec3 look = entity.getLookAngle();
        // side is the horizontal perpendicular to the look direction. Looking straight up or down
        // makes it zero, so +x is used instead. For a look along +z, side is (-1,0,0), and the
        // doors go one block to either side of the point two blocks ahead.
        Vec3 side = new Vec3(-look.z, 0.0D, look.x).normalize();
        if (side.lengthSqr() < 0.01D)
            side = new Vec3(1.0D, 0.0D, 0.0D);
        BlockPos center = BlockPos.containing(entity.position().add(look.normalize().scale(2.0D)));
        ListTag placed = new ListTag();
        Direction facing = entity.getDirection();
        // Passing -1 and false marks these as non-domain doors, which domain door touches and
        // discardDomainDoorStands ignore. The protection check gets a null caster id.
        placeTemporaryDoor(level, center.offset((int) Math.round(side.x), 0, (int) Math.round(side.z)), facing, placed, durationTicks, -1, false, null);
        placeTemporaryDoor(level, center.offset((int) Math.round(-side.x), 0, (int) Math.round(-side.z)), facing, placed, durationTicks, -1, false, null);
        instance.getOrCreateTag().put(TAG_SHUTTER_BLOCKS, placed);
    }

    /**
     * Hits every living non-ally in a 5×4×5 box centred 2.5 blocks ahead. Each takes 4 magic
     * damage (8 in EX), a push away from the caster and 2 seconds of Slowness.
     */
    protected void slamShutterEnemies(LivingEntity entity, boolean ex) {
        Vec3 look = entity.getLookAngle().normalize();
        if (look.lengthSqr() < 0.01D)
            look = new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 center = entity.position().add(look.scale(2.5D));
        AABB box = new AABB(center.x - 2.5D, center.y - 1.5D, center.z - 2.5D, center.x + 2.5D, center.y + 2.5D, center.z + 2.5D);
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, box,
                other -> other.isAlive() && other != entity && !other.isAlliedTo(entity))) {
            float damage = ex ? 8.0F : 4.0F;
            target.hurt(target.damageSources().magic(), damage);
            Vec3 push = target.position().subtract(entity.position()).normalize().scale(ex ? 1.00D : 0.60D);
            target.push(push.x, 0.25D, push.z);
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, ex ? 1 : 0, false, true));
        }
    }

    /**
     * Doors stand two blocks to either side of the target's block, across the caster's look, for
     * 35 ticks (45 in EX).
     */
    protected void spawnPrivateTrainDoors(LivingEntity caster, LivingEntity target, boolean ex) {
        if (!(caster.level() instanceof ServerLevel level))
            return;
        Vec3 look = caster.getLookAngle();
        Vec3 side = new Vec3(-look.z, 0.0D, look.x).normalize();
        if (side.lengthSqr() < 0.01D)
            side = new Vec3(1.0D, 0.0D, 0.0D);
        BlockPos center = target.blockPosition();
        int duration = ex ? 45 : 35;
        ListTag placed = new ListTag();
        Direction facing = caster.getDirection();
        placeTemporaryDoor(level, center.offset((int) Math.round(side.x * 2.0D), 0, (int) Math.round(side.z * 2.0D)), facing, placed, duration, -1, false, null);
        placeTemporaryDoor(level, center.offset((int) Math.round(-side.x * 2.0D), 0, (int) Math.round(-side.z * 2.0D)), facing, placed, duration, -1, false, null);
        // The previous train door list in the caster's persistent data is restored and replaced by
        // the new one, so only the latest pair is tracked there.
        cleanupSavedBlockList(level, caster.getPersistentData().getList(TAG_TEMP_DOOR_BLOCKS, ListTag.TAG_COMPOUND));
        caster.getPersistentData().put(TAG_TEMP_DOOR_BLOCKS, placed);
    }

    /**
     * Uses the same layout as the opening doors, but one block from the target and for 20 or 25
     * ticks.
     */
    protected void spawnClosingTrainDoors(LivingEntity caster, LivingEntity target, boolean ex) {
        if (!(caster.level() instanceof ServerLevel level))
            return;
        Vec3 look = caster.getLookAngle();
        Vec3 side = new Vec3(-look.z, 0.0D, look.x).normalize();
        if (side.lengthSqr() < 0.01D)
            side = new Vec3(1.0D, 0.0D, 0.0D);
        BlockPos center = target.blockPosition();
        int duration = ex ? 25 : 20;
        ListTag placed = new ListTag();
        Direction facing = caster.getDirection();
        placeTemporaryDoor(level, center.offset((int) Math.round(side.x), 0, (int) Math.round(side.z)), facing, placed, duration, -1, false, null);
        placeTemporaryDoor(level, center.offset((int) Math.round(-side.x), 0, (int) Math.round(-side.z)), facing, placed, duration, -1, false, null);
        cleanupSavedBlockList(level, caster.getPersistentData().getList(TAG_TEMP_DOOR_BLOCKS, ListTag.TAG_COMPOUND));
        caster.getPersistentData().put(TAG_TEMP_DOOR_BLOCKS, placed);
    }

    /**
     * Spawns an invisible, invulnerable, gravity-free armor stand holding a dark oak door item,
     * one block below the centre and offset along side. Its removal tick lets
     * cleanupTemporaryVisuals discard it, and no blocks are changed.
     */
    protected void spawnDoorVisual(LivingEntity owner, BlockPos center, Vec3 side, double offset, int durationTicks) {
        if (!(owner.level() instanceof ServerLevel level))
            return;
        ArmorStand stand = new ArmorStand(level, center.getX() + 0.5D + side.x * offset, center.getY() - 1.0D,
                center.getZ() + 0.5D + side.z * offset);
        stand.setInvisible(true);
        stand.setNoGravity(true);
        stand.setInvulnerable(true);
        stand.setSilent(true);
        // Yaw is the angle of side on the x–z plane in degrees, minus 90. Side (1,0,0) gives 0 −
        // 90 = −90.
        stand.setYRot((float) (Math.toDegrees(Math.atan2(side.z, side.x)) - 90.0D));
        stand.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DARK_OAK_DOOR));
        stand.getPersistentData().putBoolean("JeremisRestlessDoorVisual", true);
        stand.getPersistentData().putLong("JeremisRestlessRemoveAt", level.getGameTime() + durationTicks);
        if (level.addFreshEntity(stand)) {
            trackTemporaryDoorVisual(level, stand);
        }
    }

    /**
     * Creates the level's UUID set on first use.
     */
    private static Set<UUID> temporaryDoorVisuals(ServerLevel level) {
        return TEMPORARY_DOOR_VISUALS.computeIfAbsent(level, ignored -> new HashSet<>());
    }

    private static void trackTemporaryDoorVisual(ServerLevel level, ArmorStand stand) {
        if (level == null || stand == null) {
            return;
        }
        temporaryDoorVisuals(level).add(stand.getUUID());
    }

    /**
     * Re-registers marked stands as entities load, so stands saved to disk still get timed
     * removal. Unmarked entities are ignored.
     */
    public static void trackLoadedTemporaryVisual(Entity entity) {
        if (entity instanceof ArmorStand stand
                && stand.level() instanceof ServerLevel level
                && stand.getPersistentData().getBoolean("JeremisRestlessDoorVisual")) {
            trackTemporaryDoorVisual(level, stand);
        }
    }

    public static void cleanupTemporaryVisuals(ServerLevel level) {
        if (level == null) {
            return;
        }
        // Storing now and getting the same value back means this tick already had a sweep, so each
        // level is swept at most once per game tick.
        long now = level.getGameTime();
        Long previous = LAST_VISUAL_CLEANUP.put(level, now);
        if (previous != null && previous == now) {
            return;
        }

        // Expired stands restore their door blocks before being discarded. UUIDs whose entity is
        // gone or not loaded are dropped from the set, and trackLoadedTemporaryVisual adds them
        // back on load.
        Iterator<UUID> iterator = temporaryDoorVisuals(level).iterator();
        while (iterator.hasNext()) {
            Entity entity = level.getEntity(iterator.next());
            if (entity instanceof ArmorStand stand && !stand.isRemoved()) {
                if (stand.getPersistentData().getLong("JeremisRestlessRemoveAt") > now) {
                    continue;
                }
                restoreDoorFromStand(level, stand);
                stand.discard();
                iterator.remove();
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * Places 12 gates evenly around the origin at radius − 3, never closer than 4. Each gate is
     * two door visuals 0.45 blocks apart along the ring's tangent. For radius 25 the gates sit 22
     * blocks out, 30 degrees apart.
     */
    protected void spawnDomainGateRing(LivingEntity entity, int radius, int durationTicks) {
        if (!(entity.level() instanceof ServerLevel))
            return;
        BlockPos origin = entity.blockPosition();
        int gates = 12;
        for (int i = 0; i < gates; i++) {
            double angle = Math.PI * 2.0D * i / gates;
            double x = origin.getX() + 0.5D + Math.cos(angle) * Math.max(4.0D, radius - 3.0D);
            double z = origin.getZ() + 0.5D + Math.sin(angle) * Math.max(4.0D, radius - 3.0D);
            Vec3 side = new Vec3(Math.cos(angle + Math.PI / 2.0D), 0.0D, Math.sin(angle + Math.PI / 2.0D));
            BlockPos gate = BlockPos.containing(x, origin.getY(), z);
            spawnDoorVisual(entity, gate, side, -0.45D, durationTicks);
            spawnDoorVisual(entity, gate, side, 0.45D, durationTicks);
        }
    }

    /**
     * The three numbers are fade-in, stay and fade-out in ticks.
     */
    protected void showDomainStartTitle(LivingEntity entity, boolean ex) {
        sendTitleToDomain(entity, ex ? "§6§lIDLE DEATH GAMBLE EX" : "§6§lIDLE DEATH GAMBLE",
                "§fPrivate Pure Love Train opens.", 5, 28, 8);
    }

    protected void showJackpotTitle(LivingEntity entity) {
        sendTitleToDomain(entity, "§6§lJACKPOT!", "§eDeath has to wait its turn.", 5, 45, 12);
    }

    /**
     * The timing packet goes out before the texts so the new title uses these timings.
     */
    protected void sendTitleToDomain(LivingEntity entity, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (entity.level() instanceof ServerLevel level) {
            for (ServerPlayer player : domainPlayers(entity, level)) {
                player.connection.send(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
                player.connection.send(new ClientboundSetTitleTextPacket(Component.literal(title)));
                player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(subtitle)));
            }
        }
    }

    /**
     * While the domain is active, returns every living player in a box around the saved center.
     * The box reaches radius (at least 8) plus 2 sideways, and from 3 below to radius + 8 above.
     * Otherwise it returns only the entity itself when it is a player, or an empty list.
     */
    protected List<ServerPlayer> domainPlayers(LivingEntity entity, ServerLevel level) {
        // Looks up the instance that matches this skill's layout and reads the domain deadline and
        // center from its tag.
        Optional<ManasSkillInstance> self = ultimate()
                ? SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get())
                : SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.RESTLESS_GAMBLER.get());
        CompoundTag tag = self.map(ManasSkillInstance::getOrCreateTag).orElse(null);
        if (tag != null && tag.getLong(TAG_DOMAIN_UNTIL) > level.getGameTime()) {
            double radius = Math.max(8.0D, tag.getDouble(TAG_DOMAIN_RADIUS));
            double cx = tag.contains(TAG_DOMAIN_CENTER_X) ? tag.getDouble(TAG_DOMAIN_CENTER_X) : entity.getX();
            double cy = tag.contains(TAG_DOMAIN_CENTER_Y) ? tag.getDouble(TAG_DOMAIN_CENTER_Y) : entity.getY();
            double cz = tag.contains(TAG_DOMAIN_CENTER_Z) ? tag.getDouble(TAG_DOMAIN_CENTER_Z) : entity.getZ();
            AABB area = new AABB(cx - radius - 2.0D, cy - 3.0D, cz - radius - 2.0D,
                    cx + radius + 2.0D, cy + radius + 8.0D, cz + radius + 2.0D);
            return level.getEntitiesOfClass(ServerPlayer.class, area, LivingEntity::isAlive);
        }
        List<ServerPlayer> one = new ArrayList<>();
        if (entity instanceof ServerPlayer sp) {
            one.add(sp);
        }
        return one;
    }

    /**
     * Clears any previous domain, then records and replaces blocks. A solid floor disk goes one
     * block below, and above it a hemisphere whose outer one-block layer is barrier, whose next
     * two layers are inner wall, and whose inside is set to air.
     */
    protected void buildGamblingDomain(ManasSkillInstance instance, LivingEntity entity, int radius) {
        if (!(entity.level() instanceof ServerLevel level))
            return;
        cleanupDomainBlocks(instance, entity);
        BlockPos origin = entity.blockPosition();
        ListTag placed = new ListTag();
        int r2 = radius * radius;
        int blackInner = Math.max(0, radius - 1);
        int blackInner2 = blackInner * blackInner;
        int whiteInner = Math.max(0, radius - 3);
        int whiteInner2 = whiteInner * whiteInner;

        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int flat = x * x + z * z;
                if (flat > r2) continue;
                saveAndSetBlock(level, origin.offset(x, -1, z), ModBlocks.IDLE_DEATH_GAMBLE_INNER.get().defaultBlockState(), placed, entity.getUUID());
            }
        }
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int flat = x * x + z * z;
                if (flat > r2) continue;
                for (int y = 0; y <= radius; y++) {
                    int dist = flat + y * y;
                    if (dist > r2) continue;
                    BlockState state;
                    // For radius 10, a distance² of 84 at (8,2,4) is ≥ 81, so barrier. At (6,3,3)
                    // it is 54, which is ≥ 49, so inner wall. At (3,3,3) it is 27, so air.
                    if (dist >= blackInner2) state = ModBlocks.DOMAIN_BARRIER_OUTER.get().defaultBlockState();
                    else if (dist >= whiteInner2) state = ModBlocks.IDLE_DEATH_GAMBLE_INNER.get().defaultBlockState();
                    else state = Blocks.AIR.defaultBlockState();
                    saveAndSetBlock(level, origin.offset(x, y, z), state, placed, entity.getUUID());
                }
            }
        }
        // This list covers floor and dome, and cleanupDomainBlocks restores it.
        instance.getOrCreateTag().put(TAG_DOMAIN_BLOCKS, placed);
    }

    protected void spawnDomainRollDoors(ManasSkillInstance instance, LivingEntity entity, int radius) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        BlockPos origin = entity.blockPosition();
        ListTag placed = new ListTag();
        // The seed comes from the caster's UUID and the game time, so the layout changes each time
        // a domain opens.
        Random random = new Random(entity.getUUID().getMostSignificantBits() ^ level.getGameTime());
        int spawned = 0;
        for (int tries = 0; tries < 80 && spawned < 5; tries++) {
            // Offsets come from [4 − radius, radius − 5], so for radius 25, nextInt(42) − 21 gives
            // −21 to 20. Only points within radius − 5 of the center are kept, with at most 80
            // tries for 5 doors.
            int x = random.nextInt(Math.max(3, radius * 2 - 8)) - radius + 4;
            int z = random.nextInt(Math.max(3, radius * 2 - 8)) - radius + 4;
            if (x * x + z * z > (radius - 5) * (radius - 5)) {
                continue;
            }
            BlockPos pos = origin.offset(x, 0, z);
            Direction facing = Direction.from2DDataValue(random.nextInt(4));
            // The door index is the count so far. Each door lasts 1240 ticks (62 seconds) and
            // carries the caster id for the touch and cleanup checks.
            placeTemporaryDoor(level, pos, facing, placed, 20 * 62, spawned, true, entity.getUUID());
            spawned++;
        }
        instance.getOrCreateTag().put(TAG_DOMAIN_DOORS, placed);
        // The total is stored as at least 1 even when no door fits. With five placed,
        // consumeDomainDoor forces a jackpot on the fifth door used.
        instance.getOrCreateTag().putInt(TAG_DOMAIN_DOORS_TOTAL, Math.max(1, spawned));
        instance.markDirty();
    }

    /**
     * Refuses in the theatre dimension, in unloaded chunks, and where NebulaProtectionManager
     * denies the caster. Otherwise it records position, block id, full state and block entity
     * data, then places the new state.
     */
    protected boolean saveAndSetBlock(ServerLevel level, BlockPos pos, BlockState newState, ListTag list, UUID casterId) {
        if (TheatreDungeonManager.isTheatreDimension(level)) return false;
        if (!level.isLoaded(pos) || !NebulaProtectionManager.canAbilityModify(level, pos, casterId))
            return false;
        BlockState old = level.getBlockState(pos);
        CompoundTag entry = new CompoundTag();
        entry.putLong("pos", pos.asLong());
        entry.putString("block", BuiltInRegistries.BLOCK.getKey(old.getBlock()).toString());
        entry.put("state", NbtUtils.writeBlockState(old));
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null) {
            entry.put("blockEntity", blockEntity.saveWithFullMetadata(level.registryAccess()));
            // Block entity contents are cleared after saving so replacing the block does not drop
            // them. cleanupSavedBlockList loads the saved data back.
            Clearable.tryClear(blockEntity);
        }
        list.add(entry);
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(pos, newState, 3);
        return true;
    }

    /**
     * Door stands are discarded before the block lists are restored. The keys are removed even
     * when the level is not a server level.
     */
    protected void cleanupDomainBlocks(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (entity.level() instanceof ServerLevel level) {
            discardDomainDoorStands(level, entity.getUUID());
            cleanupSavedBlockList(level, tag.getList(TAG_DOMAIN_DOORS, ListTag.TAG_COMPOUND));
            cleanupSavedBlockList(level, tag.getList(TAG_DOMAIN_BLOCKS, ListTag.TAG_COMPOUND));
        }
        tag.remove(TAG_DOMAIN_DOORS);
        tag.remove(TAG_DOMAIN_BLOCKS);
    }

    /**
     * Entries are restored from last to first, so when a position was recorded more than once, the
     * earliest saved state is written last and wins. Positions in unloaded chunks are skipped.
     */
    protected static void cleanupSavedBlockList(ServerLevel level, ListTag entries) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            CompoundTag entry = entries.getCompound(i);
            BlockPos pos = BlockPos.of(entry.getLong("pos"));
            String id = entry.getString("block");
            if (level.isLoaded(pos)) {
                BlockState state = Blocks.AIR.defaultBlockState();
                try {
                    // The full saved state is preferred. Without it the block id's default state
                    // is used, and any parse failure leaves air.
                    state = entry.contains("state", ListTag.TAG_COMPOUND)
                            ? NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), entry.getCompound("state"))
                            : BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(id)).orElse(Blocks.AIR).defaultBlockState();
                } catch (Exception ignored) {
                }
                level.setBlock(pos, state, 3);
                if (entry.contains("blockEntity", ListTag.TAG_COMPOUND)) {
                    BlockEntity blockEntity = level.getBlockEntity(pos);
                    if (blockEntity != null) {
                        // Block entity data is loaded only if the restored block has a block
                        // entity.
                        blockEntity.loadWithComponents(entry.getCompound("blockEntity"), level.registryAccess());
                        blockEntity.setChanged();
                    }
                }
            }
        }
    }

    /**
     * Restores blocks before dropping keys, because cleanupDomainBlocks reads the block lists from
     * the tag. Fever, TAG_JACKPOTS and the survival flags are left alone.
     */
    protected void closeDomain(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        cleanupDomainBlocks(instance, entity);
        tag.remove(TAG_DOMAIN_UNTIL);
        tag.remove(TAG_NEXT_ROLL);
        tag.remove(TAG_DOMAIN_BONUS);
        tag.remove("RestlessGamblerDomainEX");
        tag.remove(TAG_FATAL_THIS_DOMAIN);
        tag.remove(TAG_DOMAIN_RADIUS);
        tag.remove(TAG_DOMAIN_CENTER_X);
        tag.remove(TAG_DOMAIN_CENTER_Y);
        tag.remove(TAG_DOMAIN_CENTER_Z);
        tag.remove(TAG_ROLL_QUEUE);
        tag.remove(TAG_ROLL_LOCK_UNTIL);
        tag.remove(TAG_ROLL_FORCE_JACKPOT_QUEUE);
        tag.remove(TAG_DOMAIN_DOORS_USED);
        tag.remove(TAG_DOMAIN_DOORS_TOTAL);
        tag.remove(TAG_DOMAIN_DOORS);
        instance.markDirty();
    }

    /**
     * Pulls every living entity in the area back inside, caster and allies included, once it
     * strays past max(4, radius − 1.5) from the center. Height counts only above the center. The
     * entity is set one block inside that limit along its horizontal direction, keeping its height
     * if above the center. For radius 25 the limit is 23.5, so an entity 30 blocks east lands 22.5
     * east.
     */
    protected void keepDomainPressure(ManasSkillInstance instance, LivingEntity entity, double radius, boolean ex) {
        CompoundTag tag = instance.getOrCreateTag();
        double cx = tag.contains(TAG_DOMAIN_CENTER_X) ? tag.getDouble(TAG_DOMAIN_CENTER_X) : entity.getX();
        double cy = tag.contains(TAG_DOMAIN_CENTER_Y) ? tag.getDouble(TAG_DOMAIN_CENTER_Y) : entity.getY();
        double cz = tag.contains(TAG_DOMAIN_CENTER_Z) ? tag.getDouble(TAG_DOMAIN_CENTER_Z) : entity.getZ();
        AABB area = new AABB(cx - radius - 4.0D, cy - 4.0D, cz - radius - 4.0D,
                cx + radius + 4.0D, cy + radius + 4.0D, cz + radius + 4.0D);
        double max = Math.max(4.0D, radius - 1.5D);
        double maxSq = max * max;
        for (LivingEntity living : entity.level().getEntitiesOfClass(LivingEntity.class, area, LivingEntity::isAlive)) {
            double dx = living.getX() - cx;
            double dz = living.getZ() - cz;
            double dy = Math.max(0.0D, living.getY() - cy);
            double distSq = dx * dx + dz * dz + dy * dy;
            if (distSq > maxSq) {
                double len = Math.max(0.001D, Math.sqrt(dx * dx + dz * dz));
                double nx = cx + dx / len * (max - 1.0D);
                double nz = cz + dz / len * (max - 1.0D);
                living.teleportTo(nx, Math.max(cy, living.getY()), nz);
                living.hurtMarked = true;
            }
            // Non-allies are slowed for 20 ticks (Slowness II in EX). In EX they also take 1 magic
            // damage whenever the caster's tick count is a multiple of 100, about every 5 seconds.
            if (living != entity && !living.isAlliedTo(entity)) {
                living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, ex ? 1 : 0, false, true));
                if (ex && entity.tickCount % 100 == 0) {
                    living.hurt(living.damageSources().magic(), 1.0F);
                }
            }
        }
    }

    /**
     * Applies 1 second of Slowness to non-allies within radius of the caster's own box, not the
     * saved center.
     */
    protected void pressureEnemies(LivingEntity entity, double radius) {
        AABB area = entity.getBoundingBox().inflate(radius);
        for (LivingEntity living : entity.level().getEntitiesOfClass(LivingEntity.class, area,
                other -> other.isAlive() && other != entity && !other.isAlliedTo(entity))) {
            living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 0, false, true));
        }
    }

    /**
     * Only players hear it, and only while HAKARI_SONG is on. SECRET_HAKARI swaps which of the two
     * sounds plays.
     */
    protected void playJackpotSong(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            if (!player.level().getGameRules().getBoolean(ModGameRules.HAKARI_SONG)) return;
            SoundEvent sound = player.level().getGameRules().getBoolean(ModGameRules.SECRET_HAKARI) ? ModSounds.TSSOT_SONG.get() : ModSounds.HAKARI_SONG.get();
            player.playNotifySound(sound, SoundSource.MUSIC, 1.0F, 1.0F);
        }
    }

    protected void startSlotTitle(ManasSkillInstance instance, LivingEntity entity, String result, boolean jackpot) {
        startSlotTitle(instance, entity, result, jackpot, false);
    }

    protected void startSlotTitle(ManasSkillInstance instance, LivingEntity entity, String result, boolean jackpot, boolean triggerJackpotAfterAnimation) {
        long now = entity.level().getGameTime();
        CompoundTag tag = instance.getOrCreateTag();
        tag.putLong(TAG_SLOT_ANIM_START, now);
        tag.putLong(TAG_SLOT_ANIM_UNTIL, now + 60L);
        // The result is cut to three characters, or set to ??? when null or shorter, because
        // tickSlotAnimation reads exactly three.
        tag.putString(TAG_SLOT_ANIM_RESULT, result != null && result.length() >= 3 ? result.substring(0, 3) : "???");
        tag.putBoolean(TAG_SLOT_ANIM_WIN, jackpot);
        tag.putBoolean(TAG_SLOT_PENDING_JACKPOT, triggerJackpotAfterAnimation);
        instance.markDirty();
    }

    /**
     * On the end tick it clears the animation keys and, if a jackpot is pending, triggers it with
     * the domain's EX flag, which is still in the tag at that point.
     */
    protected void tickSlotAnimation(ManasSkillInstance instance, LivingEntity entity, long now) {
        CompoundTag tag = instance.getOrCreateTag();
        long until = tag.getLong(TAG_SLOT_ANIM_UNTIL);
        if (until <= 0L) return;
        if (until <= now) {
            boolean pendingJackpot = tag.getBoolean(TAG_SLOT_PENDING_JACKPOT);
            tag.remove(TAG_SLOT_ANIM_START);
            tag.remove(TAG_SLOT_ANIM_UNTIL);
            tag.remove(TAG_SLOT_ANIM_RESULT);
            tag.remove(TAG_SLOT_ANIM_WIN);
            tag.remove(TAG_SLOT_PENDING_JACKPOT);
            instance.markDirty();
            if (pendingJackpot) {
                triggerJackpot(instance, entity, tag.getBoolean("RestlessGamblerDomainEX") || ultimate());
            }
            return;
        }
        long start = tag.getLong(TAG_SLOT_ANIM_START);
        int age = (int) (now - start);
        String result = tag.getString(TAG_SLOT_ANIM_RESULT);
        boolean win = tag.getBoolean(TAG_SLOT_ANIM_WIN);
        // The reels stop at 18, 36 and 54 ticks. Before that each shows the symbol at age × 2
        // (plus 2 or 4) modulo 7. At age 5 the indexes are 3, 5 and 0, which gives 7, ♠ and ✦.
        char[] symbols = {'✦', '◆', '☘', '7', '★', '♠', '♥'};
        char a = age >= 18 ? result.charAt(0) : symbols[Math.floorMod(age * 2, symbols.length)];
        char b = age >= 36 ? result.charAt(1) : symbols[Math.floorMod(age * 2 + 2, symbols.length)];
        char c = age >= 54 ? result.charAt(2) : symbols[Math.floorMod(age * 2 + 4, symbols.length)];
        String title = "§6[ §e" + a + " §6| §e" + b + " §6| §e" + c + " §6]";
        int roll = tag.getInt(TAG_LAST_ROLL_NUMBER);
        int target = tag.getInt(TAG_LAST_ROLL_TARGET);
        String resultName = tag.getString(TAG_LAST_ROLL_RESULT);
        // The subtitle shows the last roll and target until the third reel stops on a win, then
        // switches to the jackpot text.
        String subtitle = win && age >= 54 ? "§6§lJACKPOT!" : "§fRoll " + roll + " / target ≤ " + target + " : " + (resultName.isBlank() ? "Rolling" : resultName);
        if (entity.level() instanceof ServerLevel level) {
            for (ServerPlayer player : domainPlayers(entity, level)) {
                // Uses short timings with no fade-in and is resent every tick, so each frame
                // replaces the one before.
                player.connection.send(new ClientboundSetTitlesAnimationPacket(0, 12, 4));
                player.connection.send(new ClientboundSetTitleTextPacket(Component.literal(title)));
                player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(subtitle)));
            }
        }
    }

    /**
     * Status titles are held back during a slot animation and sent only every 10 ticks. Seconds
     * are floored, so 59 ticks left shows 2s.
     */
    protected void showDomainRollStatus(ManasSkillInstance instance, LivingEntity entity, long now) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getLong(TAG_SLOT_ANIM_UNTIL) > now) return;
        if (entity.tickCount % 10 != 0) return;
        long next = Math.max(0L, tag.getLong(TAG_NEXT_ROLL) - now);
        int queued = tag.getInt(TAG_ROLL_QUEUE);
        // Bright reels and the queue size show while rolls are waiting. Otherwise grey reels show
        // a countdown to the next automatic roll.
        String title = queued > 0 ? "§6[ §e? §6| §e? §6| §e? §6]" : "§8[ §7? §8| §7? §8| §7? §8]";
        String subtitle = queued > 0 ? "§eRoll queued: " + queued : "§fNext automatic roll in " + Math.max(0L, next / 20L) + "s";
        sendTitleToDomain(entity, title, subtitle, 0, 12, 2);
    }

    protected void showRollResult(LivingEntity entity, int roll, String result) {
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal("Rolled " + roll + ": " + result).withStyle(ChatFormatting.GOLD), true);
        }
    }

    /**
     * Draws three symbols from six, and ♥ is not among them. When all three match, the third is
     * redrawn from indexes 1–5.
     */
    protected String randomSlotMiss(LivingEntity entity) {
        char[] symbols = {'✦', '◆', '☘', '7', '★', '♠'};
        char a = symbols[entity.getRandom().nextInt(symbols.length)];
        char b = symbols[entity.getRandom().nextInt(symbols.length)];
        char c = symbols[entity.getRandom().nextInt(symbols.length)];
        if (a == b && b == c) {
            c = symbols[(entity.getRandom().nextInt(symbols.length - 1) + 1) % symbols.length];
        }
        return "" + a + b + c;
    }

    /**
     * Does nothing outside an active domain. Each call adds one roll, and a forced call also adds
     * one forced jackpot. Both counts stop at 20.
     */
    protected void queueDomainRoll(ManasSkillInstance instance, LivingEntity entity, boolean forceJackpot) {
        if (!isDomainActive(instance, entity)) return;
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_ROLL_QUEUE, Math.min(20, tag.getInt(TAG_ROLL_QUEUE) + 1));
        if (forceJackpot) {
            tag.putInt(TAG_ROLL_FORCE_JACKPOT_QUEUE, Math.min(20, tag.getInt(TAG_ROLL_FORCE_JACKPOT_QUEUE) + 1));
        }
        instance.markDirty();
    }

    /**
     * Finds the caster's domain door stands within max(8, radius + 2) of the caster. Each stand
     * that any other living entity touches within 0.65 blocks is consumed, whoever that entity is.
     */
    protected void triggerTouchedDomainDoors(ManasSkillInstance instance, LivingEntity caster) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        UUID casterId = caster.getUUID();
        for (ArmorStand stand : level.getEntitiesOfClass(ArmorStand.class,
                caster.getBoundingBox().inflate(Math.max(8.0D, instance.getOrCreateTag().getDouble(TAG_DOMAIN_RADIUS) + 2.0D)),
                s -> s.getPersistentData().getBoolean("JeremisRestlessDomainDoor")
                        && s.getPersistentData().hasUUID("JeremisRestlessCaster")
                        && s.getPersistentData().getUUID("JeremisRestlessCaster").equals(casterId))) {
            AABB touch = stand.getBoundingBox().inflate(0.65D);
            boolean touched = !level.getEntitiesOfClass(LivingEntity.class, touch, living -> living.isAlive() && living != stand).isEmpty();
            if (!touched) continue;
            consumeDomainDoor(level, caster, instance, stand);
        }
    }

    /**
     * Works only while the domain is active. It restores the door blocks, removes the stand and
     * queues a roll, which is a forced jackpot once doors used reach the total, such as the fifth
     * of five.
     */
    protected static void consumeDomainDoor(ServerLevel level, LivingEntity caster, ManasSkillInstance instance, ArmorStand stand) {
        RestlessGamblerSkill skill = instance.getSkill() instanceof RestlessGamblerSkill g ? g : null;
        if (skill == null || !skill.isDomainActive(instance, caster)) return;
        restoreDoorFromStand(level, stand);
        stand.discard();
        CompoundTag tag = instance.getOrCreateTag();
        int used = tag.getInt(TAG_DOMAIN_DOORS_USED) + 1;
        int total = Math.max(1, tag.getInt(TAG_DOMAIN_DOORS_TOTAL));
        tag.putInt(TAG_DOMAIN_DOORS_USED, used);
        skill.queueDomainRoll(instance, caster, used >= total);
        instance.markDirty();
    }

    /**
     * Handles a player interacting with a domain door stand. The caster comes from the stand, or
     * is the player when none is saved, and must be loaded and have an active gambler domain.
     * Returns true only when a door was consumed.
     */
    public static boolean handleDomainDoorInteract(ServerPlayer player, Entity target) {
        if (!(target instanceof ArmorStand stand)) return false;
        CompoundTag data = stand.getPersistentData();
        if (!data.getBoolean("JeremisRestlessDomainDoor")) return false;
        if (!(player.level() instanceof ServerLevel level)) return false;
        UUID casterId = data.hasUUID("JeremisRestlessCaster") ? data.getUUID("JeremisRestlessCaster") : player.getUUID();
        if (!(level.getEntity(casterId) instanceof LivingEntity caster)) return false;
        // Checks the ultimate skill first, then the base skill.
        Optional<ManasSkillInstance> skill = SkillAPI.getSkillsFrom(caster).getSkill(ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get());
        if (skill.isEmpty()) {
            skill = SkillAPI.getSkillsFrom(caster).getSkill(ModSkills.RESTLESS_GAMBLER.get());
        }
        if (skill.isEmpty()) return false;
        ManasSkillInstance instance = skill.get();
        RestlessGamblerSkill restless = instance.getSkill() instanceof RestlessGamblerSkill g ? g : null;
        if (restless == null || !restless.isDomainActive(instance, caster)) return false;
        consumeDomainDoor(level, caster, instance, stand);
        return true;
    }

    /**
     * Places the door only into two loaded air cells that the protection check allows. Otherwise
     * it returns without placing anything or spawning a stand.
     */
    protected void placeTemporaryDoor(ServerLevel level, BlockPos lower, Direction facing, ListTag saved, int durationTicks, int domainDoorId, boolean domainDoor, UUID casterId) {
        BlockPos upper = lower.above();
        if (!level.isLoaded(lower) || !level.isLoaded(upper)) return;
        if (!level.getBlockState(lower).isAir() || !level.getBlockState(upper).isAir()) return;
        if (!NebulaProtectionManager.canAbilityModify(level, lower, casterId) || !NebulaProtectionManager.canAbilityModify(level, upper, casterId)) return;
        // Both halves share the facing, and the lower half goes into the saved list first.
        BlockState lowerState = Blocks.DARK_OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, facing).setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER);
        BlockState upperState = Blocks.DARK_OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, facing).setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER);
        saveAndSetBlock(level, lower, lowerState, saved, casterId);
        saveAndSetBlock(level, upper, upperState, saved, casterId);
        // An invisible stand at the door marks it for timed removal. Its data records both halves
        // with air as their old blocks, which holds because placement required air.
        ArmorStand stand = new ArmorStand(level, lower.getX() + 0.5D, lower.getY(), lower.getZ() + 0.5D);
        stand.setInvisible(true);
        stand.setNoGravity(true);
        stand.setInvulnerable(true);
        stand.setSilent(true);
        stand.setYRot(facing.toYRot());
        CompoundTag data = stand.getPersistentData();
        data.putBoolean("JeremisRestlessDoorVisual", true);
        data.putLong("JeremisRestlessRemoveAt", level.getGameTime() + durationTicks);
        data.putLong("DoorLower", lower.asLong());
        data.putLong("DoorUpper", upper.asLong());
        data.putString("OldLower", "minecraft:air");
        data.putString("OldUpper", "minecraft:air");
        // Domain doors also carry an index and the caster UUID, which door touches, interaction
        // and discardDomainDoorStands filter on.
        if (domainDoor) {
            data.putBoolean("JeremisRestlessDomainDoor", true);
            data.putInt("JeremisRestlessDomainDoorId", domainDoorId);
            if (casterId != null) {
                data.putUUID("JeremisRestlessCaster", casterId);
            }
        }
        if (level.addFreshEntity(stand)) {
            trackTemporaryDoorVisual(level, stand);
        }
    }

    /**
     * Puts back the blocks named on the stand, without using any saved block list.
     */
    protected static void restoreDoorFromStand(ServerLevel level, ArmorStand stand) {
        CompoundTag data = stand.getPersistentData();
        restoreBlock(level, data.getLong("DoorLower"), data.getString("OldLower"));
        restoreBlock(level, data.getLong("DoorUpper"), data.getString("OldUpper"));
    }

    protected static void restoreBlock(ServerLevel level, long packed, String id) {
        // A missing key reads as 0 and is skipped. Unloaded positions are left as they are, and an
        // id that fails to parse becomes air.
        if (packed == 0L) return;
        BlockPos pos = BlockPos.of(packed);
        if (!level.isLoaded(pos)) return;
        BlockState state = Blocks.AIR.defaultBlockState();
        try {
            state = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(id)).orElse(Blocks.AIR).defaultBlockState();
        } catch (Exception ignored) {
        }
        level.setBlock(pos, state, 3);
    }

    /**
     * Sees only stands in the level's tracking set. Domain doors that match this caster are
     * restored and removed, stale UUIDs are dropped, and other stands are kept.
     */
    protected void discardDomainDoorStands(ServerLevel level, UUID casterId) {
        if (level == null || casterId == null) {
            return;
        }

        Iterator<UUID> iterator = temporaryDoorVisuals(level).iterator();
        while (iterator.hasNext()) {
            Entity entity = level.getEntity(iterator.next());
            if (entity instanceof ArmorStand stand && !stand.isRemoved()) {
                CompoundTag data = stand.getPersistentData();
                if (data.getBoolean("JeremisRestlessDomainDoor")
                        && data.hasUUID("JeremisRestlessCaster")
                        && data.getUUID("JeremisRestlessCaster").equals(casterId)) {
                    restoreDoorFromStand(level, stand);
                    stand.discard();
                    iterator.remove();
                }
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * Counts a win as one more streak, capped at 10, plus a mastery point.
     */
    protected void winGamble(ManasSkillInstance instance, LivingEntity entity, String message) {
        addLucky(instance, 1);
        instance.addMasteryPoint(entity);
    }

    /**
     * Scales base Fever by missing health: ×3 below 10%, ×2 below 25% and ×1.5 below 50%, rounded,
     * with a minimum of 1. Base 3 at 40% health gives 4.5, which rounds to 5, and base 4 at 5%
     * health gives 12.
     */
    protected int combatFever(LivingEntity entity, int base) {
        float hp = entity.getHealth() / Math.max(1.0F, entity.getMaxHealth());
        double multiplier = hp < 0.10F ? 3.0D : hp < 0.25F ? 2.0D : hp < 0.50F ? 1.5D : 1.0D;
        return Math.max(1, (int) Math.round(base * multiplier));
    }

    /**
     * Fever does not decay during the jackpot window or before any combat. After 1200 ticks (60
     * seconds) without combat it falls by 1 every 20 ticks, or every 40 if mastered. The streak
     * reset below is reached only after that same check, so the streak is cleared from then on.
     */
    protected void decayFever(ManasSkillInstance instance, LivingEntity entity, long now) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getLong(TAG_UNKILLABLE_UNTIL) > now)
            return;
        long lastCombat = tag.getLong(TAG_LAST_COMBAT);
        if (lastCombat <= 0L || now - lastCombat < 1_200L)
            return;
        int period = instance.isMastered(entity) ? 40 : 20;
        if (entity.tickCount % period == 0) {
            addFever(instance, -1);
        }
        if (now - lastCombat > 600L) {
            tag.putInt(TAG_LUCKY_STREAK, 0);
        }
    }

    protected void touchCombat(ManasSkillInstance instance, LivingEntity entity) {
        instance.getOrCreateTag().putLong(TAG_LAST_COMBAT, entity.level().getGameTime());
        instance.markDirty();
    }

    /**
     * Spends only when enough Fever is held. Otherwise it tells a player the shortfall, such as
     * Need 40 Fever (25/40), and returns false.
     */
    protected boolean consumeFever(ManasSkillInstance instance, int amount, LivingEntity entity) {
        int current = getFever(instance);
        if (current < amount) {
            if (entity instanceof ServerPlayer player) {
                player.displayClientMessage(
                        Component.literal("Need " + amount + " Fever (" + current + "/" + amount + ")").withStyle(ChatFormatting.RED),
                        true);
            }
            return false;
        }
        addFever(instance, -amount);
        return true;
    }

    /**
     * A null instance or tag counts as 0, and no tag is created.
     */
    public static int getFever(ManasSkillInstance instance) {
        return instance == null || instance.getTag() == null ? 0 : instance.getTag().getInt(TAG_FEVER);
    }

    protected static int getLucky(ManasSkillInstance instance) {
        return instance == null || instance.getTag() == null ? 0 : instance.getTag().getInt(TAG_LUCKY_STREAK);
    }

    /**
     * Clamps to 0–100, so addFever(-1) at 0 stays 0 and adding 50 at 80 gives 100.
     */
    protected static void setFever(ManasSkillInstance instance, int value) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_FEVER, Math.max(0, Math.min(100, value)));
        instance.markDirty();
    }

    protected static void addFever(ManasSkillInstance instance, int amount) {
        setFever(instance, getFever(instance) + amount);
    }

    /**
     * Clamps the streak to 0–10, so adding 1 at 10 stays 10.
     */
    protected static void addLucky(ManasSkillInstance instance, int amount) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_LUCKY_STREAK, Math.max(0, Math.min(10, tag.getInt(TAG_LUCKY_STREAK) + amount)));
        instance.markDirty();
    }

    protected static void clearLucky(ManasSkillInstance instance) {
        instance.getOrCreateTag().putInt(TAG_LUCKY_STREAK, 0);
        instance.markDirty();
    }

    /**
     * Active means the deadline is strictly after the current game tick. A null instance or tag
     * counts as inactive.
     */
    protected boolean isDomainActive(ManasSkillInstance instance, LivingEntity entity) {
        return instance != null && instance.getTag() != null
                && instance.getTag().getLong(TAG_DOMAIN_UNTIL) > entity.level().getGameTime();
    }

    /**
     * hpPercent is a fraction of max health, not a percent, so 0.10 on 40 max health heals 4.
     * Spiritual health is restored only when shpFlat is positive.
     */
    protected void heal(LivingEntity entity, double hpPercent, double shpFlat) {
        entity.heal((float) Math.max(0.0D, entity.getMaxHealth() * hpPercent));
        if (shpFlat > 0.0D) JeremisTensuraEvents.healSpiritualHealth(entity, shpFlat);
    }

    /**
     * Delegates to EquivalentExchangeSkill.send with the same arguments.
     */
    protected void send(LivingEntity entity, String message, ChatFormatting color, boolean actionBar) {
        EquivalentExchangeSkill.send(entity, message, color, actionBar);
    }

    /**
     * Sets the flag on each of the two skills that is held, but only when that instance's jackpot
     * window is open.
     */
    public static void recordBossKillDuringFever(LivingEntity entity) {
        SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.RESTLESS_GAMBLER.get()).ifPresent(instance -> recordBossKillDuringFever(instance, entity));
        SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get()).ifPresent(instance -> recordBossKillDuringFever(instance, entity));
    }

    private static void recordBossKillDuringFever(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getLong(TAG_UNKILLABLE_UNTIL) > entity.level().getGameTime()) {
            tag.putBoolean(TAG_BOSS_KILL_DURING_FEVER, true);
            instance.markDirty();
        }
    }

    /**
     * Static readers for progress checks, and each treats a null instance or tag as zero or false.
     */
    public static int getJackpotCount(ManasSkillInstance instance) {
        return instance == null || instance.getTag() == null ? 0 : instance.getTag().getInt(TAG_JACKPOTS);
    }

    public static boolean survivedFatalInDomain(ManasSkillInstance instance) {
        return instance != null && instance.getTag() != null
                && instance.getTag().getBoolean(TAG_FATAL_DOMAIN_SURVIVAL);
    }

    public static boolean killedBossDuringFever(ManasSkillInstance instance) {
        return instance != null && instance.getTag() != null
                && instance.getTag().getBoolean(TAG_BOSS_KILL_DURING_FEVER);
    }
}
