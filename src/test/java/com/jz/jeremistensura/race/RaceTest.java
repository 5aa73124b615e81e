/*
 * Checks race behaviour in a game fixture. DokkaebiTest.as builds a world whose player has the
 * given race. Each test drives that world with text commands through act and shown, then reads the
 * player's health, magicule, abilities, food, EP and persistent data. The tests cover the player
 * race's point menu, the ocean spirit's flight toggle, food, water healing and evolution progress,
 * the chicken's egg laying, and the race argument of entity selectors. The DokkaebiTest helper
 * ability takes a boolean: with true the chicken lays eggs, and with false it only shows the
 * shift-use hint.
 */
package com.jz.jeremistensura.race;

import static com.jz.jeremistensura.race.DokkaebiTest.ability;
import static com.jz.jeremistensura.race.DokkaebiTest.race;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.registry.ModRaces;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.entity.item.ItemEntity;
import org.junit.jupiter.api.Test;

class RaceTest {
    @Test
    void playerRaceEarnsPointsFromNaturalEpAndSpendsThemInTheCharacterMenu() {
        GameFixture game = DokkaebiTest.as(ModRaces.PLAYER);
        ServerPlayer dev = game.player();
        TensuraStorages.getExistenceFrom(dev).setEP(40_000);
        // With 40,000 EP set, twenty ticks are enough for the stat-point notice to appear in the
        // shown output.
        assertTrue(game.shown("tick 20").contains("stat point(s)."));
        game.act("/jeremistensura");
        String page = game.shown("click 6");
        // The test pins the point count that 40,000 EP yields, 31, rather than deriving it.
        assertTrue(page.contains("[screen] Player Race Character") && page.contains("Available Points\n31"), page);
        double health = dev.getMaxHealth();
        // Slot 2 spends one point on Hp, which shows as level 1 of 100 and adds 50 to max health.
        assertTrue(game.shown("click 2").contains("Hp — 1/100"));
        assertEquals(health + 50, dev.getMaxHealth(), 0.01);
        double magicule = EnergyHelper.getMaxMagicule(dev);
        // Slot 4 spends a point on magicule, adding 50,000 to the maximum.
        game.act("click 4");
        assertEquals(magicule + 50_000, EnergyHelper.getMaxMagicule(dev), 0.01);
        // The menu is reopened after a tick so the count reflects both spends: 31 − 2 = 29.
        assertTrue(game.shown("tick 20", "/jeremistensura", "click 6").contains("Available Points\n29"));
        game.act("click 12");
        assertEquals("Divine", dev.getPersistentData().getString("JeremisPlayerRaceAlignment"));
        // Two clicks on slot 12 move the alignment from Divine to Majin, while the count drops
        // only from 29 to 28, so the pair costs one point in total.
        assertTrue(game.shown("click 12").contains("Available Points\n28"));
        assertEquals("Majin", dev.getPersistentData().getString("JeremisPlayerRaceAlignment"));
        assertTrue(game.shown("click 13").contains("Available Points\n27"));
        // The spiritual choice must be set both as the persistent flag and in the existence
        // storage.
        assertTrue(dev.getPersistentData().getBoolean("JeremisPlayerRaceSpiritual") && TensuraStorages.getExistenceFrom(dev).isSpiritualForm());
    }

    @Test
    void oceanSpiritTogglesOwnFlightKeepsItsFoodHealsInWaterAndEvolvesThroughWaterMastery() {
        GameFixture game = DokkaebiTest.as(ModRaces.LESSER_OCEAN_SPIRIT);
        ServerPlayer dev = game.player();
        // The first use turns on both flying and mayfly, and the second use clears both, so the
        // ability is a toggle.
        ability(game, false);
        assertTrue(dev.getAbilities().flying && dev.getAbilities().mayfly);
        ability(game, false);
        assertFalse(dev.getAbilities().flying || dev.getAbilities().mayfly);
        // A single tick lifts food from 6 to the full 20.
        dev.getFoodData().setFoodLevel(6);
        game.act("tick");
        assertEquals(20, dev.getFoodData().getFoodLevel());
        dev.setHealth(10);
        game.act("tick 20");
        // Out of water, health stays at 10 across twenty ticks.
        assertEquals(10, dev.getHealth(), 0.01);
        // The water is placed from a bucket so the next twenty ticks are spent in water.
        game.act("use minecraft:water_bucket 0 63 0");
        game.act("tick 20");
        // Twenty ticks in water heal a tenth of max health, so with 20 max health the player goes
        // from 10 to 12.
        assertEquals(10 + dev.getMaxHealth() / 10, dev.getHealth(), 0.01, "a tenth of its health a second in water");
        ManasRaceInstance lesser = race(dev);
        // Before any requirement is met, progress toward the medium spirit is 0.
        assertEquals(0F, ((OceanSpiritRace) lesser.getRace()).getEvolutionProgress(lesser, dev, ModRaces.MEDIUM_OCEAN_SPIRIT.get()));
        // 250,000 max magicule plus both water skills at full mastery bring the medium-spirit
        // progress to 100. The same state still gives 0 toward the greater spirit.
        EnergyHelper.setMaxMagicule(dev, 250_000);
        for (var skill : new io.github.manasmods.manascore.skill.api.ManasSkill[] {CommonSkills.WATER_BLADE.get(), ExtraSkills.MAGIC_WATER_TRANSFORM.get()}) {
            ManasSkillInstance instance = skill.createDefaultInstance();
            instance.setMastery(instance.getMaxMastery());
            SkillAPI.getSkillsFrom(dev).learnSkill(instance, null);
        }
        assertEquals(100F, ((OceanSpiritRace) lesser.getRace()).getEvolutionProgress(lesser, dev, ModRaces.MEDIUM_OCEAN_SPIRIT.get()));
        assertEquals(0F, ((OceanSpiritRace) lesser.getRace()).getEvolutionProgress(lesser, dev, ModRaces.GREATER_OCEAN_SPIRIT.get()));
    }

    @Test
    void chickenLaysEggsForTwentyFiveEp() {
        GameFixture game = DokkaebiTest.as(ModRaces.CHICKEN);
        ServerPlayer dev = game.player();
        assertTrue(ability(game, false).contains("Shift-use your race ability to lay eggs."));
        TensuraStorages.getExistenceFrom(dev).setEP(30);
        // Laying costs 25 EP: 30 − 25 leaves 5, and exactly one egg item lands within two blocks.
        assertTrue(ability(game, true).contains("You laid "));
        assertEquals(5, TensuraStorages.getExistenceFrom(dev).getEP(), 0.001);
        assertTrue(dev.level().getEntitiesOfClass(ItemEntity.class, dev.getBoundingBox().inflate(2), e -> e.getItem().is(Items.EGG)).size() == 1);
        // With only 5 EP left, a second lay is refused.
        assertTrue(ability(game, true).contains("You need at least 25 EP to lay eggs."));
    }

    @Test
    void raceSelectorMatchesAPathOrAFullId() {
        GameFixture game = DokkaebiTest.as(ModRaces.CHICKEN);
        // Bob has the player race and the default player keeps the chicken race, so each selector
        // below resolves to one of the two.
        RaceAPI.getRaceFrom(game.player("Bob")).setRace(ModRaces.PLAYER.get());
        // The short path "player" matches Bob (5 coins), the full id matches the chicken player
        // (7), and "!chicken" excludes the chicken player and matches Bob (11). Bob ends with 5 +
        // 11 = 16 and the chicken player with 7.
        game.act("/jeremistensura admin nebula coins add @a[race=player,limit=1] 5");
        game.act("/jeremistensura admin nebula coins add @a[race=jeremis_tensura:chicken,limit=1] 7");
        game.act("/jeremistensura admin nebula coins add @a[race=!chicken,limit=1] 11");
        assertEquals(16, CoinManager.balance(game.player("Bob")));
        assertEquals(7, CoinManager.balance(game.player()));
    }
}
