/*
 * Runs a persistent boss mob bound to one owning player, with stats scaled from that player's peak
 * EP when configure is called, and it only targets and only takes damage from that owner. On each
 * server tick, aiStep keeps the boss on the owner, works out a phase from the health ratio,
 * applies one-time phase transitions and fires timed abilities whose cooldowns are absolute
 * game-time ticks. While the calamity countdown or barrier build window is open, the tick clears
 * the target and returns early. hurt refuses campaign allies and other players, scales damage for
 * decrees and Stolen Hope, then drains the barrier pool before the normal damage path. Effects on
 * the player are shared through persistent-data keys and ReturnerManager helpers, and abilities
 * only run once configure or a loaded save has set an owner.
 */
package com.jz.jeremistensura.returner;

import com.jz.jeremistensura.config.ReturnerConfig;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class DemonLordEntity extends PathfinderMob {
    /**
     * Persistent-data key holding the owner UUID. hurt also reads it from attackers, so an entity
     * with this key matching the owner and the legitimate flag set counts as part of the same
     * campaign.
     */
    public static final String OWNER_TAG = "JeremisReturnerOwner";

    /**
     * Shown only to the owner through startSeenByPlayer, and its progress is refreshed every
     * server tick from the health ratio.
     */
    private final ServerBossEvent bossBar = new ServerBossEvent(
            Component.literal("Demon Lord — Tyrant of the Ashen World").withStyle(ChatFormatting.DARK_PURPLE),
            BossEvent.BossBarColor.PURPLE,
            BossEvent.BossBarOverlay.NOTCHED_20);

    private UUID owner;
    /**
     * Holds until configure replaces it. readAdditionalSaveData raises a saved value to at least
     * the configured minimum.
     */
    private double configuredEp = 3_000_000D;
    /**
     * The next* fields are absolute game-time ticks. A value of 0 means ready, so a fresh boss
     * fires each ability on its first eligible tick.
     */
    private long nextSummon;
    private long nextBlackFlame;
    private long nextSever;
    private long nextBarrier;
    private long nextDecree;
    /**
     * Nonzero while the Citadel Barrier is charging. During that window aiStep clears the target
     * and skips every later ability.
     */
    private long barrierBuildUntil;
    /**
     * Damage absorption pool drained by hurt before health. It is set, not added, when a build
     * window ends.
     */
    private double barrierRemaining;
    /**
     * Nonzero while the Final Calamity countdown runs, and 0 means no calamity is active.
     */
    private long calamityEndsAt;
    /**
     * Earliest tick a new calamity may start after an interrupted one.
     */
    private long nextCalamity;
    /**
     * Damage from the owner that got through super.hurt during the current calamity window.
     */
    private double calamityDamage;
    /**
     * One-shot flags, so each phase transition and the calamity penalty happen at most once, even
     * after reloads.
     */
    private boolean phaseTwoApplied;
    private boolean phaseThreeApplied;
    private boolean calamityFinished;
    /**
     * Counts owner hits, and every fifth one adds one resistance, up to five.
     */
    private int observedHeroAttacks;
    private int stolenHopeResistances;
    /**
     * Highest phase already announced. configure sets it to 1, so phase 1 never sends a message.
     */
    private int announcedPhase;

    public DemonLordEntity(EntityType<? extends DemonLordEntity> type, Level level) {
        super(type, level);
        // Stops the mob despawning when no player is near.
        this.setPersistenceRequired();
    }

    /**
     * Registered defaults. scaleStats later overwrites the base values after configure.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30000D)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 60000D)
                .add(Attributes.ATTACK_DAMAGE, 300D)
                .add(Attributes.ATTACK_SPEED, 1.3D)
                .add(Attributes.MOVEMENT_SPEED, 0.32D)
                .add(Attributes.ARMOR, 45D)
                .add(Attributes.ARMOR_TOUGHNESS, 20D)
                .add(Attributes.FOLLOW_RANGE, 128D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1D);
    }

    @Override
    protected void registerGoals() {
        // Lower priority numbers win. The true flag lets the melee goal keep chasing a target it
        // cannot see.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.25D, true));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.85D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 32F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    public void configure(ServerPlayer owner, double peakEp) {
        this.owner = owner.getUUID();
        // Scales peak EP by the config multiplier and clamps it into the config range. For
        // example, peak 1,000,000 with multiplier 2 gives 2,000,000 before clamping.
        this.configuredEp = Math.max(ReturnerConfig.demonLordMinimumEp(), Math.min(ReturnerConfig.demonLordMaximumEp(),
                peakEp * ReturnerConfig.demonLordEpMultiplier()));
        // Mirrors the owner into persistent data so readAdditionalSaveData can recover it if the
        // Owner tag is missing.
        this.getPersistentData().putUUID(OWNER_TAG, this.owner);
        this.getPersistentData().putBoolean("JeremisReturnerDemonLord", true);
        this.getPersistentData().putBoolean("JeremisReturnerLegitimate", true);
        this.announcedPhase = 1;
        // Must come after configuredEp is assigned, because scaleStats derives its scale from that
        // field, not from its argument.
        scaleStats(peakEp);
        this.setTarget(owner);
    }

    private void scaleStats(double peak) {
        // Scale is configuredEp / 6,250,000 clamped to 0.6–1.5. For example, 3,000,000 gives 0.48,
        // raised to 0.6, so max health is 18,000 and SHP is 36,000. 12,500,000 gives 2, capped to
        // 1.5, so max health is 45,000.
        double scale = Math.max(0.6D, Math.min(1.5D, this.configuredEp / 6_250_000D));
        setAttribute(Attributes.MAX_HEALTH, 30000D * scale);
        setAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 60000D * scale);
        // Damage uses a floor of 0.75 instead of 0.6, so at minimum scale attack is 225 rather
        // than 180.
        setAttribute(Attributes.ATTACK_DAMAGE, 300D * Math.max(0.75D, scale));
        // Resets the rest to defaults, which also undoes the phase-three attack speed boost if
        // configure runs again.
        setAttribute(Attributes.ATTACK_SPEED, 1.3D);
        setAttribute(Attributes.MOVEMENT_SPEED, 0.32D);
        setAttribute(Attributes.ARMOR, 45D);
        setAttribute(Attributes.ARMOR_TOUGHNESS, 20D);
        setAttribute(Attributes.KNOCKBACK_RESISTANCE, 1D);
        // Comes after the max-health change so the boss starts full. It runs before the energy
        // block, so a failure there still leaves full health.
        this.setHealth(this.getMaxHealth());
        // Any RuntimeException from the Tensura storage calls stops the remaining energy writes,
        // but the attribute changes above stay in place.
        try {
            EnergyHelper.setBaseMaxEP(this, configuredEp);
            EnergyHelper.setMaxMagicule(this, 8_000_000D * scale);
            EnergyHelper.setMaxAura(this, 4_000_000D * scale);
            IExistence storage = TensuraStorages.getExistenceFrom(this);
            storage.setEP(configuredEp);
            storage.setMagicule(8_000_000D * scale);
            storage.setAura(4_000_000D * scale);
            storage.setSpiritualHealth(60000D * scale);
            storage.setSpiritualForm(true);
            storage.setDemonLordSeed(true);
            storage.setTrueDemonLord(true);
            storage.markDirty();
        } catch (RuntimeException ignored) {
        }
    }

    private void setAttribute(Holder<Attribute> attribute, double value) {
        // getAttribute returns null when the entity lacks that attribute, in which case the write
        // is skipped.
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    public UUID owner() {
        return owner;
    }

    public boolean ownedBy(ServerPlayer player) {
        // False for a null player or a boss with no owner yet.
        return player != null && owner != null && owner.equals(player.getUUID());
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // All boss logic is server-only.
        if (this.level().isClientSide() || !(this.level() instanceof ServerLevel server)) {
            return;
        }
        bossBar.setProgress(Math.max(0F, this.getHealth() / this.getMaxHealth()));
        // Null when there is no owner or the owner is not online.
        ServerPlayer player = owner == null ? null : server.getServer().getPlayerList().getPlayer(owner);
        // Retargeting and the leash teleport need the owner in the same level and alive.
        if (player != null && player.level() == this.level() && player.isAlive()) {
            if (this.getTarget() == null || this.getTarget() != player) {
                this.setTarget(player);
            }
            // Leash compares squared distance (160² = 25,600). Beyond it, the boss jumps to the
            // owner's position offset by 12 on x and z.
            if (this.distanceToSqr(player) > 160D * 160D) {
                this.moveTo(player.getX() + 12, player.getY(), player.getZ() + 12);
            }
        }
        // Past this point only online presence is required, not the same-level check above.
        if (!ReturnerConfig.bossAbilitiesEnabled() || player == null) {
            return;
        }
        long now = this.level().getGameTime();
        float ratio = this.getHealth() / this.getMaxHealth();
        // Thresholds are inclusive. For example, ratio 0.5 is phase 2, exactly 0.30 is phase 3,
        // and 0.08 is phase 4.
        int currentPhase = ratio <= 0.10F ? 4 : ratio <= 0.30F ? 3 : ratio <= 0.65F ? 2 : 1;
        // Only increases are announced, so healing back never re-announces. If several phases are
        // skipped in one tick, only the newest message is sent.
        if (currentPhase > announcedPhase) {
            announcedPhase = currentPhase;
            if (currentPhase >= 2) {
                player.sendSystemMessage(Component.literal(switch (currentPhase) {
                    case 2 -> "The Demon Lord enters Dominion: Hero Suppression intensifies.";
                    case 3 -> "The Tyrant releases Stolen Hope and the citadel burns black.";
                    default -> "Calamity phase: the Ashen World itself moves to erase you.";
                }).withStyle(currentPhase >= 4 ? ChatFormatting.DARK_RED : ChatFormatting.DARK_PURPLE));
            }
        }
        // Every 40 ticks, about two seconds.
        if (this.tickCount % 40 == 0) {
            ReturnerManager.empowerBossDemons(this, player);
        }
        // Phase-two entry runs once and stays applied if health later rises above 0.65.
        if (currentPhase >= 2 && !phaseTwoApplied) {
            phaseTwoApplied = true;
            try {
                IExistence storage = TensuraStorages.getExistenceFrom(this);
                double maximum = this.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
                // Heals SHP by 20% of max, capped at max. For example, max 60,000 and current
                // 50,000 gives min(60,000, 62,000) = 60,000.
                storage.setSpiritualHealth(Math.min(maximum, storage.getSpiritualHealth() + maximum * 0.20D));
                storage.markDirty();
            } catch (RuntimeException ignored) {
            }
            ReturnerManager.spawnBossReinforcements(this, player, 0, 2);
            ReturnerManager.spawnBossArchShade(this, player);
            // 400 ticks, or 20 seconds, the same length as the resistance level II effect below.
            player.getPersistentData().putLong("JeremisReturnerMpSuppressedUntil", now + 20 * 20L);
            this.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 20 * 20, 1, false, false));
        }
        if (currentPhase >= 3 && !phaseThreeApplied) {
            phaseThreeApplied = true;
            ReturnerManager.destroyNormalBossDemons(this, player);
            // Multiplies the current values, so for example 225 damage becomes 292.5 and 1.3 speed
            // becomes 1.625.
            setAttribute(Attributes.ATTACK_DAMAGE, this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.30D);
            setAttribute(Attributes.ATTACK_SPEED, this.getAttributeValue(Attributes.ATTACK_SPEED) * 1.25D);
            try {
                IExistence storage = TensuraStorages.getExistenceFrom(this);
                // Refills magicule to the MAX_MAGICULE attribute value.
                storage.setMagicule(this.getAttributeValue(TensuraAttributes.MAX_MAGICULE));
                storage.markDirty();
            } catch (RuntimeException ignored) {
            }
            // The helper returns the literal "none" when nothing was copied, and that is checked
            // below.
            String copied = ReturnerManager.copyEligibleBossAbility(this, player);
            player.sendSystemMessage(Component.literal("End of the Hero: normal demons vanish, regeneration is suppressed, and the Tyrant mirrors "
                    + (copied.equals("none") ? "no compatible authority" : copied) + ".").withStyle(ChatFormatting.DARK_RED));
        }
        // Starts only in phase 4, once the cooldown after an interruption has passed, and never
        // after a finished calamity. 300 ticks is the 15 seconds in the message.
        if (currentPhase >= 4 && !calamityFinished && calamityEndsAt == 0L && now >= nextCalamity) {
            calamityEndsAt = now + 300L;
            calamityDamage = 0D;
            this.setTarget(null);
            player.sendSystemMessage(Component.literal("FINAL CALAMITY — deal 10% of the Demon Lord's maximum HP within 15 seconds!")
                    .withStyle(ChatFormatting.DARK_RED));
        }
        if (calamityEndsAt > 0L) {
            // Success is checked before expiry, so reaching the threshold on the last tick still
            // interrupts. For example, 18,000 max health needs 1,800 damage.
            if (calamityDamage >= this.getMaxHealth() * 0.10D) {
                calamityEndsAt = 0L;
                // Allows a retry 600 ticks later as long as phase 4 holds.
                nextCalamity = now + 600L;
                player.sendSystemMessage(Component.literal("Final Calamity was interrupted.").withStyle(ChatFormatting.GOLD));
            } else if (now >= calamityEndsAt) {
                calamityEndsAt = 0L;
                calamityFinished = true;
                // setHealth skips armor and death handling, and the floor of 1 keeps the player
                // alive. For example, max 20 and health 15 gives 15 − 18 = −3, raised to 1.
                player.setHealth(Math.max(1F, player.getHealth() - player.getMaxHealth() * 0.90F));
                try {
                    IExistence storage = TensuraStorages.getExistenceFrom(player);
                    double maximumShp = player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
                    storage.setSpiritualHealth(Math.max(1D, storage.getSpiritualHealth() - maximumShp * 0.90D));
                    storage.setMagicule(0D);
                    storage.setAura(0D);
                    storage.markDirty();
                } catch (RuntimeException ignored) {
                }
                player.sendSystemMessage(Component.literal(
                        "Final Calamity consumed ninety percent of your body and spirit, but cannot directly kill you.")
                        .withStyle(ChatFormatting.DARK_RED));
            } else {
                // While the countdown runs, the boss holds still: the target is cleared every tick
                // and no other ability fires.
                this.setTarget(null);
                return;
            }
        }
        // During the build window every tick returns here, so no abilities fire until the barrier
        // is up.
        if (barrierBuildUntil > 0L) {
            if (now >= barrierBuildUntil) {
                barrierBuildUntil = 0L;
                // Sized from SHP, but in hurt it absorbs ordinary damage. For example, 60,000 max
                // SHP gives a 15,000 pool.
                barrierRemaining = this.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.25D;
                player.sendSystemMessage(Component.literal("Citadel Barrier restored at 25% maximum SHP.")
                        .withStyle(ChatFormatting.DARK_PURPLE));
            } else {
                this.setTarget(null);
                return;
            }
        }
        // Reapplied each tick with 45 ticks of duration, so it stays active. The amplifier rises
        // to 1 from phase 3.
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 45,
                currentPhase >= 3 ? 1 : 0, false, false));
        if (now >= nextSummon) {
            // 900 ticks between reinforcement waves.
            nextSummon = now + 45 * 20L;
            ReturnerManager.spawnBossReinforcements(this, player, 6, 2);
        }
        if (now >= nextBlackFlame) {
            // Cooldown is 240 ticks in phase 3 and up, otherwise 400.
            nextBlackFlame = now + 20L * (currentPhase >= 3 ? 12 : 20);
            player.igniteForSeconds(6F);
            // Damage is 22 + configuredEp / 500,000. For example, 3,000,000 EP gives 28.
            player.hurt(damageSources().magic(), (float) (22D + configuredEp / 500_000D));
            try {
                IExistence storage = TensuraStorages.getExistenceFrom(player);
                // Removes 4% of the player's max SHP, floored at 0.
                storage.setSpiritualHealth(Math.max(0D, storage.getSpiritualHealth()
                        - player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.04D));
                storage.markDirty();
            } catch (RuntimeException ignored) {
            }
        }
        // The cooldown is only consumed when the owner is within 32 blocks (squared 1,024).
        // Otherwise it stays ready for the next tick in range.
        if (now >= nextSever && this.distanceToSqr(player) <= 32D * 32D) {
            nextSever = now + 15 * 20L;
            // Deals 20% of the player's max health, at least 1, before armor.
            player.hurt(damageSources().mobAttack(this), Math.max(1F, player.getMaxHealth() * 0.20F));
            try {
                IExistence storage = TensuraStorages.getExistenceFrom(player);
                storage.setSpiritualHealth(Math.max(0D, storage.getSpiritualHealth()
                        - player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.10D));
                storage.markDirty();
            } catch (RuntimeException ignored) {
            }
            // Timestamp 100 ticks ahead, read through persistent data.
            player.getPersistentData().putLong("JeremisReturnerHealingReducedUntil", now + 100L);
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, currentPhase >= 3 ? 2 : 1));
        }
        if (now >= nextBarrier) {
            nextBarrier = now + 60 * 20L;
            // The build lasts 80 ticks. From the next tick the guard above returns early until it
            // ends.
            barrierBuildUntil = now + 4 * 20L;
            this.setTarget(null);
        }
        if (currentPhase >= 2 && now >= nextDecree) {
            nextDecree = now + 30 * 20L;
            // Picks one of five decrees, 0–4, stored with a 300-tick expiry. hurt enforces 2 and
            // 3, and 4 is applied just below.
            int decree = this.getRandom().nextInt(5);
            player.getPersistentData().putInt("JeremisReturnerDecree", decree);
            player.getPersistentData().putLong("JeremisReturnerDecreeUntil", now + 15 * 20L);
            player.sendSystemMessage(Component.literal(switch (decree) {
                case 0 -> "Demon King's Decree: healing is weakened.";
                case 1 -> "Demon King's Decree: teleportation is forbidden.";
                case 2 -> "Demon King's Decree: ranged force is diminished.";
                case 3 -> "Demon King's Decree: melee attacks consume Aura.";
                default -> "Demon King's Decree: summons wither beneath Dominion.";
            }).withStyle(ChatFormatting.DARK_RED));
        }
        // While decree 4 is active, summons are withered every 20 ticks.
        if (player.getPersistentData().getLong("JeremisReturnerDecreeUntil") > now
                && player.getPersistentData().getInt("JeremisReturnerDecree") == 4
                && this.tickCount % 20 == 0) {
            ReturnerManager.witherHeroSummons(this, player);
        }
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Limits attacks to the owner, on top of the normal checks.
        return target instanceof ServerPlayer player && ownedBy(player) && super.canAttack(target);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Entities belonging to the same owner's campaign cannot harm the Demon Lord
        if (source.getEntity() instanceof LivingEntity attacker && owner != null) {
            var marker = attacker.getPersistentData();
            if (marker.getBoolean("JeremisReturnerLegitimate")
                    && marker.hasUUID(OWNER_TAG)
                    && owner.equals(marker.getUUID(OWNER_TAG))) {
                return false;
            }
        }
        // Any other player's damage is refused with a message, so only the owner can hurt the
        // boss.
        if (source.getEntity() instanceof ServerPlayer attacker && !ownedBy(attacker)) {
            attacker.sendSystemMessage(Component.literal("This Demon Lord belongs to another Returner's campaign.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // Decree effects apply only while the stored expiry is still ahead of the current game
        // time.
        if (source.getEntity() instanceof ServerPlayer player && ownedBy(player)
                && player.getPersistentData().getLong("JeremisReturnerDecreeUntil") > this.level().getGameTime()) {
            int decree = player.getPersistentData().getInt("JeremisReturnerDecree");
            // Ranged decree: damage where the direct entity is not the player, such as a
            // projectile, is halved.
            if (decree == 2 && source.getDirectEntity() != player) {
                amount *= 0.5F;
            }
            // Melee decree drains aura by max(1000, amount × 100) without reducing the damage. For
            // example, 25 damage costs 2,500, and 5 damage costs 1,000.
            if (decree == 3 && source.getDirectEntity() == player) {
                try {
                    IExistence storage = TensuraStorages.getExistenceFrom(player);
                    storage.setAura(Math.max(0D, storage.getAura() - Math.max(1000D, amount * 100D)));
                    storage.markDirty();
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (source.getEntity() instanceof ServerPlayer attacker && ownedBy(attacker)) {
            // Counted before super.hurt, so hits that super.hurt later rejects still count toward
            // adaptation.
            observedHeroAttacks++;
            if (observedHeroAttacks % 5 == 0 && stolenHopeResistances < 5) {
                stolenHopeResistances++;
                attacker.sendSystemMessage(Component.literal("Stolen Hope adapted to another pattern (" + stolenHopeResistances + "/5 temporary resistances).")
                        .withStyle(ChatFormatting.DARK_PURPLE));
            }
            // Multiplier is 0.80 − 0.05 per resistance, floored at 0.50. The fifth hit already
            // uses the new resistance, so it gets 0.75. At five resistances the multiplier is
            // 0.55.
            amount *= (float) Math.max(0.50D, 0.80D - stolenHopeResistances * 0.05D);
        }
        if (barrierRemaining > 0D) {
            // For example, a 15,000 barrier and a 200 hit leaves 14,800 barrier and 0 damage, so
            // the hit is refused. A 20,000 hit leaves 0 barrier and 5,000 damage passing through.
            double blocked = Math.min(barrierRemaining, amount);
            barrierRemaining -= blocked;
            amount -= (float) blocked;
            if (amount <= 0F) {
                return false;
            }
        }
        boolean result = super.hurt(source, amount);
        // Counts the reduced amount after decree, adaptation and barrier, and only if super.hurt
        // accepted it.
        if (result && calamityEndsAt > 0L && source.getEntity() instanceof ServerPlayer player && ownedBy(player)) {
            calamityDamage += amount;
        }
        return result;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Null is rejected before any lookup.
        if (effect == null) {
            return false;
        }
        // Immune to these control and damage-over-time effects. All others go through the normal
        // check.
        if (effect.getEffect().equals(MobEffects.POISON) || effect.getEffect().equals(MobEffects.WITHER)
                || effect.getEffect().equals(MobEffects.MOVEMENT_SLOWDOWN)
                || effect.getEffect().equals(MobEffects.DIG_SLOWDOWN)
                || effect.getEffect().equals(MobEffects.WEAKNESS)
                || effect.getEffect().equals(MobEffects.BLINDNESS)
                || effect.getEffect().equals(MobEffects.CONFUSION)
                || effect.getEffect().equals(MobEffects.LEVITATION)) {
            return false;
        }
        return super.canBeAffected(effect);
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Only the owner is added, but removal below is unconditional.
        if (ownedBy(player)) {
            bossBar.addPlayer(player);
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Owner is written only when set. Loading then falls back to the persistent-data tag.
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putDouble("ConfiguredEP", configuredEp);
        tag.putLong("NextSummon", nextSummon);
        tag.putLong("NextBlackFlame", nextBlackFlame);
        tag.putLong("NextSever", nextSever);
        tag.putLong("NextBarrier", nextBarrier);
        tag.putLong("NextDecree", nextDecree);
        tag.putLong("BarrierBuildUntil", barrierBuildUntil);
        tag.putDouble("BarrierRemaining", barrierRemaining);
        tag.putLong("CalamityEndsAt", calamityEndsAt);
        tag.putLong("NextCalamity", nextCalamity);
        tag.putDouble("CalamityDamage", calamityDamage);
        tag.putBoolean("PhaseTwoApplied", phaseTwoApplied);
        tag.putBoolean("PhaseThreeApplied", phaseThreeApplied);
        tag.putBoolean("CalamityFinished", calamityFinished);
        tag.putInt("ObservedHeroAttacks", observedHeroAttacks);
        tag.putInt("StolenHopeResistances", stolenHopeResistances);
        tag.putInt("AnnouncedPhase", announcedPhase);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        if (owner == null && this.getPersistentData().hasUUID(OWNER_TAG)) {
            owner = this.getPersistentData().getUUID(OWNER_TAG);
        }
        // A missing tag reads as 0 and becomes the configured minimum. There is no upper clamp
        // here.
        configuredEp = Math.max(ReturnerConfig.demonLordMinimumEp(), tag.getDouble("ConfiguredEP"));
        nextSummon = tag.getLong("NextSummon");
        nextBlackFlame = tag.getLong("NextBlackFlame");
        nextSever = tag.getLong("NextSever");
        nextBarrier = tag.getLong("NextBarrier");
        nextDecree = tag.getLong("NextDecree");
        barrierBuildUntil = tag.getLong("BarrierBuildUntil");
        barrierRemaining = tag.getDouble("BarrierRemaining");
        calamityEndsAt = tag.getLong("CalamityEndsAt");
        nextCalamity = tag.getLong("NextCalamity");
        calamityDamage = tag.getDouble("CalamityDamage");
        phaseTwoApplied = tag.getBoolean("PhaseTwoApplied");
        phaseThreeApplied = tag.getBoolean("PhaseThreeApplied");
        calamityFinished = tag.getBoolean("CalamityFinished");
        observedHeroAttacks = tag.getInt("ObservedHeroAttacks");
        stolenHopeResistances = tag.getInt("StolenHopeResistances");
        // Missing or zero values become 1, which matches what configure sets.
        announcedPhase = Math.max(1, tag.getInt("AnnouncedPhase"));
        // Resets the boss bar title after a load.
        bossBar.setName(Component.literal("Demon Lord — Tyrant of the Ashen World").withStyle(ChatFormatting.DARK_PURPLE));
    }
}
