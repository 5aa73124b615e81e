/*
 * Regressor is driven through its death-pause screen, the regression itself and the Regression
 * Archive, by ticking the world and clicking screen slots. The helpers build on each other. paused
 * makes a Paid Service world where the player learns four skills and takes a fatal hit. regressed
 * adds a click on slot 0, which chooses REGRESS. The tests check that death is held at full
 * health, that regression strips every listed skill but Regressor and resets magicule and
 * position, that archived Uniques return by priority as maximum EP grows, and that edits to the
 * regressor TOML change category limits and thresholds.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.config.RegressorConfig;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class RegressorTest {
    /** Paid Service begun; Dev holds Regressor, two Uniques and a Resistance, and has just taken fatal damage. */
    static GameFixture paused() {
        GameFixture g = paidWorld();
        ServerPlayer p = g.player();
        // These four ids are what the later tests look for: has() checks that only regressor
        // survives, and the other three become the stored transferable records.
        for (String id : new String[] {"jeremis_tensura:regressor", "jeremis_tensura:prideful_mirrage", "jeremis_tensura:ocean_memory", "tensura:spiritual_attack_nullification"})
            learn(p, id);
        g.act("tick 3");
        // A 1000-point hit is the fatal blow; with Regressor held after the Paid Service has
        // begun, death pauses instead of landing.
        p.hurt(p.damageSources().mobAttack(daemon(p, 3)), 1000);
        return g;
    }

    static GameFixture regressed() {
        GameFixture g = paused();
        g.act("click 0");
        return g;
    }

    @Test
    void fatalDamagePausesDeathUntilRegressOrRefuse() {
        GameFixture g = paidWorld();
        ServerPlayer p = g.player();
        learn(p, ModSkills.REGRESSOR);
        g.act("tick 3");
        // during returns the text p received while the lambda ran, which is where the pause
        // messages and screen appear.
        String paused = during(p, () -> p.hurt(p.damageSources().mobAttack(daemon(p, 3)), 1000));
        assertTrue(paused.contains("Death pauses. The worldline waits for your choice: REGRESS or REFUSE.") && paused.contains("[screen] Fatal Damage — Death Paused"), paused);
        assertEquals(p.getMaxHealth(), p.getHealth());
        assertFalse(p.hurt(p.damageSources().magic(), 5), "no damage lands while death is paused");
        // Slot 1 is REFUSE, and the paused death then goes through.
        g.act("click 1");
        assertTrue(p.isDeadOrDying());

        // A fresh fixture never starts the Paid Service, so the same hit kills outright.
        GameFixture dormant = new GameFixture();
        ServerPlayer q = dormant.player();
        learn(q, ModSkills.REGRESSOR);
        q.hurt(q.damageSources().mobAttack(daemon(q, 3)), 1000);
        assertTrue(q.isDeadOrDying(), "before the Paid Service death is not paused");
    }

    @Test
    void regressionRecordsTheWorldlineAndBeginsANewLifeWithOneUnique() {
        GameFixture g = paused();
        ServerPlayer p = g.player();
        // EP, magicule and a position away from spawn are set before regressing, so the asserts
        // below can show the reset: magicule drops to 0 and X returns to 0.5.
        EnergyHelper.setBaseMaxEP(p, 100_000);
        TensuraStorages.getExistenceFrom(p).setMagicule(50_000);
        p.teleportTo(p.serverLevel(), 40, 80, 40, 0, 0);
        String regressed = g.shown("click 0");
        assertTrue(regressed.contains("REGRESSION. Worldline 1 has been recorded; a new life begins.") && regressed.contains("The new worldline grants a Unique Skill."), regressed);
        assertTrue(has(p, "jeremis_tensura:regressor"));
        assertFalse(has(p, "jeremis_tensura:prideful_mirrage") || has(p, "jeremis_tensura:ocean_memory") || has(p, "tensura:spiritual_attack_nullification"));
        assertEquals(0, magicule(p));
        assertEquals(0.5, p.getX(), 0.01);
        // Mode 0 and then slot 1 list the stored records, three of them, one for each skill lost
        // in the regression.
        assertTrue(g.shown("skill jeremis_tensura:regressor 0", "click 1").contains("3 transferable records stored."));
    }

    @Test
    void theArchiveCyclesTheOriginRaceSelectsPerCategoryAndTransmitsByPriorityAsTheNewLifeGrows() {
        GameFixture g = regressed();
        ServerPlayer p = g.player();
        // Mode 0 and slot 0 open the archive; clicking slot 0 again must move the origin race off
        // Unchanged.
        String archive = g.shown("skill jeremis_tensura:regressor 0", "click 0");
        assertTrue(archive.contains("Origin Race: ") && archive.contains("Resistance Skills  0/5"), archive);
        String cycled = g.shown("click 0");
        assertFalse(cycled.contains("Origin Race: Unchanged"), cycled);
        // Slot 7 shows the Unique category, where slots 0 and 1 each select a skill; after slots 2
        // and 10 the archive seals with those two.
        assertTrue(g.shown("click 7").contains("[screen] Regression Archive: Unique"));
        assertTrue(g.shown("click 0").contains("Selected: "));
        assertTrue(g.shown("click 1").contains("Selected: "));
        assertTrue(g.shown("click 2", "click 10").contains("Regression Archive sealed: 2 abilities begin their transmission."));
        // Slot 1 now shows the transmission order, which must put ocean_memory ahead of
        // prideful_mirrage.
        String order = g.shown("click 1");
        assertTrue(order.indexOf("ocean_memory") < order.indexOf("prideful_mirrage"), order);
        // At 100,000 maximum EP only the first threshold, 50,000 per the message below, is met, so
        // exactly one Unique returns; at 1,000,000 the second follows.
        EnergyHelper.setBaseMaxEP(p, 100_000);
        g.act("tick 20");
        assertTrue(has(p, "jeremis_tensura:ocean_memory") && !has(p, "jeremis_tensura:prideful_mirrage"), "the first Unique returns at 50,000 maximum MP, the prioritized one first");
        EnergyHelper.setBaseMaxEP(p, 1_000_000);
        g.act("tick 20");
        assertTrue(has(p, "jeremis_tensura:prideful_mirrage"));
    }

    @Test
    void regressorTomlLimitsEachCategoryAndSetsTheThresholds() {
        GameFixture g = regressed();
        // Each replace only works if the default file holds these exact lines: resistance 0
        // removes that category, unique 1 allows a single pick, and a 500 threshold lets that pick
        // return within 20 ticks without raising EP.
        editConfig(RegressorConfig.FILE_NAME, text -> text.replace("resistance = 5", "resistance = 0").replace("unique = 2", "unique = 1")
                .replace("first_unique_max_mp = 50000", "first_unique_max_mp = 500"), RegressorConfig::reload, () -> {
            g.act("/jeremistensura admin config reload");
            String archive = g.shown("skill jeremis_tensura:regressor 0", "click 0");
            assertFalse(archive.contains("Resistance Skills"), archive);
            g.shown("click 6", "click 0");
            // The first Unique was taken on slot 0, so the second pick on slot 1 hits the new
            // limit of 1.
            assertTrue(g.shown("click 1").contains("That category is full."));
            g.shown("click 2", "click 9");
            g.act("tick 20");
            // Exactly one of the two Uniques is learned again, matching the single allowed
            // selection.
            assertEquals(1, SkillAPI.getSkillsFrom(g.player()).getLearnedSkills().stream().filter(i -> i.getSkillId().getPath().equals("prideful_mirrage") || i.getSkillId().getPath().equals("ocean_memory")).count());
        });
    }
}
