package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class ExchangeTest {
    private final GameFixture game = new GameFixture();
    private final ServerPlayer dev = game.player();
    private final ServerPlayer bob = SkillBench.rival(game, "Bob", 3);

    @Test
    void totalExchangeSwapsTheWholeSkillSetsKeepingMastery() {
        SkillBench.learn(dev, "janus_lord_of_exchange");
        SkillBench.learn(dev, "heavenly_acceleration");
        SkillBench.mp(dev, 1_000_000);
        SkillBench.learn(bob, "chronos_lord_of_stopped_time").setMastery(40);
        SkillBench.learn(bob, "rulebook");
        assertTrue(game.shown("skill jeremis_tensura:janus_lord_of_exchange 0").contains("Janus rewrote ownership."));
        assertTrue(SkillBench.has(dev, "janus_lord_of_exchange") && SkillBench.has(dev, "chronos_lord_of_stopped_time") && SkillBench.has(dev, "rulebook"));
        assertFalse(SkillBench.has(dev, "heavenly_acceleration"));
        assertTrue(SkillBench.has(bob, "heavenly_acceleration") && !SkillBench.has(bob, "rulebook"));
        assertEquals(40, SkillBench.skill(dev, "chronos_lord_of_stopped_time").getMastery());
    }

    @Test
    void stolenThroneBorrowsOneSkillForThirtySeconds() {
        SkillBench.learn(dev, "janus_lord_of_exchange");
        SkillBench.mp(dev, 1_000_000);
        SkillBench.learn(bob, "rulebook");
        assertTrue(game.shown("skill jeremis_tensura:janus_lord_of_exchange 1").contains("for 30s."));
        assertTrue(SkillBench.has(dev, "rulebook") && SkillBench.has(bob, "rulebook"));
        game.act("tick 600");
        assertFalse(SkillBench.has(dev, "rulebook"));
    }

    @Test
    void equivalentExchangeLeavesUltimatesAndProtectedPowersAndResetsMastery() {
        SkillBench.learn(dev, "equivalent_exchange");
        SkillBench.mp(dev, 1_000_000);
        SkillBench.learn(bob, "chronos_lord_of_stopped_time");
        SkillBench.learn(bob, "the_oldest_dream");
        assertTrue(game.shown("skill jeremis_tensura:equivalent_exchange 0").contains("Target has nothing that can be exchanged."));
        game.act("tick 620");
        SkillBench.learn(bob, "rulebook").setMastery(40);
        assertTrue(game.shown("skill jeremis_tensura:equivalent_exchange 0").contains("you traded your abilities with Bob"));
        assertEquals(0, SkillBench.skill(dev, "rulebook").getMastery());
        assertTrue(SkillBench.has(bob, "chronos_lord_of_stopped_time") && SkillBench.has(bob, "the_oldest_dream"));
    }
}
