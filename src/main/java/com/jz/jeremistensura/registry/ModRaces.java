/*
 * Registers the mod's races in ManasCore's race registry under the mod namespace. The Dokkaebi and
 * ocean spirit lines each reuse one race class, and a Stage value passed in sets each entry apart.
 * The chicken and player races have their own classes and take no argument. As with the other
 * registries, nothing is created until init attaches the register to the mod bus and registration
 * runs.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.race.ChickenRace;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.race.OceanSpiritRace;
import com.jz.jeremistensura.race.PlayerRace;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRaces {
    private ModRaces() {}

    /**
     * The registry key comes from RaceAPI rather than a vanilla registry, so these entries belong
     * to ManasCore's race registry.
     */
    private static final DeferredRegister<ManasRace> RACES =
            DeferredRegister.create(RaceAPI.getRaceRegistryKey(), "jeremis_tensura");

    /**
     * Each stage is a separate registry entry with its own id, built from the same class. Seven
     * ids map to the seven Stage values used here, from EGG to KING.
     */
    public static final DeferredHolder<ManasRace, DokkaebiRace> DOKKAEBI_EGG =
            RACES.register("dokkaebi_egg", () -> new DokkaebiRace(DokkaebiRace.Stage.EGG));
    public static final DeferredHolder<ManasRace, DokkaebiRace> LOW_GRADE_DOKKAEBI =
            RACES.register("low_grade_dokkaebi", () -> new DokkaebiRace(DokkaebiRace.Stage.LOW));
    public static final DeferredHolder<ManasRace, DokkaebiRace> INTERMEDIATE_GRADE_DOKKAEBI =
            RACES.register("intermediate_grade_dokkaebi", () -> new DokkaebiRace(DokkaebiRace.Stage.INTERMEDIATE));
    public static final DeferredHolder<ManasRace, DokkaebiRace> SEMI_ADVANCED_GRADE_DOKKAEBI =
            RACES.register("semi_advanced_grade_dokkaebi", () -> new DokkaebiRace(DokkaebiRace.Stage.SEMI_ADVANCED));
    public static final DeferredHolder<ManasRace, DokkaebiRace> ADVANCED_GRADE_DOKKAEBI =
            RACES.register("advanced_grade_dokkaebi", () -> new DokkaebiRace(DokkaebiRace.Stage.ADVANCED));
    public static final DeferredHolder<ManasRace, DokkaebiRace> GREAT_DOKKAEBI =
            RACES.register("great_dokkaebi", () -> new DokkaebiRace(DokkaebiRace.Stage.GREAT));
    public static final DeferredHolder<ManasRace, DokkaebiRace> DOKKAEBI_KING =
            RACES.register("dokkaebi_king", () -> new DokkaebiRace(DokkaebiRace.Stage.KING));
    public static final DeferredHolder<ManasRace, ChickenRace> CHICKEN =
            RACES.register("chicken", ChickenRace::new);

    /**
     * Built with no argument, unlike the staged races.
     */
    public static final DeferredHolder<ManasRace, PlayerRace> PLAYER =
            RACES.register("player", PlayerRace::new);

    /**
     * Four ocean spirit entries, from LESSER to GOD, one per Stage value. Each id is independent,
     * so renaming one affects only that stage.
     */
    public static final DeferredHolder<ManasRace, OceanSpiritRace> LESSER_OCEAN_SPIRIT =
            RACES.register("lesser_ocean_spirit", () -> new OceanSpiritRace(OceanSpiritRace.Stage.LESSER));
    public static final DeferredHolder<ManasRace, OceanSpiritRace> MEDIUM_OCEAN_SPIRIT =
            RACES.register("medium_ocean_spirit", () -> new OceanSpiritRace(OceanSpiritRace.Stage.MEDIUM));
    public static final DeferredHolder<ManasRace, OceanSpiritRace> GREATER_OCEAN_SPIRIT =
            RACES.register("greater_ocean_spirit", () -> new OceanSpiritRace(OceanSpiritRace.Stage.GREATER));
    public static final DeferredHolder<ManasRace, OceanSpiritRace> GOD_OF_THE_SEA_HADAL =
            RACES.register("god_of_the_sea_hadal", () -> new OceanSpiritRace(OceanSpiritRace.Stage.GOD));

    /**
     * Must run once with the mod event bus before races are looked up through these holders.
     */
    public static void init(IEventBus eventBus) {
        RACES.register(eventBus);
    }
}
