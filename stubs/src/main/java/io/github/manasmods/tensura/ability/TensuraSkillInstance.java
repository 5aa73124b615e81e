// Stand-in for Tensura's TensuraSkillInstance (not served): a learned Tensura ability; mastery grows by the Ability Mastery Gain attribute through SKILL_LEARNING.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

public class TensuraSkillInstance extends ManasSkillInstance {
    public TensuraSkillInstance(ManasSkill skill) { super(skill); }

    /** Points are scaled by the Ability Mastery Gain attribute. Negative mastery is learning progress: reaching 0 means learned (the learner is told). */
    @Override
    public void addMasteryPoint(LivingEntity entity, double points) {
        if (isMastered(entity)) return;
        double before = getMastery();
        boolean learning = before < 0;
        Changeable<Double> progress = Changeable.of(Math.min(getMaxMastery(), before + points * entity.getAttributeValue(TensuraAttributes.ABILITY_MASTERY_GAIN)));
        Changeable<MutableComponent> message = Changeable.of(null);
        if (TensuraSkillEvents.SKILL_LEARNING.invoker().learn(this, entity, message, learning, progress).isFalse() || progress.isEmpty()) return;
        setMastery(Math.min(getMaxMastery(), progress.get()));
        if (learning && getMastery() >= 0 && message.isEmpty()) message.set(Component.literal("You have learned ").append(getDisplayName()).append("."));
        if (message.isPresent()) entity.sendSystemMessage(message.get());
    }
}
