/*
 * Implements a four-mode ultimate skill whose modes are cycled with nextMode and fired through
 * onPressed, which dispatches to a per-mode method. All cross-tick state lives in the instance's
 * NBT tag: an invulnerability deadline with a pending percent self-damage, a Fake Death flag plus
 * a one-shot trigger flag, and a flag that forces the next King's Pride roll to 20. onTakenDamage
 * reads these tags to zero or halve incoming damage. canTick lets onTick run only while a deadline
 * or Fake Death is active, and onTick applies the stored self-damage once the deadline passes.
 * Fake Death is started by a press, refreshed by holding and ended by release, so those three
 * callbacks must run in that order.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.story.StoryEffectManager;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.BodyDoubleSkill;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SovereignOfTheFalseCrownSkill extends Skill {
    public static final int MODE_A_KINGS_PRIDE = 0;
    public static final int MODE_FALSE_KINGS_JUDGMENT = 1;
    public static final int MODE_FAKE_DEATH = 2;
    public static final int MODE_KINGS_GAMBIT = 3;

    /**
     * Tag keys on the instance's CompoundTag; changes to any of them are followed by markDirty so
     * the tag state is kept.
     */
    private static final String TAG_INVUL_UNTIL = "FalseCrownInvulnerableUntil";
    private static final String TAG_POST_DAMAGE = "FalseCrownPostDamagePercent";
    private static final String TAG_FAKE_DEATH = "FalseCrownFakeDeath";
    private static final String TAG_GUARANTEED_NEXT = "FalseCrownGuaranteedNext";
    private static final String TAG_FAKE_DEATH_TRIGGERED = "FalseCrownFakeDeathTriggered";

    /**
     * Modifier id for the King's Gambit barrier; reusing one id lets a later cast replace the
     * earlier barrier rather than stacking with it.
     */
    private static final ResourceLocation KINGS_GAMBIT_BARRIER =
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "kings_gambit_barrier");
    private static final ResourceLocation FAKE_DEATH_SLOW =
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "fake_death_slow");
    public SovereignOfTheFalseCrownSkill() {
        super(SkillType.ULTIMATE);

        // Registers with the base class a 20% cut to total movement speed (ADD_MULTIPLIED_TOTAL of
        // -0.20) under the FAKE_DEATH_SLOW id.
        this.addHeldAttributeModifier(
                Attributes.MOVEMENT_SPEED,
                FAKE_DEATH_SLOW,
                -0.20,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
                "textures/skill/ultimate/sovereign_of_the_false_crown.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 1_500_000.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Costs are looked up per mode; any index outside 0..3 costs nothing.
        return switch (mode) {
            case MODE_A_KINGS_PRIDE -> 50_000.0D;
            case MODE_FALSE_KINGS_JUDGMENT -> 75_000.0D;
            case MODE_FAKE_DEATH -> 25_000.0D;
            case MODE_KINGS_GAMBIT -> 60_000.0D;
            default -> 0.0D;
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
        return 4;
    }

    /**
     * Cycles through modes 0..3 with wrap-around: forward from 3 gives 0, reverse from 0 gives 3.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        if (reverse) {
            return currentMode <= 0 ? 3 : currentMode - 1;
        }
        return currentMode >= 3 ? 0 : currentMode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_A_KINGS_PRIDE -> "sovereign_of_the_false_crown.a_kings_pride";
            case MODE_FALSE_KINGS_JUDGMENT -> "sovereign_of_the_false_crown.false_kings_judgment";
            case MODE_FAKE_DEATH -> "sovereign_of_the_false_crown.fake_death";
            case MODE_KINGS_GAMBIT -> "sovereign_of_the_false_crown.kings_gambit";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // 1200 ticks, which is 60 seconds at 20 ticks per second; this caps how long Fake Death
        // can be held.
        return 1200;
    }

    /**
     * Gates onTick: it runs only while an invulnerability deadline is stored or Fake Death is
     * flagged, and never when the instance has no tag.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getTag();
        if (tag == null) {
            return false;
        }

        entity.level().getGameTime();
        // getLong returns 0 for a missing key, so a cleared deadline reads as inactive.
        return tag.getLong(TAG_INVUL_UNTIL) > 0L || tag.getBoolean(TAG_FAKE_DEATH);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        long invulUntil = tag.getLong(TAG_INVUL_UNTIL);
        // Fires once, on the first server tick at or after the deadline.
        if (invulUntil > 0L && now >= invulUntil) {
            double percent = tag.getDouble(TAG_POST_DAMAGE);
            // Both keys are removed before the damage is applied so the next tick sees no deadline
            // and does not repeat it; a stored percent of -1 (the roll of 20) makes
            // applyPercentSelfDamage restore the entity instead of hurting it.
            tag.remove(TAG_INVUL_UNTIL);
            tag.remove(TAG_POST_DAMAGE);
            applyPercentSelfDamage(entity, percent);
            instance.markDirty();
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyTick, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }

        // Any mode other than 1, 2 or 3 falls through to King's Pride.
        if (mode == MODE_FALSE_KINGS_JUDGMENT) {
            useFalseKingsJudgment(instance, entity);
        } else if (mode == MODE_KINGS_GAMBIT) {
            useKingsGambit(instance, entity);
        } else if (mode == MODE_FAKE_DEATH) {
            startFakeDeath(instance, entity);
        } else {
            useAKingsPride(instance, entity);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTime, int mode) {
        if (!entity.level().isClientSide() && mode == MODE_FAKE_DEATH) {
            instance.getOrCreateTag().putBoolean(TAG_FAKE_DEATH, true);
            applyFalsifierConcealment(entity, 40);
            SubordinateHelper.presenceConcealing(entity, 40.0D);
            instance.markDirty();
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int keyTick, int mode, int ticksHeld) {
        // Only Fake Death uses release; both flags are cleared so a later activation can spawn a
        // new decoy body.
        if (entity.level().isClientSide() || mode != MODE_FAKE_DEATH) {
            return;
        }

        instance.getOrCreateTag().remove(TAG_FAKE_DEATH);
        instance.getOrCreateTag().remove(TAG_FAKE_DEATH_TRIGGERED);
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.FALSIFIER));
        // Fake Death's cooldown starts here on release rather than on press: 5 when mastered,
        // otherwise 10.
        instance.setCoolDown(instance.isMastered(entity) ? 5 : 10, MODE_FAKE_DEATH);
        instance.markDirty();
        send(entity, "Fake Death released.", ChatFormatting.DARK_GRAY);
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) {
            return true;
        }

        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();

        // The invulnerability check runs first, so while a deadline is active all damage becomes 0
        // and Fake Death halving is never reached.
        if (tag.getLong(TAG_INVUL_UNTIL) > now) {
            amount.set(0.0F);
            return true;
        }

        if (tag.getBoolean(TAG_FAKE_DEATH)) {
            // Under Fake Death each hit is halved, e.g. 12 becomes 6.
            amount.set(amount.get() * 0.5F);

            // The trigger flag limits the decoy corpse to the first hit after activation; later
            // hits only halve damage and refresh concealment.
            if (!tag.getBoolean(TAG_FAKE_DEATH_TRIGGERED)) {
                spawnFalseDeathBody(instance, entity, source);
                tag.putBoolean(TAG_FAKE_DEATH_TRIGGERED, true);
            }

            applyFalsifierConcealment(entity, 40);
            SubordinateHelper.presenceConcealing(entity, 40.0D);
            instance.markDirty();
            send(entity, "Your death was false.", ChatFormatting.DARK_GRAY);
            return true;
        }

        return true;
    }

    @Override
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) {
        MobEffectInstance incoming = effect.get();
        // Returns true only when the incoming effect is Falsifier, and false for a null effect or
        // any other effect.
        if (incoming != null && incoming.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.FALSIFIER))) {
            return true;
        }
        return false;
    }

    private void useAKingsPride(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_A_KINGS_PRIDE)) {
            return;
        }

        // Rolls the better of two d20s unless King's Gambit queued a guaranteed 20.
        int roll = rollAdvantageD20(instance, entity);
        sendRoll(entity, "Dice Roll: " + roll + " (advantage)");
        int invulnerableSeconds;
        double postDamage;
        int cooldown;

        // Outcome table: 1 does nothing with a 60 s cooldown; 2 to 10 gives 5 s then 50% loss; 11
        // to 15 gives 5 s then 40%; 16 to 17 gives 7 s then 50%; 18 to 19 gives 8 s then 30%; 20
        // gives 45 s and a full restore.
        if (roll == 1) {
            invulnerableSeconds = 0;
            postDamage = 0.0;
            cooldown = 60;
            send(entity, "A King's Pride: Nothing happens. Roll: 1", ChatFormatting.DARK_GRAY);
        } else if (roll <= 10) {
            invulnerableSeconds = 5;
            postDamage = 0.50;
            cooldown = 45;
            send(entity, "A King's Pride holds for 5s. Roll: " + roll, ChatFormatting.GRAY);
        } else if (roll <= 15) {
            invulnerableSeconds = 5;
            postDamage = 0.40;
            cooldown = 40;
            send(entity, "A King's Pride holds for 5s. Roll: " + roll, ChatFormatting.GRAY);
        } else if (roll <= 17) {
            invulnerableSeconds = 7;
            postDamage = 0.50;
            cooldown = 30;
            send(entity, "A King's Pride holds for 7s. Roll: " + roll, ChatFormatting.GRAY);
        } else if (roll <= 19) {
            invulnerableSeconds = 8;
            postDamage = 0.30;
            cooldown = 30;
            send(entity, "A King's Pride holds for 8s. Roll: " + roll, ChatFormatting.GRAY);
        } else {
            invulnerableSeconds = 45;
            // -1 is the marker that applyPercentSelfDamage reads as "restore everything" when the
            // 45 s deadline expires.
            postDamage = -1.0;
            cooldown = 5;
            // Called before this mode's own cooldown is set, so on a double 20 the other modes
            // reset to 0 while King's Pride still gets its 5-second cooldown.
            resetAllCooldownsOnDoubleTwenty(instance, entity);
            send(entity, "Sovereign Roll: 20", ChatFormatting.GOLD);
        }

        instance.addMasteryPoint(entity);
        // Mastery and cooldown are applied for every outcome, including a roll of 1.
        instance.setCoolDown(cooldown, MODE_A_KINGS_PRIDE);
        if (roll == 20) {
            restoreAll(entity);
        }
        if (roll == 1) {
            return;
        }
        if (invulnerableSeconds <= 0) {
            applyPercentSelfDamage(entity, postDamage);
        } else {
            // Self-damage is deferred: only the deadline and percent are stored now, and onTick
            // applies the percent when the deadline passes.
            setInvulnerableThenDamage(instance, entity, invulnerableSeconds, postDamage);
        }
    }

    private void useFalseKingsJudgment(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_FALSE_KINGS_JUDGMENT)) {
            return;
        }

        // nextInt(100) gives 0..99, so the bands below are 55% King (0..54), 40% Peasant (55..94)
        // and 5% Broken Crown (95..99).
        int roll = entity.getRandom().nextInt(100);
        instance.addMasteryPoint(entity);
        // The cooldown is set before the outcome, so the King branch's reset loop skips this mode
        // and its cooldown stays.
        instance.setCoolDown(instance.isMastered(entity) ? 30 : 45, MODE_FALSE_KINGS_JUDGMENT);

        if (roll < 55) {
            for (int i = 0; i < getModes(instance); i++) {
                if (i == MODE_FALSE_KINGS_JUDGMENT) {
                    continue;
                }
                instance.setCoolDown(0, i);
            }
            // Hits everything alive in a box 10 blocks out from the caster's bounding box for 25%
            // of each target's max health.
            dealSpiritualRadiusDamage(entity, 10.0, 0.25f);
            summonBodyDoubles(instance, entity, 3);
            send(entity, "False King's Judgment: King. Three body doubles answered.", ChatFormatting.GOLD);
        } else if (roll < 95) {
            applyPercentSelfDamage(entity, 0.40);
            IExistence ep = TensuraStorages.getExistenceFrom(entity);
            // Keeps 60% of current magicule, e.g. 100,000 becomes 60,000.
            ep.setMagicule(Math.max(0.0D, ep.getMagicule() * 0.60D));
            ep.markDirty();
            send(entity, "False King's Judgment: Peasant.", ChatFormatting.RED);
        } else {
            CompoundTag tag = instance.getOrCreateTag();
            // 100 ticks is 5 seconds of invulnerability; a post-damage percent of 0 means expiry
            // costs nothing, since health times 1.0 is unchanged.
            tag.putLong(TAG_INVUL_UNTIL, entity.level().getGameTime() + 100L);
            tag.putDouble(TAG_POST_DAMAGE, 0.0D);
            instance.markDirty();
            send(entity, "False King's Judgment: Broken Crown.", ChatFormatting.DARK_RED);
        }
    }

    private void startFakeDeath(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_FAKE_DEATH)) {
            return;
        }

        // Removing the trigger flag re-arms the decoy corpse for the next hit; no cooldown is set
        // here because onRelease sets it.
        instance.getOrCreateTag().putBoolean(TAG_FAKE_DEATH, true);
        instance.getOrCreateTag().remove(TAG_FAKE_DEATH_TRIGGERED);
        applyFalsifierConcealment(entity, 40);
        SubordinateHelper.presenceConcealing(entity, 40.0D);
        instance.addMasteryPoint(entity);
        instance.markDirty();
        send(entity, "Fake Death prepared. Hold the key to maintain the mirrage.", ChatFormatting.DARK_GRAY);
    }

    private void useKingsGambit(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_KINGS_GAMBIT)) {
            return;
        }

        instance.addMasteryPoint(entity);
        // Cooldown and mastery are applied before the 5% failure roll, so a failed gambit still
        // costs its cooldown.
        instance.setCoolDown(instance.isMastered(entity) ? 20 : 30, MODE_KINGS_GAMBIT);

        if (entity.getRandom().nextInt(100) < 5) {
            entity.kill();
            send(entity, "King's Gambit failed.", ChatFormatting.DARK_RED);
            return;
        }

        applyMultilayerBarrier(entity, 1.5, KINGS_GAMBIT_BARRIER);
        if (instance.isMastered(entity)) {
            // When mastered, a successful gambit guarantees the next King's Pride roll is 20.
            instance.getOrCreateTag().putBoolean(TAG_GUARANTEED_NEXT, true);
        }
        instance.markDirty();
        send(entity, "King's Gambit bends reality into a barrier.", ChatFormatting.GOLD);
    }

    /**
     * Advantage roll: two independent 1..20 values and the higher is kept, e.g. 7 and 15 give 15.
     * A queued guarantee is used up and returns 20 without rolling.
     */
    private int rollAdvantageD20(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(TAG_GUARANTEED_NEXT)) {
            tag.remove(TAG_GUARANTEED_NEXT);
            instance.markDirty();
            return 20;
        }
        return Math.max(1 + entity.getRandom().nextInt(20), 1 + entity.getRandom().nextInt(20));
    }

    private void resetAllCooldownsOnDoubleTwenty(ManasSkillInstance instance, LivingEntity entity) {
        // A third independent d20; only a 20 here resets every mode's cooldown, so this happens on
        // 1 in 20 natural King's Pride 20s.
        int second = 1 + entity.getRandom().nextInt(20);
        if (second == 20) {
            for (int i = 0; i < getModes(instance); i++) {
                instance.setCoolDown(0, i);
            }
            send(entity, "Double 20: all False Crown cooldowns reset.", ChatFormatting.GOLD);
        }
    }

    /**
     * Adds a flat barrier of max health times the multiplier, at least 1, e.g. 20 max health times
     * 1.5 gives 30. Entities without the attribute are skipped.
     */
    private static void applyMultilayerBarrier(LivingEntity entity, double multiplier, ResourceLocation modifierId) {
        AttributeInstance attribute = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (attribute == null) {
            return;
        }

        double amount = Math.max(1.0D, entity.getMaxHealth() * multiplier);
        // An existing modifier with the same id is removed first, so repeated casts overwrite the
        // barrier rather than add to it.
        if (attribute.getModifier(modifierId) != null) {
            attribute.removeModifier(modifierId);
        }
        attribute.addOrReplacePermanentModifier(new AttributeModifier(modifierId, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Each clone receives 10% of the caster's max magicule (at least 1), scaled for players by
     * their story summon multiplier. The same value is passed for both energy arguments of
     * summonClone.
     */
    private static void summonBodyDoubles(ManasSkillInstance instance, LivingEntity entity, int amount) {
        if (entity.level().isClientSide()) {
            return;
        }

        double magicule = Math.max(1.0D, EnergyHelper.getMaxMagicule(entity) * 0.10D)
                * (entity instanceof ServerPlayer player ? StoryEffectManager.summonStatMultiplier(player) : 1.0D);
        for (int i = 0; i < amount; i++) {
            // Spaces clones evenly on a circle of radius 2 around the caster; for 3 clones the
            // angles are 0, 120 and 240 degrees.
            double angle = (Math.PI * 2.0D / amount) * i;
            Vec3 pos = entity.position().add(Math.cos(angle) * 2.0D, 0.0D, Math.sin(angle) * 2.0D);
            CloneEntity clone = BodyDoubleSkill.summonClone(instance, entity, entity.level(), magicule, magicule, pos);
            copyPlayerSkin(entity, clone);
            clone.setStatic(false);
        }
    }

    private static void applyFalsifierConcealment(LivingEntity entity, int duration) {
        // Amplifier 0, with the ambient, particle and icon flags all false.
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FALSIFIER), duration, 0, false, false, false));
    }

    private static void spawnFalseDeathBody(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        if (entity.level().isClientSide()) {
            return;
        }

        // The decoy gets 1.0 of each energy, takes the caster's skin and is hit by the original
        // damage source for ten times its max health, so the death is credited to the same source.
        CloneEntity clone = BodyDoubleSkill.summonClone(instance, entity, entity.level(), 1.0D, 1.0D, entity.position());
        copyPlayerSkin(entity, clone);
        clone.hurt(source, clone.getMaxHealth() * 10.0F);
        // When death messages are enabled, the decoy's death message goes to every player except
        // the caster, so others see a death while the caster does not.
        if (entity.level().getGameRules().getBoolean(GameRules.RULE_SHOWDEATHMESSAGES)) {
            Component message = clone.getCombatTracker().getDeathMessage();
            for (Player player : entity.level().players()) {
                if (player != entity) {
                    player.sendSystemMessage(message);
                }
            }
        }
    }

    private static void copyPlayerSkin(LivingEntity source, CloneEntity clone) {
        // Only server players have a game profile to copy; other casters leave the clone's profile
        // as it is.
        if (source instanceof ServerPlayer sourcePlayer) {
            clone.setProfile(new ResolvableProfile(sourcePlayer.getGameProfile()));
        }
    }

    private static void dealSpiritualRadiusDamage(LivingEntity user, double radius, float percent) {
        if (!(user.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        AABB aabb = user.getBoundingBox().inflate(radius);
        // The area is an axis-aligned box rather than a sphere, so targets in the corners can be
        // up to about 1.7 times the radius away; the caster and dead entities are excluded.
        for (LivingEntity target : serverLevel.getEntitiesOfClass(LivingEntity.class, aabb, e -> e != user && e.isAlive())) {
            // Damage has a floor of 1, e.g. a 2-health target with 25% still takes 1.
            float damage = Math.max(1.0F, target.getMaxHealth() * percent);
            target.hurt(user.damageSources().magic(), damage);
        }
    }

    private static void setInvulnerableThenDamage(ManasSkillInstance instance, LivingEntity entity, int seconds, double percent) {
        CompoundTag tag = instance.getOrCreateTag();
        // The deadline is in game ticks: seconds times 20 added to the current game time.
        tag.putLong(TAG_INVUL_UNTIL, entity.level().getGameTime() + (seconds * 20L));
        tag.putDouble(TAG_POST_DAMAGE, percent);
        instance.markDirty();
    }

    private static void applyPercentSelfDamage(LivingEntity entity, double percent) {
        // A negative percent means a full restore of health, spiritual health, magicule and aura
        // instead of damage.
        if (percent < 0.0D) {
            restoreAll(entity);
            return;
        }

        // Health is cut to (1 - percent) of current health but never below 1% of max health or 1;
        // e.g. 16 health at 40% becomes 9.6, while the floor for 20 max health is 1.
        float minHealth = Math.max(1.0F, entity.getMaxHealth() * 0.01F);
        entity.setHealth(Math.max(minHealth, entity.getHealth() * (float) (1.0D - percent)));

        IExistence ep = TensuraStorages.getExistenceFrom(entity);
        // Spiritual health follows the same rule, with its floor taken from the
        // MAX_SPIRITUAL_HEALTH attribute.
        double max = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        double min = Math.max(1.0D, max * 0.01D);
        ep.setSpiritualHealth(Math.max(min, ep.getSpiritualHealth() * (1.0D - percent)));
        ep.markDirty();
    }

    private static void restoreHealthAndSpiritualHealth(LivingEntity entity) {
        entity.setHealth(entity.getMaxHealth());
        IExistence ep = TensuraStorages.getExistenceFrom(entity);
        ep.setSpiritualHealth(entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        ep.markDirty();
    }

    /**
     * Refills health and spiritual health, then sets magicule and aura to their maximums.
     */
    private static void restoreAll(LivingEntity entity) {
        restoreHealthAndSpiritualHealth(entity);
        IExistence ep = TensuraStorages.getExistenceFrom(entity);
        ep.setMagicule(EnergyHelper.getMaxMagicule(entity));
        ep.setAura(EnergyHelper.getMaxAura(entity));
        ep.markDirty();
    }

    private static void send(LivingEntity entity, String message, ChatFormatting color) {
        if (entity instanceof ServerPlayer player) {
            // Shown on the action bar only; non-player entities get no message.
            player.displayClientMessage(Component.literal(message).withStyle(color), true);
        }
    }

    /**
     * Dice rolls go to both the action bar and chat so the result stays in the chat history.
     */
    private static void sendRoll(LivingEntity entity, String message) {
        if (entity instanceof ServerPlayer player) {
            Component roll = Component.literal(message).withStyle(ChatFormatting.AQUA);
            player.displayClientMessage(roll, true);
            player.sendSystemMessage(roll);
        }
    }
}
