/*
 * Tests /jeremistensura obtain, which prints each condition with ✔ or ✘ and evolves a Skill only
 * when every one is met, replacing the old Skill. The chain runs from The World to Chronos,
 * Judgement into Last Judgement for 2,500,000 MP, and Reader into The Oldest Dream through two
 * Story grants. The Oldest Dream keeps Reader's CC values.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class EvolutionTest {
    private final GameFixture game = new GameFixture();
    private final ServerPlayer dev = game.player();

    @Test
    void obtainEvolvesAMasteredSkillAlongItsPath() {
        // Mastery 1000 meets the condition; the evolved Skill starts at 0 of its 5000, so the next
        // step is refused.
        learn(dev, "the_world").setMastery(1000);
        assertTrue(game.shown("/jeremistensura obtain the_world").contains("✔ Full mastery (1000/1000)"));
        assertTrue(has(dev, "chronos_lord_of_stopped_time") && !has(dev, "the_world"));
        assertTrue(game.shown("/jeremistensura obtain chronos_lord_of_stopped_time").contains("✘ Full mastery (0/5000)"));
        assertFalse(has(dev, "the_world_over_heaven_king_of_temporal_dominion"));
    }

    @Test
    void judgementEvolvesOnlyOnceEveryConditionIsGreenAndPaysItsMagicules() {
        ManasSkillInstance judgement = learn(dev, "judgement");
        String report = game.shown("/jeremistensura obtain judgement");
        assertTrue(report.contains("✘ Full mastery (0/1000)") && report.contains("✘ Lethal attacks survived through perfect Dodge QTEs (0/10)"), report);
        judgement.setMastery(1000);
        judgement.getOrCreateTag().putInt("JudgementLethalDodges", 10);
        // 3,000,000 less the 2,500,000 cost leaves 500,000, within 1,000.
        magicule(dev, 3_000_000);
        assertTrue(game.shown("/jeremistensura obtain judgement").contains("✔ 2,500,000 current MP to pay"));
        assertTrue(has(dev, "last_judgement") && !has(dev, "judgement"));
        assertEquals(500_000, magicule(dev), 1_000);
        // A known Skill without an addon path gives a message, not an evolution.
        assertTrue(game.shown("/jeremistensura obtain avatar").contains("No addon evolution path is known for avatar."));
    }

    @Test
    void readerEvolvesIntoTheOldestDreamThroughItsStoriesCarryingItsComprehension() {
        game.act("/jeremistensura admin StartPaidService");
        learn(dev, "reader").setMastery(1000);
        // A CC of 70 is set for Reader, to be read back after the evolution.
        game.act("/jeremistensura reader cc Dev set Dev 70");
        assertTrue(game.shown("/jeremistensura obtain reader").contains("✘ Story completed: The One Who Reads"));
        game.act("/jeremistensura admin story complete Dev jeremis_tensura:the_one_who_reads");
        assertTrue(game.shown("/jeremistensura obtain the_oldest_dream").contains("✘ Giant Story awakened: Reader of Ruin"));
        game.act("/jeremistensura admin story giantstory grant Dev jeremis_tensura:reader_of_ruin");
        // The Story and the Giant Story are granted by admin commands; the short name "oldest"
        // still finds the path.
        assertTrue(game.shown("/jeremistensura obtain oldest").contains("evolved into"));
        assertTrue(has(dev, "the_oldest_dream") && !has(dev, "reader"));
        assertTrue(game.shown("/jeremistensura oldest cc Dev get Dev").contains("Dev's CC for Dev is 70."));
        // Regressor names The Oldest Dream as met and 20,000,000 EP as not.
        String regressor = game.shown("/jeremistensura obtain regressor");
        assertTrue(regressor.contains("✔ The Oldest Dream held") && regressor.contains("✘ 20,000,000 EP"), regressor);
    }
}
