// Stand-in for Tensura's UniqueSkills (not served): unique skills; plain skills registered as tensura:<id> when the registries are filled.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class UniqueSkills {
    /** Stand-in internal: the entries below; Tensura's mod class hooks it to the mod bus. */
    public static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "tensura");

    public static final DeferredHolder<ManasSkill, Skill> BERSERK = SKILLS.register("berserk", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, Skill> GREAT_SAGE = SKILLS.register("great_sage", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, Skill> PREDATOR = SKILLS.register("predator", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, Skill> SURVIVOR = SKILLS.register("survivor", () -> new Skill(Skill.SkillType.UNIQUE));

    private UniqueSkills() {}
}
