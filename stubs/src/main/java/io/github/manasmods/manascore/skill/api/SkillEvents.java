// Stand-in for ManasCore's SkillEvents (not served): the skill events a SkillStorage fires; an interruptFalse() result stops the action.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public interface SkillEvents {
    /** A skill key was pressed (heldTicks 0) with the given mode. */
    Event<SkillActivation> ACTIVATE_SKILL = EventFactory.createEventResult();
    Event<SkillToggle> TOGGLE_SKILL = EventFactory.createEventResult();
    /** Before a tickable skill's onTick. */
    Event<SkillTick> SKILL_PRE_TICK = EventFactory.createEventResult();
    /** Before a skill is learned; the message is sent to the learner afterwards. */
    Event<SkillChange> UNLOCK_SKILL = EventFactory.createEventResult();
    /** Before a skill is forgotten (also when a temporary skill runs out). */
    Event<SkillChange> REMOVE_SKILL = EventFactory.createEventResult();
    /** After the owner's and attacker's skills adjusted incoming damage. */
    Event<SkillDamage> SKILL_DAMAGE_POST_CALCULATION = EventFactory.createEventResult();
    /** Once a second for each mode still on cooldown: current seconds and the changeable next value. */
    Event<SkillUpdateCooldown> SKILL_UPDATE_COOLDOWN = EventFactory.createEventResult();

    interface SkillActivation { EventResult activateSkill(Changeable<ManasSkillInstance> skillInstance, LivingEntity entity, int heldTicks, int mode); }
    interface SkillToggle { EventResult toggleSkill(Changeable<ManasSkillInstance> skillInstance, LivingEntity entity); }
    interface SkillTick { EventResult tick(ManasSkillInstance skillInstance, LivingEntity entity); }
    interface SkillChange { EventResult change(ManasSkillInstance skillInstance, LivingEntity entity, Changeable<MutableComponent> message); }
    interface SkillDamage { EventResult calculate(Skills storage, LivingEntity entity, DamageSource source, Changeable<Float> amount); }
    interface SkillUpdateCooldown { EventResult updateCooldown(ManasSkillInstance skillInstance, LivingEntity entity, int mode, int currentCooldown, Changeable<Integer> cooldown); }
}
