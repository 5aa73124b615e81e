/*
 * Enforces a single owner per world for the Return by Death skill and runs its abilities. init
 * registers event hooks once. The damage hook catches a hit that would kill the holder and sends
 * them back to a recorded point. The chat hook blocks talk about the skill. The Owner record lives
 * in the overworld's saved data and is the shared state. onLearn and tickSkill claim it, and
 * UNLOCK_SKILL and tickSkill push out anyone else. tickSkill fills a per-instance position history
 * that returnToPast later reads and clears, setting the cooldown timestamp that both the
 * fatal-damage path and Forced Return check.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.registry.ModSounds;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.ChatEvent;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.saveddata.SavedData;

/** Return by Death: one owner per world, a personal position history and the return from fatal damage. */
public final class ReturnByDeathManager {
    /**
     * Keys inside the skill instance's tag. READY_AT holds the game time from which a return is
     * allowed again. SCENT_MASTERY holds the game time before which Witch's Scent mastery is not
     * awarded again.
     */
    private static final String HISTORY = "History", READY_AT = "ReturnReadyAt", KILLERS = "RecordedKillers",
            SCENT_MASTERY = "ScentMasteryAt", HEART_TARGET = "HeartStopperTarget";
    /**
     * Kept in the victim entity's persistent data, not in a skill tag, so it works on any entity
     * hit by Heart Stopper.
     */
    private static final String PD_SILENCED = "JeremisHeartStopperSilencedUntil";
    /**
     * 200 seconds at 20 ticks per second, i.e. 4000 ticks between returns.
     */
    private static final int COOLDOWN_TICKS = 200 * 20;
    /**
     * Guards init so a repeated call does not register every listener a second time.
     */
    private static boolean initialized;

    private ReturnByDeathManager() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.UNLOCK_SKILL.register((instance, entity, message) -> {
            // Only this skill's unlock is examined, and only on a logical server where Owner data
            // exists.
            if (!ModSkills.RETURN_BY_DEATH.getId().equals(instance.getSkillId()) || entity.level().getServer() == null) return EventResult.pass();
            UUID owner = Owner.get(entity.level().getServer()).owner;
            // An unclaimed world, or the current owner re-unlocking, proceeds normally; the claim
            // itself is made by onLearn or tickSkill.
            if (owner == null || owner.equals(entity.getUUID())) return EventResult.pass();
            NewSkillSupport.send(entity, "Return by Death already belongs to someone in this world. The Witch's favour was revoked.", ChatFormatting.DARK_PURPLE);
            // The replacement is queued on the server rather than learned inside the unlock event
            // that is being refused.
            if (entity instanceof ServerPlayer player) player.getServer().execute(() -> grantReplacement(player));
            // Refusing the unlock means the second player never holds the skill.
            return EventResult.interruptFalse();
        });
        // Plunder is refused only when the selected skill is this one; other skills of the same
        // victim can still be taken.
        TensuraSkillEvents.SKILL_PLUNDER.register((victim, plunderer, canSteal, selected) ->
                selected.isPresent() && ModSkills.RETURN_BY_DEATH.getId().equals(selected.get().getRegistryName()) ? EventResult.interruptFalse() : EventResult.pass());
        // Refuses every skill activation, not only this skill's, while the entity's silence
        // timestamp is in the future; Heart Stopper sets it 400 ticks (20 seconds) ahead.
        SkillEvents.ACTIVATE_SKILL.register((selected, entity, heldTicks, mode) ->
                entity.getPersistentData().getLong(PD_SILENCED) > entity.level().getGameTime() ? EventResult.interruptFalse() : EventResult.pass());
        SkillEvents.SKILL_DAMAGE_POST_CALCULATION.register((storage, entity, source, amount) -> {
            // No part of the damage logic runs unless PaidServiceManager reports the service
            // active for this server.
            if (amount.isEmpty() || entity.level().getServer() == null || !PaidServiceManager.isActive(entity.level().getServer())) return EventResult.pass();
            // Absorption counts toward survival: with 12 health and 4 absorption, a 16 damage hit
            // is fatal and a 15.9 hit is not.
            boolean fatal = amount.get() >= entity.getHealth() + entity.getAbsorptionAmount();
            // Runs before and independently of the victim's own return. A killer holding the skill
            // earns mastery for landing a fatal blow on someone listed in its own KILLERS list,
            // meaning someone whose fatal hit once sent it back.
            if (fatal && source.getEntity() instanceof LivingEntity killer) {
                instance(killer).ifPresent(inst -> { if (DivineBlessingSkill.readStringList(inst.getOrCreateTag(), KILLERS).contains(entity.getUUID().toString())) mastery(inst, killer, "You defeated one who once killed you."); });
            }
            Optional<ManasSkillInstance> own = instance(entity);
            // Only a ServerPlayer holder can return, because returnToPast teleports and messages
            // through ServerPlayer.
            if (!fatal || own.isEmpty() || !(entity instanceof ServerPlayer player)) return EventResult.pass();
            // During the 4000-tick cooldown the hit is allowed to go through.
            if (own.get().getOrCreateTag().getLong(READY_AT) > entity.level().getGameTime()) return EventResult.pass();
            List<String> killers = DivineBlessingSkill.readStringList(own.get().getOrCreateTag(), KILLERS);
            // Each killer is stored once by UUID string, and self-inflicted fatal damage is not
            // recorded.
            if (source.getEntity() instanceof LivingEntity killer && killer != entity && !killers.contains(killer.getUUID().toString())) {
                killers.add(killer.getUUID().toString());
                DivineBlessingSkill.writeStringList(own.get().getOrCreateTag(), KILLERS, killers);
            }
            returnToPast(own.get(), player, "Return by Death");
            // Interrupting after the restore is what keeps this fatal hit from being applied.
            return EventResult.interruptFalse();
        });
        // Unspeakable Secret: the authority cannot be revealed.
        ChatEvent.RECEIVED.register((player, component) -> {
            // Locale.ROOT keeps the case-insensitive match independent of the server's default
            // locale.
            String text = component.getString().toLowerCase(Locale.ROOT);
            // Only holders with the service active are checked, and only for these three exact
            // phrases after lowercasing.
            if (instance(player).isEmpty() || !PaidServiceManager.isActive(player) || !(text.contains("return by death") || text.contains("returned from death") || text.contains("i came back from death")))
                return EventResult.pass();
            player.sendSystemMessage(Component.literal("[Unspeakable Secret] A hand closes around your heart. The words never leave your mouth.").withStyle(ChatFormatting.DARK_PURPLE));
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0));
            // The chat message is cancelled, so nobody else receives it; the sender gets only the
            // warning and three seconds of Darkness.
            return EventResult.interruptFalse();
        });
    }

    public static void onLearn(ManasSkillInstance instance, LivingEntity entity) {
        MinecraftServer server = entity.level().getServer();
        if (server == null) return;
        // An existing owner is kept. A different learner is later stripped by tickSkill's
        // once-a-second ownership check.
        if (Owner.get(server).owner == null) Owner.get(server).set(entity.getUUID());
    }

    public static void onForget(ManasSkillInstance instance, LivingEntity entity) {
        MinecraftServer server = entity.level().getServer();
        // Only the recorded owner forgetting the skill frees the world; any other forgetter is
        // ignored.
        if (server == null || !entity.getUUID().equals(Owner.get(server).owner)) return;
        Owner.get(server).set(null);
        NewSkillSupport.send(entity, "Return by Death left you. Another may now be chosen by the Witch.", ChatFormatting.DARK_PURPLE);
    }

    /** `/jeremistensura admin returnbydeath release`: frees the world's ownership; an online holder loses the skill. */
    public static int adminRelease(CommandSourceStack source) {
        Owner data = Owner.get(source.getServer());
        UUID owner = data.owner;
        // An offline owner is not found, so their stored skill stays. If ownership is still
        // unclaimed when they next tick, tickSkill gives it back to them.
        ServerPlayer holder = owner == null ? null : source.getServer().getPlayerList().getPlayer(owner);
        if (holder != null) SkillAPI.getSkillsFrom(holder).forgetSkill(ModSkills.RETURN_BY_DEATH.getId());
        data.set(null);
        source.sendSuccess(() -> Component.literal(owner == null ? "Return by Death has no owner in this world." : "Return by Death ownership was released.").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        // Returns 1 when an owner was released and 0 when there was none, matching the two
        // messages.
        return owner == null ? 0 : 1;
    }

    /** Keeps the single ownership, records safe positions once a second; Witch's Scent draws nearby monsters every five seconds. */
    public static void tickSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Once a second: the first holder to tick claims an unclaimed world, and any other holder
        // forgets the skill and stops ticking here.
        if (entity.tickCount % 20 == 0 && entity.level().getServer() != null) {
            Owner data = Owner.get(entity.level().getServer());
            if (data.owner == null) data.set(entity.getUUID());
            else if (!data.owner.equals(entity.getUUID())) { SkillAPI.getSkillsFrom(entity).forgetSkill(ModSkills.RETURN_BY_DEATH.getId()); return; }
        }
        // A point counts as safe only when standing on ground, out of water and bubble columns,
        // and not burning; each point stores dimension, position and game time.
        if (entity.tickCount % 20 == 0 && entity.onGround() && !entity.isInWaterOrBubble() && entity.getRemainingFireTicks() <= 0) {
            CompoundTag point = new CompoundTag();
            point.putString("Dim", entity.level().dimension().location().toString());
            point.putDouble("X", entity.getX()); point.putDouble("Y", entity.getY()); point.putDouble("Z", entity.getZ());
            point.putLong("Time", entity.level().getGameTime());
            // History is capped at the 30 newest points, dropping from the front, so at one point
            // a second it spans about the last 30 safe seconds.
            ListTag history = instance.getOrCreateTag().getList(HISTORY, Tag.TAG_COMPOUND);
            history.add(point);
            while (history.size() > 30) history.remove(0);
            instance.getOrCreateTag().put(HISTORY, history);
        }
        // Every 100 ticks (5 seconds), each living Monster within 24 blocks is made to target the
        // holder and marked with Witch's Scent for 200 ticks.
        if (entity.tickCount % 100 == 0) {
            for (Monster monster : entity.level().getEntitiesOfClass(Monster.class, entity.getBoundingBox().inflate(24), LivingEntity::isAlive)) {
                monster.setTarget(entity);
                monster.addEffect(new MobEffectInstance(ModEffects.WITCH_SCENT, 200, 0));
            }
        }
    }

    /**
     * Mastery is earned when hurt by an attacker that carries Witch's Scent, at most once per 1200
     * ticks (one minute).
     */
    public static void onSkillDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        if (!(source.getEntity() instanceof LivingEntity attacker) || !attacker.hasEffect(ModEffects.WITCH_SCENT)) return;
        long now = entity.level().getGameTime();
        if (instance.getOrCreateTag().getLong(SCENT_MASTERY) > now) return;
        instance.getOrCreateTag().putLong(SCENT_MASTERY, now + 1200L);
        mastery(instance, entity, "You fought what the Witch's Scent drew to you.");
    }

    public static boolean holdForcedReturn(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (!(entity instanceof ServerPlayer player)) return false;
        // wait is in ticks, and (wait + 19) / 20 rounds up to whole seconds: 21 ticks shows 2
        // seconds, 20 ticks shows 1.
        long wait = instance.getOrCreateTag().getLong(READY_AT) - entity.level().getGameTime();
        if (wait > 0) {
            // heldTicks <= 1 limits the cooldown notice to the start of the hold instead of
            // repeating it every tick.
            if (heldTicks <= 1) NewSkillSupport.send(entity, "Return by Death recovers for " + (wait + 19) / 20 + " more seconds.", ChatFormatting.GRAY);
            return false;
        }
        // Returning true keeps the channel going. The action-bar counter appears at 0, 20 and 40
        // ticks as 0/3, 1/3 and 2/3.
        if (heldTicks < 60) {
            if (heldTicks % 20 == 0) player.displayClientMessage(Component.literal("Forced Return " + heldTicks / 20 + "/3").withStyle(ChatFormatting.DARK_PURPLE), true);
            return true;
        }
        // At 60 ticks the return fires without any fatal hit, and it uses the same cooldown as a
        // death return.
        returnToPast(instance, player, "Forced Return");
        return false;
    }

    /**
     * Needs full mastery and a target within 12 blocks. It stops the target's motion and applies
     * Slowness VII and Mining Fatigue IV for 100 ticks.
     */
    public static void useInvisibleGrasp(ManasSkillInstance instance, LivingEntity entity) {
        LivingEntity target = providenceTarget(instance, entity, ReturnByDeathSkill.MODE_INVISIBLE_GRASP);
        if (target == null) return;
        target.setDeltaMovement(0, 0, 0);
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 6), entity);
        target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 100, 3), entity);
        instance.setCoolDown(20, ReturnByDeathSkill.MODE_INVISIBLE_GRASP);
        NewSkillSupport.send(entity, "Invisible Grasp restrains " + target.getName().getString() + ".", ChatFormatting.DARK_PURPLE);
    }

    public static void useInvisiblePunch(ManasSkillInstance instance, LivingEntity entity) {
        LivingEntity target = providenceTarget(instance, entity, ReturnByDeathSkill.MODE_INVISIBLE_PUNCH);
        if (target == null) return;
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        // Removes 20% of the target's maximum spiritual health, clamped at 0. With a maximum of
        // 50, each punch takes 10, so five punches from full kill.
        ex.setSpiritualHealth(Math.max(0, ex.getSpiritualHealth() - target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.2D));
        ex.markDirty();
        if (ex.getSpiritualHealth() <= 0) target.kill();
        instance.setCoolDown(10, ReturnByDeathSkill.MODE_INVISIBLE_PUNCH);
        NewSkillSupport.send(entity, "Invisible Punch strikes " + target.getName().getString() + "'s soul.", ChatFormatting.DARK_PURPLE);
    }

    /** Twenty uninterrupted seconds looking at the target within 12 blocks, 5,000 Aura a second. */
    public static boolean holdHeartStopper(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        CompoundTag tag = instance.getOrCreateTag();
        LivingEntity looked = NewSkillSupport.target(entity, 12);
        // The target is chosen and stored only on the first tick of the hold. Later ticks compare
        // against that stored UUID, so looking at a different entity breaks the channel.
        if (heldTicks <= 1) {
            LivingEntity target = providenceTarget(instance, entity, ReturnByDeathSkill.MODE_HEART_STOPPER);
            if (target == null) return false;
            tag.putUUID(HEART_TARGET, target.getUUID());
        }
        // The channel ends as soon as the entity looked at within 12 blocks is missing or is not
        // the stored target.
        if (!tag.hasUUID(HEART_TARGET) || looked == null || !looked.getUUID().equals(tag.getUUID(HEART_TARGET))) {
            NewSkillSupport.send(entity, "Heart Stopper was interrupted: the target left your sight.", ChatFormatting.GRAY);
            tag.remove(HEART_TARGET);
            return false;
        }
        // Aura is charged on each tick divisible by 20, so a full channel costs about twenty 5,000
        // charges.
        if (heldTicks % 20 == 0 && !NewSkillSupport.consumeAura(entity, 5_000D)) {
            NewSkillSupport.send(entity, "Heart Stopper ended: not enough Aura.", ChatFormatting.RED);
            tag.remove(HEART_TARGET);
            return false;
        }
        // 400 ticks is the twenty seconds; until then the action bar shows the elapsed seconds out
        // of 20.
        if (heldTicks < 400) {
            if (heldTicks % 20 == 0 && entity instanceof ServerPlayer p) p.displayClientMessage(Component.literal("Heart Stopper " + heldTicks / 20 + "/20").withStyle(ChatFormatting.DARK_PURPLE), true);
            return true;
        }
        tag.remove(HEART_TARGET);
        // The success sound goes to both caster and target when they are players.
        for (LivingEntity e : List.of(entity, looked)) if (e instanceof ServerPlayer p) p.playNotifySound(ModSounds.HEART_STOPPER_SUCCESS.get(), SoundSource.PLAYERS, 1F, 1F);
        // A target whose maximum EP is at least the caster's survives. It loses all spiritual
        // health and takes 35% of max health as magic damage. It is also silenced and weakened for
        // 400 ticks.
        if (EnergyHelper.getMaxEP(looked) >= EnergyHelper.getMaxEP(entity)) {
            IExistence ex = TensuraStorages.getExistenceFrom(looked);
            ex.setSpiritualHealth(0);
            ex.markDirty();
            // Resetting invulnerableTime keeps the crushing hit from being ignored by the target's
            // recent-damage immunity.
            looked.invulnerableTime = 0;
            looked.hurt(entity.damageSources().magic(), looked.getMaxHealth() * 0.35F);
            looked.getPersistentData().putLong(PD_SILENCED, looked.level().getGameTime() + 400L);
            looked.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 400, 2), entity);
            NewSkillSupport.send(entity, looked.getName().getString() + " resisted instant death, but its heart was crushed.", ChatFormatting.DARK_PURPLE);
        } else {
            looked.kill();
            NewSkillSupport.send(entity, "Heart Stopper crushed " + looked.getName().getString() + "'s heart.", ChatFormatting.DARK_PURPLE);
        }
        // Success grants a mastery point directly and starts the mode's cooldown; the early exits
        // above do neither.
        instance.addMasteryPoint(entity);
        instance.setCoolDown(300, ReturnByDeathSkill.MODE_HEART_STOPPER);
        return false;
    }

    public static void releaseChannel(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Clears the stored target when the hold is released so a stale UUID does not remain in
        // the saved skill tag.
        instance.getOrCreateTag().remove(HEART_TARGET);
        instance.markDirty();
    }

    /** Back to a safe point about twenty seconds ago, fully restored, protected for three seconds; nearby hostiles are stunned. */
    private static void returnToPast(ManasSkillInstance instance, ServerPlayer player, String label) {
        long now = player.level().getGameTime();
        ListTag history = instance.getOrCreateTag().getList(HISTORY, Tag.TAG_COMPOUND);
        CompoundTag point = null;
        // Walks history from oldest to newest. The oldest point is taken as a fallback, and each
        // point at least 400 ticks old replaces it. At now = 10000 this picks the newest point
        // recorded at or before 9600, or the oldest point if every entry is younger.
        for (Tag t : history) if (point == null || ((CompoundTag) t).getLong("Time") <= now - 400L) point = (CompoundTag) t;
        // With an empty history or an unloaded dimension there is no teleport, but the restore
        // below still happens in place.
        ServerLevel level = point == null ? null : player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(point.getString("Dim"))));
        if (level != null) player.teleportTo(level, point.getDouble("X"), point.getDouble("Y"), point.getDouble("Z"), player.getYRot(), player.getXRot());
        player.setHealth(player.getMaxHealth());
        player.fallDistance = 0;
        player.setRemainingFireTicks(0);
        IExistence ex = TensuraStorages.getExistenceFrom(player);
        ex.setSpiritualHealth(player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        ex.setMagicule(EnergyHelper.getMaxMagicule(player));
        ex.setAura(EnergyHelper.getMaxAura(player));
        ex.markDirty();
        // Iterates over a copy because removing effects while iterating the live collection would
        // modify it mid-loop.
        for (MobEffectInstance effect : List.copyOf(player.getActiveEffects()))
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) player.removeEffect(effect.getEffect());
        // Resistance V for 60 ticks with no particles, so three seconds of protection after
        // arrival.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 4, false, false));
        // Only living Monster mobs within 16 blocks are affected, getting Slowness X and Weakness
        // V for three seconds.
        for (LivingEntity e : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(16), m -> m.isAlive() && m instanceof Monster)) {
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 9), player);
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 4), player);
        }
        // The cooldown starts from the return. Clearing the history means later returns use only
        // points recorded after this one.
        instance.getOrCreateTag().putLong(READY_AT, now + COOLDOWN_TICKS);
        history.clear();
        instance.getOrCreateTag().put(HISTORY, history);
        player.sendSystemMessage(Component.literal("[" + label + "] The world returns to a moment you already lived.").withStyle(ChatFormatting.DARK_PURPLE));
        // The null message awards mastery quietly; only the awakening notice can still appear.
        mastery(instance, player, null);
    }

    private static LivingEntity providenceTarget(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The Providence abilities all require the instance to be mastered, and the current
        // mastery is reported when it is not.
        if (!instance.isMastered(entity)) {
            NewSkillSupport.send(entity, "Invisible Providence awakens at 100 mastery (" + (int) instance.getMastery() + "/100).", ChatFormatting.GRAY);
            return null;
        }
        LivingEntity target = NewSkillSupport.target(entity, 12);
        if (target == null) NewSkillSupport.send(entity, "No target in sight.", ChatFormatting.GRAY);
        return target;
    }

    private static void mastery(ManasSkillInstance instance, LivingEntity entity, String why) {
        // Remembering the state before the point is added lets the awakening message fire only on
        // the transition to mastered.
        boolean was = instance.isMastered(entity);
        instance.addMasteryPoint(entity);
        instance.markDirty();
        if (why != null) NewSkillSupport.send(entity, why, ChatFormatting.DARK_PURPLE);
        if (!was && instance.isMastered(entity)) NewSkillSupport.send(entity, "Invisible Providence awakened.", ChatFormatting.LIGHT_PURPLE);
    }

    private static Optional<ManasSkillInstance> instance(LivingEntity entity) {
        // Uses existing storage, so an entity without skill storage just yields empty.
        SkillStorage storage = SkillAPI.existing(entity);
        return storage == null ? Optional.empty() : storage.getSkill(ModSkills.RETURN_BY_DEATH.getId());
    }

    /** A duplicate roll becomes another random ordinary Unique Skill. */
    private static void grantReplacement(ServerPlayer player) {
        // Skills the player already knows are removed from the pool; if none remain, no
        // replacement is granted.
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        List<ManasSkill> pool = new ArrayList<>(DivineBlessingSkill.ordinaryUniques());
        pool.removeIf(skill -> storage.getSkill(skill).isPresent());
        if (!pool.isEmpty()) storage.learnSkill(pool.get(player.getRandom().nextInt(pool.size())).createDefaultInstance(), Component.literal("A different Unique Skill answered instead."));
    }

    /** The world's single legitimate owner. */
    private static final class Owner extends SavedData {
        /**
         * Loads the owner only when the UUID key is present; otherwise owner stays null, meaning
         * unclaimed.
         */
        private static final SavedData.Factory<Owner> FACTORY = new SavedData.Factory<>(Owner::new, (tag, registries) -> {
            Owner data = new Owner();
            if (tag.hasUUID("Owner")) data.owner = tag.getUUID("Owner");
            return data;
        });
        UUID owner;

        /**
         * Always read from the overworld's data storage, so there is one record per server
         * whatever dimension the entity is in.
         */
        static Owner get(MinecraftServer server) { return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "jeremis_tensura_return_by_death"); }

        /**
         * setDirty ensures every change, including a release to null, is written on the next save.
         */
        void set(UUID id) { owner = id; setDirty(); }

        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // A null owner writes nothing, which loads back as null through the factory above.
            if (owner != null) tag.putUUID("Owner", owner);
            return tag;
        }
    }
}
