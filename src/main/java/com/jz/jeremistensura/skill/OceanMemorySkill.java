/*
 * Implements a four-mode skill: the key press, hold and release callbacks route by mode index into
 * helpers for grasping, soul links, a toggled current and stillness. State passes between calls
 * through the skill instance tag, which holds the grasped target's UUID, the Undertow on/off flag
 * and a stillness flag. The immune state itself lives in AbyssalAuthorityManager and is renewed on
 * every held tick. Grasp and Stillness expect a press, then held ticks, then a release, and only
 * the release sets their cooldown and gives mastery. The hadal flag, passed false throughout here,
 * selects larger ranges, costs and effects in each helper.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.HubMenus;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** The abyss's memory: Abyssal Grasp (hold), Ocean's Burden soul links, the Undertow current (toggle) and Absolute Stillness (hold). */
public class OceanMemorySkill extends Skill {
    /**
     * Mode indices; getModeId and onPressed send any index other than 1 to 3 to Abyssal Grasp.
     */
    public static final int MODE_ABYSSAL_GRASP = 0, MODE_OCEANS_BURDEN = 1, MODE_UNDERTOW = 2, MODE_ABSOLUTE_STILLNESS = 3;
    /**
     * Instance-tag keys: the grasped entity's UUID, the Undertow toggle, and the flag endStillness
     * checks so that only a paid activation is finished.
     */
    private static final String GRASP_TARGET = "AbyssalGraspTarget", UNDERTOW = "AbyssalUndertowActive", STILL = "AbyssalStillness";

    public OceanMemorySkill() { this(SkillType.UNIQUE); }

    protected OceanMemorySkill(SkillType type) { super(type); }

    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/ocean_memory.png"); }
    @Override public double getDefaultAcquiringMagiculeCost() { return 250_000D; }
    @Override public int getMaxMastery() { return 1000; }
    /**
     * Four modes, matching the constants 0 to 3.
     */
    @Override public int getModes(ManasSkillInstance instance) { return 4; }
    /**
     * Ticking is always on so that the residual passive and the Undertow drain run whatever mode
     * is selected.
     */
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    /**
     * Overridable mode indices used as cooldown keys; Grasp uses its constant directly instead.
     */
    protected int undertowMode() { return MODE_UNDERTOW; }
    protected int burdenMode() { return MODE_OCEANS_BURDEN; }
    protected int stillnessMode() { return MODE_ABSOLUTE_STILLNESS; }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_OCEANS_BURDEN -> "ocean_memory.oceans_burden";
            case MODE_UNDERTOW -> "ocean_memory.undertow";
            case MODE_ABSOLUTE_STILLNESS -> "ocean_memory.absolute_stillness";
            default -> "ocean_memory.abyssal_grasp";
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only server-side players act; other entities and the client side return with no effect.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        switch (mode) {
            // Soul links are capped at five subordinates here.
            case MODE_OCEANS_BURDEN -> useBurden(instance, player, 5);
            case MODE_UNDERTOW -> toggleUndertow(instance, player, false);
            case MODE_ABSOLUTE_STILLNESS -> beginStillness(instance, player, false);
            default -> beginGrasp(instance, player, false);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return false;
        // Only Grasp (up to 60 held ticks) and Stillness (up to 40) have hold behaviour; every
        // other mode returns false.
        return mode == MODE_ABYSSAL_GRASP ? holdGrasp(instance, player, heldTicks, false, 60)
                : mode == MODE_ABSOLUTE_STILLNESS && holdStillness(instance, player, heldTicks, false, 40);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        // Release finishes the two held modes, and that is where their cooldown starts and mastery
        // is gained.
        if (mode == MODE_ABYSSAL_GRASP) endGrasp(instance, player);
        else if (mode == MODE_ABSOLUTE_STILLNESS) endStillness(instance, player);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // The residual passive is applied on every server tick, independent of the selected mode.
        AbyssalAuthorityManager.applyResidualPassive(entity, false);
        tickUndertow(instance, entity, false);
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // While absolutely still, incoming damage is set to zero and false is returned.
        if (AbyssalAuthorityManager.isAbsoluteStill(entity)) { amount.set(0F); return false; }
        // With the Undertow on, damage that has an attacking entity is halved (10 becomes 5);
        // damage with no source entity passes unchanged.
        if (instance.getOrCreateTag().getBoolean(UNDERTOW) && source.getEntity() != null) amount.set(amount.get() * 0.5F);
        return true;
    }

    @Override
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) {
        // New effects are cancelled by nulling them, but only while stillness holds; otherwise
        // they pass.
        if (!AbyssalAuthorityManager.isAbsoluteStill(entity)) return true;
        effect.set(null);
        return false;
    }

    protected static void send(LivingEntity entity, String message, ChatFormatting color) { NewSkillSupport.send(entity, message, color); }

    // ---- Abyssal Grasp: the looked-at target is dragged toward the user, slowed and crushed while the key is held.

    protected void beginGrasp(ManasSkillInstance instance, ServerPlayer player, boolean hadal) {
        // A press during cooldown is silently ignored.
        if (instance.onCoolDown(MODE_ABYSSAL_GRASP)) return;
        // Reach is 20 blocks, or 32 when hadal.
        LivingEntity target = NewSkillSupport.target(player, hadal ? 32D : 20D);
        if (target == null) { send(player, "Abyssal Grasp needs a target.", ChatFormatting.GRAY); return; }
        // Only the UUID is stored; holdGrasp resolves it on every tick, so a target that unloads
        // or dies ends the hold.
        instance.getOrCreateTag().putUUID(GRASP_TARGET, target.getUUID());
        instance.markDirty();
        send(player, "The abyss seized " + target.getName().getString() + ".", ChatFormatting.DARK_AQUA);
    }

    protected boolean holdGrasp(ManasSkillInstance instance, ServerPlayer player, int heldTicks, boolean hadal, int maxTicks) {
        CompoundTag tag = instance.getOrCreateTag();
        // Past the hold limit, or with no stored target, the hold stops; the UUID stays until
        // release clears it.
        if (heldTicks > maxTicks || !tag.hasUUID(GRASP_TARGET)) return false;
        if (!(player.serverLevel().getEntity(tag.getUUID(GRASP_TARGET)) instanceof LivingEntity target) || !target.isAlive()) return false;
        // Every 20th held tick costs Magicules and deals a share of max health: a 100-health
        // target takes 4 damage, or 8 when hadal.
        if (heldTicks % 20 == 0) {
            if (!NewSkillSupport.consumeMagicules(player, hadal ? 20_000D : 5_000D)) { send(player, "Abyssal Grasp slipped: not enough Magicules.", ChatFormatting.RED); return false; }
            target.hurt(player.damageSources().playerAttack(player), target.getMaxHealth() * (hadal ? 0.08F : 0.04F));
        }
        Vec3 pull = player.position().subtract(target.position());
        // The pull applies only beyond 2 blocks (squared length 4) and replaces the target's
        // velocity with a fixed-speed vector toward the user.
        if (pull.lengthSqr() > 4D) target.setDeltaMovement(pull.normalize().scale(hadal ? 0.6D : 0.35D));
        // hurtMarked makes the server send the new velocity to clients.
        target.hurtMarked = true;
        // The 20-tick slowness is reapplied on each held tick, so it lasts about a second past
        // release.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, hadal ? 3 : 1));
        return true;
    }

    protected void endGrasp(ManasSkillInstance instance, ServerPlayer player) {
        // With no stored target (no target was found, or release already ran) nothing happens, so
        // an empty grasp gives no cooldown and no mastery.
        if (!instance.getOrCreateTag().hasUUID(GRASP_TARGET)) return;
        instance.getOrCreateTag().remove(GRASP_TARGET);
        instance.setCoolDown(15, MODE_ABYSSAL_GRASP);
        instance.addMasteryPoint(player);
    }

    // ---- Ocean's Burden: soul links to protected subordinates (sneak, or nothing looked at, opens the link menu).

    protected void useBurden(ManasSkillInstance instance, ServerPlayer player, int limit) {
        // Sneaking skips targeting, so the link menu opens even while looking at an entity.
        LivingEntity target = player.isShiftKeyDown() ? null : NewSkillSupport.target(player, 16D);
        if (target == null) { HubMenus.openOceanBurden(player); return; }
        // The cap is checked before adding; a duplicate link shows up as addSubordinate returning
        // false.
        if (AbyssalAuthorityManager.subordinates(player).size() >= limit) {
            send(player, "Ocean's Burden already carries " + limit + " souls.", ChatFormatting.RED);
        } else if (AbyssalAuthorityManager.addSubordinate(player, target)) {
            // Cooldown and mastery come only from a successful new link.
            instance.setCoolDown(5, burdenMode());
            instance.addMasteryPoint(player);
            send(player, "Ocean's Burden linked " + target.getName().getString() + ".", ChatFormatting.DARK_AQUA);
        } else send(player, target.getName().getString() + " is already linked.", ChatFormatting.GRAY);
    }

    // ---- Undertow: a current that drags and slows nearby enemies and turns aside attacks, draining Magicules each second.

    protected void toggleUndertow(ManasSkillInstance instance, ServerPlayer player, boolean hadal) {
        CompoundTag tag = instance.getOrCreateTag();
        boolean on = !tag.getBoolean(UNDERTOW);
        tag.putBoolean(UNDERTOW, on);
        // Only switching off sets a cooldown; switching on is free, and the first Magicule drain
        // happens in tickUndertow.
        if (!on) instance.setCoolDown(5, undertowMode());
        instance.markDirty();
        send(player, on ? "The Undertow rises around you." : "The Undertow subsides.", ChatFormatting.DARK_AQUA);
    }

    protected void tickUndertow(ManasSkillInstance instance, LivingEntity entity, boolean hadal) {
        // Uses getTag so that an instance which has never been toggled does not create a tag on
        // every tick.
        CompoundTag tag = instance.getTag();
        // Acts once every 20 entity ticks.
        if (tag == null || !tag.getBoolean(UNDERTOW) || entity.tickCount % 20 != 0) return;
        // Costs 2,500 Magicules per pulse (10,000 hadal); if it can't be paid, the current
        // switches off with the same cooldown as a manual toggle.
        if (!NewSkillSupport.consumeMagicules(entity, hadal ? 10_000D : 2_500D)) {
            tag.putBoolean(UNDERTOW, false);
            instance.setCoolDown(5, undertowMode());
            instance.markDirty();
            send(entity, "The Undertow collapsed: not enough Magicules.", ChatFormatting.RED);
            return;
        }
        // Enemies within 8 blocks (16 hadal) are pulled toward the user at 0.3 unless already
        // within a block. Their 40-tick slowness outlasts the 20-tick gap to the next pulse.
        for (LivingEntity enemy : NewSkillSupport.enemies(entity, hadal ? 16D : 8D)) {
            Vec3 pull = entity.position().subtract(enemy.position());
            if (pull.lengthSqr() > 1D) enemy.setDeltaMovement(pull.normalize().scale(0.3D));
            enemy.hurtMarked = true;
            enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, hadal ? 2 : 1));
        }
    }

    // ---- Absolute Stillness: immune to damage and effects while held, unable to move.

    protected void beginStillness(ManasSkillInstance instance, ServerPlayer player, boolean hadal) {
        // Costs 30,000 Magicules up front (100,000 hadal); a cooldown or missing Magicules means
        // no stillness state and no flag.
        if (instance.onCoolDown(stillnessMode())) return;
        if (!NewSkillSupport.consumeMagicules(player, hadal ? 100_000D : 30_000D)) { send(player, "Not enough Magicules for Absolute Stillness.", ChatFormatting.RED); return; }
        // holdStillness writes the same value again on every held tick, and endStillness writes 0.
        AbyssalAuthorityManager.setAbsoluteStill(player, 2);
        // Marks a paid activation, so release sets the cooldown only for a real stillness.
        instance.getOrCreateTag().putBoolean(STILL, true);
        send(player, "Absolute Stillness.", ChatFormatting.DARK_AQUA);
    }

    protected boolean holdStillness(ManasSkillInstance instance, ServerPlayer player, int heldTicks, boolean hadal, int maxTicks) {
        // Ends after 40 held ticks, or once the state is gone, e.g. when the press was refused.
        if (heldTicks > maxTicks || !AbyssalAuthorityManager.isAbsoluteStill(player)) return false;
        AbyssalAuthorityManager.setAbsoluteStill(player, 2);
        // Velocity is zeroed on every held tick to keep the user in place.
        player.setDeltaMovement(Vec3.ZERO);
        return true;
    }

    protected void endStillness(ManasSkillInstance instance, ServerPlayer player) {
        if (!instance.getOrCreateTag().getBoolean(STILL)) return;
        instance.getOrCreateTag().remove(STILL);
        AbyssalAuthorityManager.setAbsoluteStill(player, 0);
        // Ultimate-type instances get a cooldown of 30, all others 60.
        instance.setCoolDown(getType() == SkillType.ULTIMATE ? 30 : 60, stillnessMode());
        instance.addMasteryPoint(player);
    }
}
