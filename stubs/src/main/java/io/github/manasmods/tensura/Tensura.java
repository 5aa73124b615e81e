// Stand-in for Tensura's mod class (not served): the loader constructs it with the mod bus; it hooks Tensura's skill, race and entity registers to the registries' fill.
package io.github.manasmods.tensura;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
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

    // The daemons the mod spawns by id (Returner campaign): plain monsters here (Tensura's daemons are not rebuilt).
    private static final DeferredRegister<EntityType<?>> DAEMONS = DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);

    static {
        for (String id : List.of("lesser_daemon", "greater_daemon", "arch_daemon")) {
            DAEMONS.register(id, () -> EntityType.Builder.<Monster>of((type, level) -> new Monster(type, level) {}, MobCategory.MISC).sized(0.6F, 1.95F).build(id));
        }
    }

    // The race the mod names by id (the Returner's reset to human): a plain race here (Tensura's races are not rebuilt).
    private static final DeferredRegister<ManasRace> RACES = DeferredRegister.create(RaceAPI.getRaceRegistryKey(), MOD_ID);

    static {
        RACES.register("human", ManasRace::new);
    }

    public Tensura(IEventBus modEventBus) {
        DAEMONS.register(modEventBus);
        RACES.register(modEventBus);
        for (DeferredRegister<ManasSkill> register : List.of(CommonSkills.SKILLS, ExtraSkills.SKILLS, IntrinsicSkills.SKILLS,
                ResistanceSkills.SKILLS, UniqueSkills.SKILLS, ARTS)) {
            register.register(modEventBus);
        }
    }
}
