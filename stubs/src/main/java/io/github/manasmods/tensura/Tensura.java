// Stand-in for Tensura's mod class (not served): the loader constructs it with the mod bus; it hooks Tensura's skill registers to the registries' fill.
package io.github.manasmods.tensura;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import java.util.List;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(Tensura.MOD_ID)
public final class Tensura {
    public static final String MOD_ID = "tensura";

    // The magic and battlewill arts the mod names by id: plain abilities here (Tensura's arts are not rebuilt).
    private static final DeferredRegister<ManasSkill> ARTS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), MOD_ID);

    static {
        for (String id : List.of("fire_aspectual", "water_aspectual", "wind", "earth", "healing", "barrier", "black_flame", "space",
                "aura_shield", "aura_slash", "aura_sword", "air_flight", "instant_move", "heavy_slash", "roaring_lion_punch")) {
            ARTS.register(id, TensuraSkill::new);
        }
    }

    public Tensura(IEventBus modEventBus) {
        for (DeferredRegister<ManasSkill> register : List.of(CommonSkills.SKILLS, ExtraSkills.SKILLS, IntrinsicSkills.SKILLS,
                ResistanceSkills.SKILLS, UniqueSkills.SKILLS, ARTS)) {
            register.register(modEventBus);
        }
    }
}
