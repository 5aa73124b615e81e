// Stand-in for Tensura's SkillHelper (not served): skill utilities (learning a skill instance).
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import javax.annotation.Nullable;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

public final class SkillHelper {
    private SkillHelper() {}

    /** Learns the instance through the entity's storage; a mastery of 0 or more is set first, a negative one keeps the instance's own. */
    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance instance, int mastery, @Nullable MutableComponent message) {
        if (mastery >= 0) instance.setMastery(mastery);
        return SkillAPI.getSkillsFrom(entity).learnSkill(instance, message);
    }
}
