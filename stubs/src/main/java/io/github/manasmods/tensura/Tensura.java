// Stand-in for Tensura's mod class (not served): the loader constructs it with the mod bus; it hooks Tensura's registers (skills, arts, races, mobs, items, effects) to the registries' fill.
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
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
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

    // The monsters the mod spawns by id (the Returner campaign's daemons, the Green Zone's waves): plain monsters here (Tensura's mobs are not rebuilt).
    private static final DeferredRegister<EntityType<?>> MOBS = DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);

    static {
        for (String id : List.of("lesser_daemon", "greater_daemon", "arch_daemon", "phantaspore", "beast_gnome", "evil_centipede", "tempest_serpent", "war_gnome")) {
            MOBS.register(id, () -> EntityType.Builder.<Monster>of((type, level) -> new Monster(type, level) {}, MobCategory.MISC).sized(0.6F, 1.95F).build(id));
        }
    }

    // The items the mod names by id (its shop rules, the sponsors' gear gifts, the bosses' weapons): plain items here, swords as swords.
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, MOD_ID);

    static {
        for (String id : List.of("magic_ore", "moonlight", "dead_end_rainbow")) ITEMS.register(id, () -> new Item(new Item.Properties()));
        for (String material : List.of("low_magisteel", "high_magisteel", "mithril", "orichalcum")) {
            ITEMS.register(material + "_sword", () -> new SwordItem(new Item.Properties().stacksTo(1)));
            for (String piece : List.of("helmet", "chestplate", "leggings", "boots")) ITEMS.register(material + "_" + piece, () -> new Item(new Item.Properties().stacksTo(1)));
        }
    }

    // The effects the mod applies or removes by id: plain effects here (Tensura's effect logic is not rebuilt).
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, MOD_ID);

    static {
        EFFECTS.register("magicule_regeneration", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x7FD8FF) {});
        for (String id : List.of("magicule_poisoning", "insanity", "silence")) EFFECTS.register(id, () -> new MobEffect(MobEffectCategory.HARMFUL, 0x5A2A6B) {});
    }

    // The race the mod names by id (the Returner's reset to human): a plain race here (Tensura's races are not rebuilt).
    private static final DeferredRegister<ManasRace> RACES = DeferredRegister.create(RaceAPI.getRaceRegistryKey(), MOD_ID);

    static {
        RACES.register("human", ManasRace::new);
    }

    public Tensura(IEventBus modEventBus) {
        MOBS.register(modEventBus);
        ITEMS.register(modEventBus);
        EFFECTS.register(modEventBus);
        RACES.register(modEventBus);
        for (DeferredRegister<ManasSkill> register : List.of(CommonSkills.SKILLS, ExtraSkills.SKILLS, IntrinsicSkills.SKILLS,
                ResistanceSkills.SKILLS, UniqueSkills.SKILLS, ARTS)) {
            register.register(modEventBus);
        }
    }
}
