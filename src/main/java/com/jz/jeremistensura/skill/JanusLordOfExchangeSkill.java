/*
 * Runs a two-mode ultimate skill on top of EquivalentExchangeSkill, whose inherited helpers choose
 * exchangeable skills and carry out the swap. Both modes run only on the server, and each first
 * picks the living entity the holder targets within 8 blocks. Total Exchange passes both sides'
 * valid skill lists to performExchange. Stolen Throne makes the holder learn a timed copy of one
 * random target skill the holder lacks. Each failed attempt sets a short cooldown on its mode; a
 * success adds mastery and sets a longer one.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class JanusLordOfExchangeSkill extends EquivalentExchangeSkill {
    public static final int MODE_TOTAL_EXCHANGE = 0;
    public static final int MODE_STOLEN_THRONE = 1;

    public JanusLordOfExchangeSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/janus_lord_of_exchange.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 1500000;
    }

    @Override
    public int getMaxMastery() {
        return 5000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // With only two modes, both directions toggle; any value other than MODE_TOTAL_EXCHANGE
        // goes back to it.
        return currentMode == MODE_TOTAL_EXCHANGE ? MODE_STOLEN_THRONE : MODE_TOTAL_EXCHANGE;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Here, and in the cost and in onPressed, every mode other than Stolen Throne is treated
        // as Total Exchange.
        return mode == MODE_STOLEN_THRONE ? "janus.stolen_throne" : "janus.total_exchange";
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return mode == MODE_STOLEN_THRONE ? 150000 : 200000;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }

        if (mode == MODE_STOLEN_THRONE) {
            useStolenThrone(instance, entity);
        } else {
            useJanusExchange(instance, entity);
        }
    }

    private void useJanusExchange(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_TOTAL_EXCHANGE)) {
            return;
        }
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 8.0, false);
        // A miss, a dead target or a self-target still sets a 30 cooldown before returning.
        if (target == null || !target.isAlive() || target == entity) {
            instance.setCoolDown(30, MODE_TOTAL_EXCHANGE);
            send(entity, "Janus exchange missed.", ChatFormatting.RED, true);
            return;
        }
        // Only the target's list has to be non-empty; an empty list on the holder's side still
        // goes on to performExchange.
        List<ManasSkillInstance> userValid = validSkillCopies(entity, true);
        List<ManasSkillInstance> targetValid = validSkillCopies(target, true);
        if (targetValid.isEmpty()) {
            instance.setCoolDown(30, MODE_TOTAL_EXCHANGE);
            send(entity, "Target has no valid power to negotiate.", ChatFormatting.RED, true);
            return;
        }
        performExchange(entity, target, userValid, targetValid, true);
        recordDistinctExchange(instance, target);
        instance.addMasteryPoint(entity);
        // Mastery cuts the cooldown from 600 to 420.
        instance.setCoolDown(instance.isMastered(entity) ? 420 : 600, MODE_TOTAL_EXCHANGE);
        send(entity, "Janus rewrote ownership.", ChatFormatting.LIGHT_PURPLE, false);
        send(target, "Janus rewrote your ownership.", ChatFormatting.LIGHT_PURPLE, false);
    }

    private void useStolenThrone(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_STOLEN_THRONE)) {
            return;
        }
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 8.0, false);
        if (target == null || !target.isAlive() || target == entity) {
            instance.setCoolDown(20, MODE_STOLEN_THRONE);
            send(entity, "Stolen Throne found no target.", ChatFormatting.RED, true);
            return;
        }
        SkillStorage userStorage = SkillAPI.getSkillsFrom(entity);
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        List<ManasSkillInstance> choices = new ArrayList<>();
        // Candidates are the target's learned skills that are present and pass isExchangeable;
        // skills the holder already has are skipped.
        for (ManasSkillInstance targetSkill : targetStorage.getLearnedSkills()) {
            if (targetSkill == null || targetSkill.getSkill() == null || !isExchangeable(targetSkill, true)) {
                continue;
            }
            if (userStorage.getSkill(targetSkill.getSkill()).isPresent()) {
                continue;
            }
            choices.add(targetSkill);
        }
        if (choices.isEmpty()) {
            instance.setCoolDown(20, MODE_STOLEN_THRONE);
            send(entity, "No ability could be stolen.", ChatFormatting.RED, true);
            return;
        }
        ManasSkillInstance stolen = choices.get(entity.getRandom().nextInt(choices.size())).copy();
        // 600 ticks is the 30 seconds the success message reports, at 20 ticks per second.
        stolen.setRemoveTime(600);
        // The result of learnSkill decides the outcome: on failure, only the short 20 cooldown is
        // set and no mastery is added.
        if (userStorage.learnSkill(stolen, Component.literal("Stolen Throne"))) {
            instance.addMasteryPoint(entity);
            instance.setCoolDown(120, MODE_STOLEN_THRONE);
            send(entity, "Stolen Throne borrowed " + stolen.getDisplayName().getString() + " for 30s.", ChatFormatting.GOLD, false);
        } else {
            instance.setCoolDown(20, MODE_STOLEN_THRONE);
            send(entity, "Stolen Throne failed.", ChatFormatting.RED, true);
        }
    }
}
