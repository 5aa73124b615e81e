/*
 * Runs the Judgement and Last Judgement arts on the server from static maps. MARKS holds
 * per-target KARMA, Consequence and Blue Soul timers; QTES holds one pending dodge prompt per
 * player; WALLS holds the players keeping a bone wall up; TASKS holds delayed actions timed on
 * overworld game time. init registers two damage hooks once, and tick must run every server tick
 * to expire prompts, fire tasks, detonate KARMA and clear projectiles. Most use methods check the
 * mode's cooldown with ready, act, then call cool. Prompt replies return through handleQteAnswer,
 * matched by serial.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.network.HubNetwork;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

/** Judgement / Last Judgement: KARMA, Consequence, the Dodge QTE, bone arts, blasters, gravity and the Final Corridor. */
public final class JudgementManager {
    /**
     * Per-target state, rebuilt by mark when the entity object changes. karma is capped by max,
     * which starts at 5 and only rises. until is when KARMA and Consequence lapse, nextPulse is
     * the next detonation tick, blueSoulUntil is when Blue Soul ends, and redirected permits one
     * gravity redirect per Blue Soul.
     */
    private static final class Mark {
        final LivingEntity target;
        int karma, max = 5, consequence;
        long until, nextPulse, blueSoulUntil;
        boolean redirected;
        Mark(LivingEntity target) { this.target = target; }
    }
    /**
     * A hit held back while waiting for the player's reply. serial must match the reply and key is
     * 0 to 3. The stored source and amount are reapplied if the reply fails or times out.
     */
    private record Qte(int serial, int key, long deadline, DamageSource source, float amount, boolean lethal, boolean ultimate, LivingEntity attacker) {}
    /**
     * run fires once the overworld game time reaches at. server lets tick drop tasks that belong
     * to a different server instance.
     */
    private record Task(long at, MinecraftServer server, Runnable run) {}

    /**
     * Every key except CORRIDOR_UNTIL lives in the skill instance's tag. CORRIDOR_UNTIL is written
     * to the target entity's persistent data, so the damage hook can read it from any entity.
     */
    private static final String LETHAL_DODGES = "JudgementLethalDodges", BAD_TIME = "ReallyBadTime", DODGE_SPENT = "DodgeSpent", DODGE_AT = "DodgeRechargeAt",
            NO_MERCY = "NoMercyUntil", BREATH_UNTIL = "LastBreathUntil", BREATH_READY = "LastBreathReadyAt", CORRIDOR_UNTIL = "JudgementCorridorUntil";
    private static final Map<UUID, Mark> MARKS = new HashMap<>();
    private static final Map<UUID, Qte> QTES = new HashMap<>();
    private static final Map<UUID, ServerPlayer> WALLS = new HashMap<>();
    private static final List<Task> TASKS = new ArrayList<>();
    private static final Set<UUID> INTERNAL = new HashSet<>();
    /**
     * A single counter shared by prompts for all players. A reply that carries an older serial is
     * ignored.
     */
    private static int serial;
    private static boolean initialized;

    private JudgementManager() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        // interruptFalse is how a cancel reaches the damage event. An event with no amount, or a
        // victim that is not a server player, passes untouched.
        SkillEvents.SKILL_DAMAGE_POST_CALCULATION.register((storage, entity, source, amount) ->
                amount.isPresent() && entity instanceof ServerPlayer player && onHolderDamaged(player, source, amount.get(), amount::set) ? EventResult.interruptFalse() : EventResult.pass());
        // While the gamerule `execution` is false nothing takes a Final Corridor target below 1 HP before the corridor ends.
        SkillEvents.SKILL_DAMAGE_POST_CALCULATION.register((storage, entity, source, amount) -> {
            if (amount.isPresent() && entity.getPersistentData().getLong(CORRIDOR_UNTIL) > entity.level().getGameTime() && !entity.level().getGameRules().getBoolean(ModGameRules.EXECUTION))
                amount.set(Math.min(amount.get(), entity.getHealth() - 1F));
            return EventResult.pass();
        });
    }

    /** The holder is hit: Consequence on the attacker, the Dodge QTE (33% of direct hostile hits) and Last Breath. True cancels the hit. */
    private static boolean onHolderDamaged(ServerPlayer player, DamageSource source, float amount, Consumer<Float> set) {
        // Last Judgement takes precedence; with only Judgement, inst is that skill and ult is
        // false. fatal counts absorption, so at 10 HP plus 4 absorption a 14-damage hit is fatal.
        ManasSkillInstance lj = skill(player, true), inst = lj != null ? lj : skill(player, false);
        if (inst == null) return false;
        boolean ult = lj != null, fatal = amount >= player.getHealth() + player.getAbsorptionAmount();
        long now = player.level().getGameTime();
        LivingEntity attacker = source.getEntity() instanceof LivingEntity l && l != player ? l : null;
        // Each hit from a living attacker raises that attacker's Consequence by one, up to 10, and
        // keeps its mark alive for at least 200 ticks. The INTERNAL check stops a reapplied stored
        // hit from counting a second time.
        if (ult && attacker != null && !INTERNAL.contains(player.getUUID())) { Mark m = mark(attacker); m.consequence = Math.min(10, m.consequence + 1); m.until = Math.max(m.until, now + 200); }
        // A hit is held back only if the skill is toggled, the player is not frozen and no prompt
        // is already pending. The client gets 20 ticks, while the deadline allows 4 ticks more as
        // grace.
        if (attacker != null && inst.isToggled() && !INTERNAL.contains(player.getUUID()) && !TemporalStasisManager.isFrozen(player) && !QTES.containsKey(player.getUUID()) && player.getRandom().nextFloat() < 0.33F) {
            int key = player.getRandom().nextInt(4), duration = 20;
            QTES.put(player.getUUID(), new Qte(++serial, key, now + duration + 4, source, amount, fatal, ult, attacker));
            HubNetwork.sendJudgementQte(player, serial, key, duration);
            return true;
        }
        CompoundTag tag = inst.getOrCreateTag();
        // From here on, only fatal hits on a Last Judgement holder are affected. The INTERNAL
        // check above does not apply to Last Breath.
        if (!ult || !fatal) return false;
        // For the first 200 ticks of the 300-tick window, a fatal hit is cut to leave 1 HP and
        // still lands. Example: if Last Breath triggers at tick 1000, BREATH_UNTIL is 1300, so
        // hits are capped until tick 1200 and land normally after it.
        if (tag.getLong(BREATH_UNTIL) - 100 > now) { set.accept(Math.max(0F, player.getHealth() - 1F)); return false; }
        if (tag.getLong(BREATH_READY) > now) return false;
        // Triggering cancels the hit, sets health to 1 and blocks another trigger for 18000 ticks.
        tag.putLong(BREATH_UNTIL, now + 300);
        tag.putLong(BREATH_READY, now + 18_000);
        inst.markDirty();
        player.setHealth(1F);
        scene(player, 2, 40, "LAST BREATH");
        NewSkillSupport.send(player, "Last Breath: fifteen seconds for a final attempt.", ChatFormatting.AQUA);
        return true;
    }

    public static void handleQteAnswer(ServerPlayer player, int serial, int pressedKey) {
        Qte qte = QTES.get(player.getUUID());
        // A missing prompt or a non-matching serial means tick or an earlier reply already
        // resolved it, so the reply is dropped.
        if (qte == null || qte.serial() != serial) return;
        QTES.remove(player.getUUID());
        // A wrong key or a late reply lands the stored hit through internalHurt, so it neither
        // rolls a new prompt nor adds Consequence.
        if (pressedKey != qte.key() || player.level().getGameTime() > qte.deadline()) { internalHurt(player, qte.source(), qte.amount()); return; }
        ManasSkillInstance inst = skill(player, qte.ultimate());
        if (inst == null) return;
        CompoundTag tag = inst.getOrCreateTag();
        // Amplifier 4 is Resistance V, which cancels the damage that resistance applies to for
        // these 7 ticks.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 7, 4, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 1, false, true));
        restoreMagicules(player, qte.ultimate() ? 0.05D : 0.02D);
        tag.putInt(BAD_TIME, Math.min(5, tag.getInt(BAD_TIME) + 1));
        // Moves the Dodge recharge point to 100 ticks from now.
        tag.putLong(DODGE_AT, player.level().getGameTime() + 100);
        // Lethal dodges are counted only for Judgement, not for Last Judgement.
        if (qte.lethal() && !qte.ultimate()) tag.putInt(LETHAL_DODGES, tag.getInt(LETHAL_DODGES) + 1);
        if (qte.ultimate()) {
            scene(player, 2, 10, "PERFECT");
            // The counter strike grows with the attacker's KARMA: 3 KARMA gives 7 damage.
            if (qte.attacker().isAlive()) strike(player, qte.attacker(), 4F + mark(qte.attacker()).karma);
        }
        inst.addMasteryPoint(player);
        inst.markDirty();
        player.displayClientMessage(Component.literal("Perfect dodge.").withStyle(ChatFormatting.AQUA), true);
    }

    /** KARMA and its detonations, QTE timeouts, scheduled blasts/slams/cutscene steps and held bone walls. Call every server tick. */
    public static void tick(MinecraftServer server) {
        // Every loop in tick walks a copy, so entries can be removed and tasks can schedule new
        // ones during iteration.
        for (Map.Entry<UUID, Qte> e : List.copyOf(QTES.entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            // If the player left, or the attacker belongs to another server instance, the prompt
            // is dropped without applying the hit. An expired prompt lands its stored hit.
            if (player == null || e.getValue().attacker().getServer() != server) QTES.remove(e.getKey());
            else if (player.level().getGameTime() > e.getValue().deadline()) { QTES.remove(e.getKey()); internalHurt(player, e.getValue().source(), e.getValue().amount()); }
        }
        for (Task task : List.copyOf(TASKS)) {
            if (task.server() != server) TASKS.remove(task); // left over from a world that was closed
            else if (task.at() <= server.overworld().getGameTime()) { TASKS.remove(task); task.run().run(); }
        }
        for (Mark m : List.copyOf(MARKS.values())) {
            long now = m.target.level().getGameTime();
            if (!m.target.isAlive() || m.target.getServer() != server || (m.until <= now && m.blueSoulUntil <= now)) { MARKS.remove(m.target.getUUID()); continue; }
            // If KARMA lapses while Blue Soul keeps the mark alive, KARMA and Consequence are
            // cleared together.
            if (m.karma > 0 && m.until <= now) { m.karma = 0; m.consequence = 0; }
            // Every 40 ticks, each KARMA level drains 0.5% of maximum spiritual health and deals
            // 0.5% of maximum health. Example: 10 KARMA on a 40 HP target costs 2 HP per pulse,
            // delivered through internalHurt.
            if (m.karma > 0 && now >= m.nextPulse) {
                m.nextPulse = now + 40;
                IExistence ex = TensuraStorages.getExistenceFrom(m.target);
                ex.setSpiritualHealth(Math.max(0, ex.getSpiritualHealth() - m.target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.005D * m.karma));
                ex.markDirty();
                internalHurt(m.target, m.target.damageSources().magic(), m.target.getMaxHealth() * 0.005F * m.karma);
            }
        }
        for (ServerPlayer owner : List.copyOf(WALLS.values())) {
            if (!owner.isAlive()) { WALLS.remove(owner.getUUID()); continue; }
            Vec3 look = owner.getLookAngle();
            // Discards any projectile within 5 blocks of the owner's box that the owner did not
            // fire and that lies ahead of the owner's look, judged by a positive dot product. The
            // wall lasts until the owner dies or stopHeldBoneWall runs.
            for (Projectile p : owner.level().getEntitiesOfClass(Projectile.class, owner.getBoundingBox().inflate(5),
                    p -> p.getOwner() != owner && p.position().subtract(owner.position()).dot(look) > 0)) p.discard();
        }
    }

    /**
     * True only while internalHurt's hurt call is running for that entity.
     */
    public static boolean isInternalDamage(LivingEntity target) { return INTERNAL.contains(target.getUUID()); }

    /** Each direct hit adds KARMA (5 levels, 10 for Last Judgement); Blue Soul punishes movement, Consequence and No Mercy add weight. */
    public static float modifyOutgoing(ManasSkillInstance instance, LivingEntity user, LivingEntity target, float amount, boolean ultimate) {
        long now = user.level().getGameTime();
        Mark m = mark(target);
        // No Mercy counts only for Last Judgement, and only inside the 300-tick window that
        // useNoMercy sets.
        boolean noMercy = ultimate && instance.getOrCreateTag().getLong(NO_MERCY) > now;
        // A Last Judgement hit lifts the cap to 10 for the rest of the mark's life, and a later
        // Judgement hit never lowers it.
        m.max = Math.max(m.max, ultimate ? 10 : 5);
        addKarma(m, noMercy ? 2 : 1, now);
        if (m.blueSoulUntil > now) amount *= moving(target) ? 1.5F : 0.75F;
        if (ultimate) amount *= 1F + 0.05F * m.consequence;
        // The multipliers stack. A Last Judgement hit of 10 on a moving Blue Soul target with 4
        // Consequence under No Mercy gives 10 × 1.5 × 1.2 × 1.25 = 22.5. A target standing still
        // gets 0.75 in place of 1.5.
        return noMercy ? amount * 1.25F : amount;
    }

    public static void useBoneSpear(ManasSkillInstance instance, ServerPlayer player, int heldTicks) {
        if (!ready(instance, player, JudgementSkill.MODE_BONE_SPEAR)) return;
        // The held time picks the form: a tap (0 ticks) is the 10-block line, under 20 ticks is
        // the short front wall, and anything longer is the three tracking waves.
        if (heldTicks == 0) {
            for (LivingEntity e : inLine(player, 10)) strike(player, e, 6F);
            cool(instance, player, JudgementSkill.MODE_BONE_SPEAR, 2, "Bone Spear: a line of bones erupts.");
        } else if (heldTicks < 20) {
            Vec3 look = player.getLookAngle();
            for (LivingEntity e : NewSkillSupport.enemies(player, 4)) {
                if (e.position().subtract(player.position()).dot(look) <= 0) continue;
                strike(player, e, 8F);
                // Vanilla knockback pushes opposite to the vector given, so the negated look sends
                // targets away from the player.
                e.knockback(0.8D, -look.x, -look.z);
            }
            cool(instance, player, JudgementSkill.MODE_BONE_SPEAR, 4, "Bone Spear: a wall of bones.");
        } else {
            // The waves fire at 0, 10 and 20 ticks, and each wave gathers enemies within 16 blocks
            // again. The cooldown starts now, before any wave lands.
            for (int i = 0; i < 3; i++) later(player, i * 10, () -> { for (LivingEntity e : NewSkillSupport.enemies(player, 16)) strike(player, e, 4F); });
            cool(instance, player, JudgementSkill.MODE_BONE_SPEAR, 8, "Bone Spear: tracking bones rain down.");
        }
    }

    /** Marks the target's soul blue; Last Judgement's shift-use redirects an already blue soul once. */
    public static void useBlueSoul(ManasSkillInstance instance, ServerPlayer player, boolean ultimate) {
        // Targeting comes first, so a missing target is reported without checking the cooldown.
        LivingEntity target = target(player, 24);
        if (target == null || !ready(instance, player, JudgementSkill.MODE_BLUE_SOUL)) return;
        Mark m = mark(target);
        long now = player.level().getGameTime();
        // The redirect needs a live Blue Soul that has not yet been redirected. It sets no
        // cooldown and adds no mastery.
        if (ultimate && player.isShiftKeyDown() && m.blueSoulUntil > now && !m.redirected) {
            m.redirected = true;
            target.setDeltaMovement(player.getLookAngle().scale(2.0D));
            target.hurtMarked = true;
            strike(player, target, 6F);
            NewSkillSupport.send(player, "Blue Judgement: gravity redirected.", ChatFormatting.BLUE);
            return;
        }
        // Marking again refreshes the timer and re-arms the redirect.
        m.blueSoulUntil = now + (ultimate ? 300 : 200);
        m.redirected = false;
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ultimate ? 300 : 200, 0), player);
        NewSkillSupport.send(target, "Your soul turned blue. Stand still.", ChatFormatting.BLUE);
        cool(instance, player, JudgementSkill.MODE_BLUE_SOUL, 10, "Blue Soul: " + target.getName().getString() + " is bound by gravity.");
    }

    /** A blaster charges for one second while tracking its target, then fires: one initial and one sustained KARMA. */
    public static void useGasterBlaster(ManasSkillInstance instance, ServerPlayer player, boolean array) {
        if (!ready(instance, player, JudgementSkill.MODE_GASTER_BLASTER)) return;
        // The array form picks at most four enemies within 24 blocks; the single form has zero or
        // one target. Neither form sets a cooldown when the list is empty.
        List<LivingEntity> targets = array ? NewSkillSupport.enemies(player, 24).stream().limit(4).toList() : Stream.ofNullable(NewSkillSupport.target(player, 24)).toList();
        if (targets.isEmpty()) { NewSkillSupport.send(player, "No target for the blaster.", ChatFormatting.GRAY); return; }
        // Each blast fires 20 ticks later and is skipped if its target has died or is more than 32
        // blocks away.
        for (LivingEntity t : targets) later(player, 20, () -> {
            if (!t.isAlive() || t.distanceToSqr(player) > 32 * 32) return;
            strike(player, t, array ? 8F : 10F);
            addKarma(mark(t), 1, t.level().getGameTime());
        });
        cool(instance, player, JudgementSkill.MODE_GASTER_BLASTER, array ? 15 : 8, (array ? "Gaster Array: " : "Gaster Blaster: ") + targets.size() + " charging.");
    }

    /** Eight-block teleport; two charges when mastered (or for Last Judgement); a charge returns five seconds later. */
    public static void useDodge(ManasSkillInstance instance, ServerPlayer player, int heldTicks, boolean ultimate) {
        CompoundTag tag = instance.getOrCreateTag();
        long now = player.level().getGameTime();
        int max = ultimate || instance.isMastered(player) ? 2 : 1, spent = tag.getInt(DODGE_SPENT);
        // Each full 100-tick period since DODGE_AT returns one charge. Example: 2 spent, DODGE_AT
        // 1000, now 1150; the first pass leaves 1 spent and DODGE_AT 1100, the second leaves 0
        // spent and 1200, and the loop stops.
        while (spent > 0 && now >= tag.getLong(DODGE_AT)) { spent--; tag.putLong(DODGE_AT, tag.getLong(DODGE_AT) + 100); }
        if (spent >= max) { player.displayClientMessage(Component.literal("No Dodge charge left.").withStyle(ChatFormatting.GRAY), true); return; }
        // Only the horizontal part of the look is used. Sneaking reverses it, and Last Judgement
        // held for 10 ticks doubles the distance to 16.
        Vec3 look = player.getLookAngle().multiply(1, 0, 1).normalize();
        double distance = ultimate && heldTicks >= 10 ? 16 : 8;
        if (player.isShiftKeyDown()) look = look.scale(-1);
        Vec3 to = player.position().add(look.scale(distance));
        // The player's box is tested at the destination, and any collision refuses the dodge
        // without spending a charge.
        if (!player.level().noCollision(player, player.getBoundingBox().move(to.subtract(player.position())))) { player.displayClientMessage(Component.literal("No room to dodge there.").withStyle(ChatFormatting.GRAY), true); return; }
        // A cancelled teleport event also ends the use without spending a charge.
        if (NeoForge.EVENT_BUS.post(new EntityTeleportEvent(player, to.x, to.y, to.z)).isCanceled()) return;
        player.teleportTo(to.x, to.y, to.z);
        player.fallDistance = 0;
        tag.putInt(DODGE_SPENT, spent + 1);
        // The recharge timer starts only when the first charge is spent. With a charge already
        // spent, the running timer keeps going.
        if (spent == 0) tag.putLong(DODGE_AT, now + 100);
        instance.addMasteryPoint(player);
        instance.markDirty();
    }

    /** Gravity Flip launches and slams; Gravity Sentence picks slam (sneak), throw (sprint) or launch by movement. */
    public static void useGravity(ManasSkillInstance instance, ServerPlayer player, int heldTicks, boolean ultimate) {
        LivingEntity target = target(player, 16);
        if (target == null || !ready(instance, player, JudgementSkill.MODE_GRAVITY_FLIP)) return;
        // With Last Judgement, sneaking slams the target down and sprinting throws it along the
        // look. Otherwise the target is launched, then slammed 15 ticks later for 8, or 12 with
        // Last Judgement.
        if (ultimate && player.isShiftKeyDown()) {
            target.setDeltaMovement(0, -3, 0);
            strike(player, target, 12F);
        } else if (ultimate && player.isSprinting()) {
            target.setDeltaMovement(player.getLookAngle().scale(2.5D));
            strike(player, target, 10F);
        } else {
            target.setDeltaMovement(0, 1.5D, 0);
            later(player, 15, () -> { if (target.isAlive()) { target.setDeltaMovement(0, -3, 0); target.hurtMarked = true; strike(player, target, ultimate ? 12F : 8F); } });
        }
        // hurtMarked makes the server send the new velocity to clients.
        target.hurtMarked = true;
        cool(instance, player, JudgementSkill.MODE_GRAVITY_FLIP, 6, ultimate ? "Gravity Sentence." : "Gravity Flip.");
    }

    /** The corridor cinematic and execution (gamerule `execution`), or Overloaded KARMA when its conditions are not met. */
    public static void useFinalCorridor(ManasSkillInstance instance, ServerPlayer player, boolean ultimate) {
        int mode = ultimate ? LastJudgementSkill.MODE_FINAL_CORRIDOR : JudgementSkill.MODE_FINAL_CORRIDOR;
        LivingEntity target = target(player, 16);
        if (target == null || !ready(instance, player, mode)) return;
        Mark m = mark(target);
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        boolean weak = target.getHealth() < target.getMaxHealth() / 2 || ex.getSpiritualHealth() < target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) / 2;
        // Both forms need five KARMA. Last Judgement also needs Really Bad Time at 5 and
        // Consequence at 10. Judgement needs HP or SHP below half, and a Blue Soul cast at some
        // point on this mark, since blueSoulUntil stays nonzero after it lapses.
        String missing = m.karma < 5 ? "five KARMA" : ultimate ? (instance.getOrCreateTag().getInt(BAD_TIME) < 5 ? "Really Bad Time level five"
                : m.consequence < 10 ? "ten Consequence" : null) : !weak ? "HP or SHP below half" : m.blueSoulUntil == 0 ? "a prior Blue Soul" : null;
        if (missing != null) {
            // Failing fills KARMA to the mark's cap and still sets a 30 cooldown.
            addKarma(m, m.max, player.level().getGameTime());
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1), player);
            cool(instance, player, mode, 30, "The corridor needs " + missing + ". Overloaded KARMA instead.");
            return;
        }
        instance.getOrCreateTag().putInt(BAD_TIME, 0);
        // The 140-tick window makes the damage hook in init cap hits on the target through the six
        // strikes while execution is false.
        target.getPersistentData().putLong(CORRIDOR_UNTIL, player.level().getGameTime() + 140);
        // Amplifier 9 slowness for 170 ticks holds both entities in place past the final step at
        // 160.
        for (LivingEntity e : List.of(player, target)) {
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 170, 9, false, false));
            e.sendSystemMessage(Component.literal(player.getName().getString() + ": \"Every consequence comes home. This corridor is where yours ends.\"").withStyle(ChatFormatting.AQUA));
        }
        both(player, target, 1, 40, player.getName().getString());
        later(player, 40, () -> both(player, target, 2, 20, ""));
        later(player, 60, () -> both(player, target, 3, 60, "THE FINAL CORRIDOR"));
        // Six strikes at ticks 60 to 110, each adding one KARMA.
        for (int i = 0; i < 6; i++) later(player, 60 + i * 10, () -> { if (target.isAlive()) { strike(player, target, 4F); addKarma(mark(target), 1, target.level().getGameTime()); } });
        later(player, 120, () -> both(player, target, 4, 20, ""));
        later(player, 140, () -> {
            both(player, target, 6, 20, "...");
            if (!target.isAlive()) return;
            // Under the gamerule, Float.MAX_VALUE is dealt through internalHurt; otherwise the
            // target is set to 1 HP.
            if (player.level().getGameRules().getBoolean(ModGameRules.EXECUTION)) internalHurt(target, player.damageSources().genericKill(), Float.MAX_VALUE);
            else target.setHealth(1F);
        });
        // Scene 0 with 0 ticks is the last cutscene message sent.
        later(player, 160, () -> both(player, target, 0, 0, ""));
        cool(instance, player, mode, ultimate ? 180 : 120, "The Final Corridor closes around " + target.getName().getString() + ".");
    }

    public static void useNoMercy(ManasSkillInstance instance, ServerPlayer player) {
        if (!ready(instance, player, LastJudgementSkill.MODE_NO_MERCY)) return;
        // modifyOutgoing reads this stamp for 300 ticks of doubled KARMA and 1.25 times damage.
        instance.getOrCreateTag().putLong(NO_MERCY, player.level().getGameTime() + 300);
        cool(instance, player, LastJudgementSkill.MODE_NO_MERCY, 120, "No Mercy: every hit carries double KARMA for 15 seconds.");
    }

    /** Held past half a second (no sneak): the projectile-blocking wall. Released: line (<0.5 s), rain (<2 s) or cage. */
    public static boolean useBoneDominion(ManasSkillInstance instance, ServerPlayer player, int heldTicks) {
        // At exactly 10 held ticks without sneaking, the wall rises. This path skips the cooldown
        // check and sets no cooldown.
        if (!player.isShiftKeyDown() && heldTicks == 10 && !WALLS.containsKey(player.getUUID())) {
            WALLS.put(player.getUUID(), player);
            player.displayClientMessage(Component.literal("Bone Dominion: a semicircular wall rises.").withStyle(ChatFormatting.AQUA), true);
            return true;
        }
        if (!ready(instance, player, LastJudgementSkill.MODE_BONE_DOMINION)) return false;
        if (heldTicks < 10) {
            for (LivingEntity e : inLine(player, 16)) strike(player, e, 10F);
            cool(instance, player, LastJudgementSkill.MODE_BONE_DOMINION, 2, "Bone Dominion: line.");
        } else if (heldTicks < 40) {
            for (int i = 0; i < 3; i++) later(player, i * 10, () -> { for (LivingEntity e : NewSkillSupport.enemies(player, 20)) strike(player, e, 5F); });
            cool(instance, player, LastJudgementSkill.MODE_BONE_DOMINION, 6, "Bone Dominion: rain.");
        } else {
            LivingEntity target = target(player, 16);
            // Returns false when no cage target is found, the same as when the art is on cooldown.
            if (target == null) return false;
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 9), player);
            strike(player, target, 6F);
            cool(instance, player, LastJudgementSkill.MODE_BONE_DOMINION, 10, "Bone Dominion: cage.");
        }
        return true;
    }

    public static void stopHeldBoneWall(ServerPlayer player) {
        if (WALLS.remove(player.getUUID()) != null) player.displayClientMessage(Component.literal("The bone wall crumbles.").withStyle(ChatFormatting.GRAY), true);
    }

    // --- helpers

    private static ManasSkillInstance skill(LivingEntity entity, boolean ultimate) {
        // Returns null when the entity lacks that exact skill. Last Judgement and Judgement are
        // looked up separately.
        return SkillAPI.getSkillsFrom(entity).getSkill((ultimate ? ModSkills.LAST_JUDGEMENT : ModSkills.JUDGEMENT).getId()).orElse(null);
    }

    // A reloaded world or a respawned player is a new object under the same UUID: its marks start afresh.
    private static Mark mark(LivingEntity target) {
        Mark m = MARKS.get(target.getUUID());
        if (m == null || m.target != target) MARKS.put(target.getUUID(), m = new Mark(target));
        return m;
    }

    private static void addKarma(Mark m, int levels, long now) {
        // Each addition refreshes the 200-tick KARMA window. A pulse is scheduled 40 ticks out
        // only when none is pending, so a new mark (nextPulse 0) first detonates 40 ticks after
        // its first KARMA, and repeated hits do not push that back.
        m.karma = Math.min(m.max, m.karma + levels);
        m.until = now + 200;
        if (m.nextPulse <= now) m.nextPulse = now + 40;
    }

    /**
     * Sprinting, being off the ground, or horizontal speed above 0.01 blocks per tick all count as
     * moving.
     */
    private static boolean moving(LivingEntity e) { return e.isSprinting() || !e.onGround() || e.getDeltaMovement().horizontalDistanceSqr() > 1.0E-4; }

    private static void strike(ServerPlayer player, LivingEntity target, float damage) {
        // Cleared so that strikes in quick succession are not absorbed by the target's
        // invulnerability frames.
        target.invulnerableTime = 0;
        target.hurt(player.damageSources().playerAttack(player), damage);
    }

    /** A hit the Judgement hooks let through untouched: a missed QTE's stored hit, KARMA detonations, the execution. */
    private static void internalHurt(LivingEntity target, DamageSource source, float amount) {
        INTERNAL.add(target.getUUID());
        // finally clears the entry even if hurt throws, so the entity is not left flagged as
        // internal.
        try { target.invulnerableTime = 0; target.hurt(source, amount); } finally { INTERNAL.remove(target.getUUID()); }
    }

    private static void restoreMagicules(LivingEntity entity, double fraction) {
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        // Adds a fraction of the maximum, capped at the maximum: 5% of 10000 restores 500.
        ex.setMagicule(Math.min(EnergyHelper.getMaxMagicule(entity), ex.getMagicule() + EnergyHelper.getMaxMagicule(entity) * fraction));
        ex.markDirty();
    }

    private static LivingEntity target(ServerPlayer player, double range) {
        LivingEntity target = NewSkillSupport.target(player, range);
        if (target == null) player.displayClientMessage(Component.literal("No target.").withStyle(ChatFormatting.GRAY), true);
        return target;
    }

    private static List<LivingEntity> inLine(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition(), look = player.getLookAngle().normalize();
        return NewSkillSupport.enemies(player, range).stream().filter(e -> {
            // Measured from the eye to the target's mid-height. The target is hit if it lies
            // ahead, within range along the look, and at most 1.5 blocks from the look axis.
            // Example: 5 blocks ahead and 1 off the axis hits; 2 off misses.
            Vec3 to = e.position().add(0, e.getBbHeight() / 2, 0).subtract(eye);
            double along = to.dot(look);
            return along > 0 && along <= range && to.subtract(look.scale(along)).lengthSqr() <= 1.5D * 1.5D;
        }).toList();
    }

    private static boolean ready(ManasSkillInstance instance, ServerPlayer player, int mode) {
        if (!instance.onCoolDown(mode)) return true;
        player.displayClientMessage(Component.literal("That art is still recovering.").withStyle(ChatFormatting.GRAY), true);
        return false;
    }

    private static void cool(ManasSkillInstance instance, ServerPlayer player, int mode, int seconds, String message) {
        // Cooldown and mastery are applied when the art starts, even if its scheduled parts later
        // miss.
        instance.setCoolDown(seconds, mode);
        instance.addMasteryPoint(player);
        player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.AQUA), true);
    }

    private static void later(Entity anchor, int ticks, Runnable run) {
        // Timed on the overworld clock whatever dimension the anchor is in. The server is stored
        // so tick can drop tasks left behind when it changes.
        TASKS.add(new Task(anchor.getServer().overworld().getGameTime() + ticks, anchor.getServer(), run));
    }

    private static void scene(LivingEntity e, int scene, int ticks, String text) {
        // Only players receive cutscene packets; other entities are skipped.
        if (e instanceof ServerPlayer p) HubNetwork.sendJudgementCutscene(p, scene, ticks, text);
    }

    private static void both(LivingEntity a, LivingEntity b, int scene, int ticks, String text) { scene(a, scene, ticks, text); scene(b, scene, ticks, text); }
}
