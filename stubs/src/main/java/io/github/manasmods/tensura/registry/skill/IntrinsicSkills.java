// Stand-in for Tensura's IntrinsicSkills (not served): intrinsic skills; plain skills registered as tensura:<id> when the registries are filled.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class IntrinsicSkills {
    /** Stand-in internal: the entries below; Tensura's mod class hooks it to the mod bus. */
    public static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "tensura");

    public static final DeferredHolder<ManasSkill, Skill> DIVINE_KI_RELEASE = SKILLS.register("divine_ki_release", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final DeferredHolder<ManasSkill, Skill> WATER_BREATHING = SKILLS.register("water_breathing", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final DeferredHolder<ManasSkill, Skill> WATER_TRANSFORM = SKILLS.register("water_transform", () -> new Skill(Skill.SkillType.INTRINSIC));

    private IntrinsicSkills() {}
}
