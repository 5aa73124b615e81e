// Stand-in for Tensura's CommonSkills (not served): common skills; plain skills registered as tensura:<id> when the registries are filled.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CommonSkills {
    /** Stand-in internal: the entries below; Tensura's mod class hooks it to the mod bus. */
    public static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "tensura");

    public static final DeferredHolder<ManasSkill, Skill> WATER_BLADE = SKILLS.register("water_blade", () -> new Skill(Skill.SkillType.COMMON));
    public static final DeferredHolder<ManasSkill, Skill> WATER_CURRENT_CONTROL = SKILLS.register("water_current_control", () -> new Skill(Skill.SkillType.COMMON));

    private CommonSkills() {}
}
