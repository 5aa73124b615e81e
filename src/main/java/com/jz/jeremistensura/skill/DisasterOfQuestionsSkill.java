/*
 * Implements a four-mode ultimate skill built around "seals" that the player breaks by asking
 * beings questions, each break restoring part of an EP value snapshotted when the skill is
 * learned. A non-player target answers by a configured chance. A player target is marked with a
 * requester and a deadline, and handlePlayerAnswer completes the exchange when that player chats
 * in time. Asked targets, the seal count and the count of player answers live in the asker's
 * persistent data and are cleared by resetOnDeath. nextMode stamps the switch time so that
 * onPressed ignores presses in the next two ticks. The cannon mode requires enough seals, counted
 * as the larger of this skill's own count and ReturnerData's.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.returner.ReturnerData;
import com.jz.jeremistensura.returner.ReturnerManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class DisasterOfQuestionsSkill extends Skill {
    /**
     * Broken-seal count, kept between 0 and 30 by breakSeal.
     */
    public static final String SEALS = "JeremisQuestionSeals";
    /**
     * List of UUID strings of targets already asked; each may be asked only once until
     * resetOnDeath clears it.
     */
    private static final String ASKED = "JeremisQuestionAskedEntities";
    public DisasterOfQuestionsSkill() { super(SkillType.ULTIMATE); }
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/disaster_of_questions.png");
    }
    @Override public double getDefaultAcquiringMagiculeCost() { return 1_700_000; }
    public int getMaxMastery() { return 2000; }
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }
    public int getModes(ManasSkillInstance instance) { return 4; }
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        instance.getOrCreateTag().putLong("JeremisModeSwitchTick", entity.level().getGameTime());
        instance.markDirty();
        // Uses a fixed 4, the same count that getModes returns.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), 4);
    }
    @Override public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "disaster_of_questions.subspace_inventory";
            case 1 -> "disaster_of_questions.ask_question";
            case 2 -> "disaster_of_questions.summon_holy_weapon";
            case 3 -> "disaster_of_questions.ultimate_red_fire_cannon";
            default -> super.getModeId(instance, mode);
        };
    }
    @Override public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (entity instanceof ServerPlayer player) {
            // Snapshot that breakSeal restores from: the larger of current max EP and the stored
            // returner peak.
            player.getPersistentData().putDouble("JeremisDisasterQuestionsStoredEP",
                    Math.max(EnergyHelper.getMaxEP(player), player.getPersistentData().getDouble("JeremisReturnerPeakEP")));
            player.getPersistentData().putInt(SEALS, 0);
        }
    }
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        // A press within 2 ticks of a mode switch is ignored: after a switch at tick 100, presses
        // at 101 and 102 do nothing and one at 103 acts.
        if (entity.level().getGameTime() - instance.getOrCreateTag().getLong("JeremisModeSwitchTick") <= 2L) return;
        if (mode==0) { NewSkillSupport.send(player,"Subspace Inventory is linked to the Returner's persistent vault.", ChatFormatting.DARK_AQUA); ReturnerManager.openPersistentSubspace(player); }
        else if (mode==1) ask(instance, player);
        else if (mode==2) summonWeapon(instance, player);
        else ultimateCannon(instance, player);
    }
    private void ask(ManasSkillInstance instance, ServerPlayer player) {
        if (instance.onCoolDown(1)) return;
        LivingEntity target = NewSkillSupport.target(player, 12);
        if (target == null) { NewSkillSupport.send(player,"No thinking being is in sight.",ChatFormatting.RED); return; }
        ListTag asked = player.getPersistentData().getList(ASKED, Tag.TAG_STRING);
        String key = target.getUUID().toString();
        // A repeat target is rejected before any roll, and no cooldown is set in that case.
        for (int i = 0; i < asked.size(); i++) if (key.equals(asked.getString(i))) {
            NewSkillSupport.send(player,"That entity has already answered in this return cycle.",ChatFormatting.RED); return;
        }
        // The target is recorded before the outcome is known, so one that refuses cannot be asked
        // again in this cycle.
        asked.add(StringTag.valueOf(key));
        player.getPersistentData().put(ASKED, asked);
        // Players never answer automatically; they can only answer through chat.
        boolean answered = !(target instanceof Player)
                && player.getRandom().nextDouble() < FeatureConfig.questionAnswerChance();
        if (target instanceof Player) {
            NewSkillSupport.send(player,"The player must answer your question in chat within 30 seconds.",ChatFormatting.YELLOW);
            target.getPersistentData().putUUID("JeremisQuestionRequester", player.getUUID());
            // 600 ticks is the 30 seconds named in the message.
            target.getPersistentData().putLong("JeremisQuestionDeadline", player.level().getGameTime() + 600);
        } else if (answered) breakSeal(instance, player);
        else NewSkillSupport.send(player,"The target refused or could not answer.",ChatFormatting.GRAY);
        // The cooldown applies after each of the three outcomes, but not after the early returns
        // above.
        instance.setCoolDown(60,1);
    }
    public static void breakSeal(ManasSkillInstance instance, ServerPlayer player) {
        // At most 30 seals. The restored EP is stored × min(1.5, seals × 0.05), and Math.max means
        // EP is never lowered: with 1,000,000 stored and 10 seals the floor is 500,000, so an EP
        // of 600,000 stays unchanged.
        int seals = Math.min(30, player.getPersistentData().getInt(SEALS) + 1);
        player.getPersistentData().putInt(SEALS, seals);
        double stored = player.getPersistentData().getDouble("JeremisDisasterQuestionsStoredEP");
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setEP(Math.max(existence.getEP(), stored * Math.min(1.5, seals * 0.05)));
        existence.markDirty(); instance.addMasteryPoint(player); instance.markDirty();
        // The shown percentage is seals × 5, so it reaches 150% at 30 seals, matching the 1.5 cap.
        NewSkillSupport.send(player,"A seal broke. Restored status: "+(seals*5)+"% ("+seals+"/30).",ChatFormatting.GOLD);
    }
    public static boolean handlePlayerAnswer(ServerPlayer answering, Component message) {
        CompoundTag data = answering.getPersistentData();
        // With no pending question or a passed deadline the chat line is not treated as an answer,
        // and stale tags are left in place.
        if (!data.hasUUID("JeremisQuestionRequester")
                || data.getLong("JeremisQuestionDeadline") < answering.level().getGameTime()) return false;
        String text = message.getString().trim();
        // A reply shorter than two characters after trimming leaves the question pending.
        if (text.length() < 2 || answering.getServer() == null) return false;
        ServerPlayer requester = answering.getServer().getPlayerList().getPlayer(data.getUUID("JeremisQuestionRequester"));
        // The tags are removed before the requester is looked up, so an answer still uses up the
        // question when the requester is offline.
        data.remove("JeremisQuestionRequester");
        data.remove("JeremisQuestionDeadline");
        if (requester == null) return false;
        int playerAnswers = requester.getPersistentData().getInt("JeremisQuestionPlayerAnswers");
        // At most five player answers per cycle; the counter is checked before it is raised, and
        // resetOnDeath sets it back to 0.
        if (playerAnswers >= 5) {
            NewSkillSupport.send(requester, "Only five seals per return cycle may come from players.", ChatFormatting.RED);
            return false;
        }
        Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(requester)
                .getSkill(ModSkills.DISASTER_OF_QUESTIONS.get());
        // A requester who no longer has the skill gets nothing, and the counter is not raised.
        if (instance.isEmpty()) return false;
        requester.getPersistentData().putInt("JeremisQuestionPlayerAnswers", playerAnswers + 1);
        breakSeal(instance.get(), requester);
        return true;
    }
    /**
     * Clears the seals, the asked list and the player-answer count, but keeps the stored EP
     * snapshot.
     */
    public static void resetOnDeath(ServerPlayer player) {
        player.getPersistentData().putInt(SEALS, 0);
        player.getPersistentData().remove(ASKED);
        player.getPersistentData().putInt("JeremisQuestionPlayerAnswers", 0);
    }
    private void summonWeapon(ManasSkillInstance instance, ServerPlayer player) {
        if (instance.onCoolDown(2)) return;
        // 4800 ticks is 240 seconds; amplifiers 3 and 1 are Strength IV and Resistance II.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 4800, 3));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 4800, 1));
        player.getPersistentData().putLong("JeremisHolyWeaponUntil", player.level().getGameTime() + 4800);
        instance.setCoolDown(150,2); NewSkillSupport.send(player,"The Holy Weapon manifested for 240 seconds.",ChatFormatting.GOLD);
    }
    private void ultimateCannon(ManasSkillInstance instance, ServerPlayer player) {
        int seals = Math.max(player.getPersistentData().getInt(SEALS), ReturnerData.get(player).brokenSeals());
        // The checks run left to right, so magicules are spent only when the cooldown is over and
        // enough seals exist.
        if (instance.onCoolDown(3)||seals<ReturnerConfig.startingSeals()||!NewSkillSupport.consumeMagicules(player,500_000)) return;
        for (LivingEntity target : NewSkillSupport.enemies(player, 60))
            if (target.position().subtract(player.position()).normalize().dot(player.getLookAngle()) > .85) {
                target.setRemainingFireTicks(600);
                // 600 ticks of fire is 30 seconds.
                target.hurt(player.damageSources().magic(), 1050);
            }
        NewSkillSupport.lineParticles(player, 60, ParticleTypes.FLAME);
        // The cooldown and the mastery point are applied even when no enemy was in the cone.
        instance.setCoolDown(300,3); instance.addMasteryPoint(player);
    }
}
