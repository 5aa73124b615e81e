// Stand-in for Tensura's ExtraSkills (not served): extra skills; plain skills registered as tensura:<id> when the registries are filled.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ExtraSkills {
    /** Stand-in internal: the entries below; Tensura's mod class hooks it to the mod bus. */
    public static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "tensura");

    public static final DeferredHolder<ManasSkill, Skill> MAGIC_WATER_TRANSFORM = SKILLS.register("magic_water_transform", () -> new Skill(Skill.SkillType.EXTRA));
    public static final DeferredHolder<ManasSkill, Skill> WATER_DOMINATION = SKILLS.register("water_domination", () -> new Skill(Skill.SkillType.EXTRA));
    public static final DeferredHolder<ManasSkill, Skill> WATER_MANIPULATION = SKILLS.register("water_manipulation", () -> new Skill(Skill.SkillType.EXTRA));

    private ExtraSkills() {}
}
