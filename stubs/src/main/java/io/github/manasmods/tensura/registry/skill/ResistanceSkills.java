// Stand-in for Tensura's ResistanceSkills (not served): resistance skills; plain skills registered as tensura:<id> when the registries are filled.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Declares resistance and nullification skills on a deferred register under the tensura namespace;
 * each holder resolves only after that register has run its registration.
 */
public final class ResistanceSkills {
    /** Stand-in internal: the entries below; Tensura's mod class hooks it to the mod bus. */
    public static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "tensura");

    public static final DeferredHolder<ManasSkill, ResistSkill> SPIRITUAL_ATTACK_RESISTANCE = SKILLS.register("spiritual_attack_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final DeferredHolder<ManasSkill, ResistSkill> SPIRITUAL_ATTACK_NULLIFICATION = SKILLS.register("spiritual_attack_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final DeferredHolder<ManasSkill, ResistSkill> WATER_ATTACK_RESISTANCE = SKILLS.register("water_attack_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final DeferredHolder<ManasSkill, ResistSkill> WATER_ATTACK_NULLIFICATION = SKILLS.register("water_attack_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final DeferredHolder<ManasSkill, ResistSkill> ABNORMAL_CONDITION_NULLIFICATION = SKILLS.register("abnormal_condition_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final DeferredHolder<ManasSkill, ResistSkill> POISON_NULLIFICATION = SKILLS.register("poison_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));

    private ResistanceSkills() {}
}
