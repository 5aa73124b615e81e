/*
 * Tests the exchange skills by having Dev and a rival named Bob learn skills, giving Dev
 * magicules, casting a mode through the "skill <id> <mode>" command and then checking with has and
 * skill which skills each player ends up holding. JUnit builds a new instance for each test, so
 * every test gets a fresh GameFixture and fresh players from the field initialisers.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class ExchangeTest {
    private final GameFixture game = new GameFixture();
    private final ServerPlayer dev = game.player();
    private final ServerPlayer bob = game.rival("Bob", 3);

    @Test
    void totalExchangeSwapsTheWholeSkillSetsKeepingMastery() {
        learn(dev, "janus_lord_of_exchange");
        learn(dev, "heavenly_acceleration");
        magicule(dev, 1_000_000);
        learn(bob, "chronos_lord_of_stopped_time").setMastery(40);
        learn(bob, "rulebook");
        // Mode 0 swaps everything except Janus itself: Dev keeps Janus and gains Bob's Chronos and
        // Rulebook, and Heavenly Acceleration moves over to Bob.
        assertTrue(game.shown("skill jeremis_tensura:janus_lord_of_exchange 0").contains("Janus rewrote ownership."));
        assertTrue(has(dev, "janus_lord_of_exchange") && has(dev, "chronos_lord_of_stopped_time") && has(dev, "rulebook"));
        assertFalse(has(dev, "heavenly_acceleration"));
        assertTrue(has(bob, "heavenly_acceleration") && !has(bob, "rulebook"));
        // Bob's mastery of 40 moves with the skill instead of being reset.
        assertEquals(40, skill(dev, "chronos_lord_of_stopped_time").getMastery());
    }

    @Test
    void stolenThroneBorrowsOneSkillForThirtySeconds() {
        learn(dev, "janus_lord_of_exchange");
        magicule(dev, 1_000_000);
        learn(bob, "rulebook");
        // Mode 1 copies one skill instead of moving it, so Bob still holds Rulebook afterwards.
        assertTrue(game.shown("skill jeremis_tensura:janus_lord_of_exchange 1").contains("for 30s."));
        assertTrue(has(dev, "rulebook") && has(bob, "rulebook"));
        // 600 ticks at 20 ticks per second is the 30 seconds named in the message, after which the
        // borrowed copy is gone.
        game.act("tick 600");
        assertFalse(has(dev, "rulebook"));
    }

    @Test
    void equivalentExchangeLeavesUltimatesAndProtectedPowersAndResetsMastery() {
        learn(dev, "equivalent_exchange");
        magicule(dev, 1_000_000);
        learn(bob, "chronos_lord_of_stopped_time");
        learn(bob, "the_oldest_dream");
        // At this point Bob holds only Chronos and The Oldest Dream, which the test treats as an
        // ultimate and a protected power, so the cast finds nothing it can exchange.
        assertTrue(game.shown("skill jeremis_tensura:equivalent_exchange 0").contains("Target has nothing that can be exchanged."));
        game.act("tick 620");
        learn(bob, "rulebook").setMastery(40);
        assertTrue(game.shown("skill jeremis_tensura:equivalent_exchange 0").contains("you traded your abilities with Bob"));
        // Bob's mastery of 40 arrives as 0 on Dev's copy, unlike the total exchange in the first
        // test.
        assertEquals(0, skill(dev, "rulebook").getMastery());
        assertTrue(has(bob, "chronos_lord_of_stopped_time") && has(bob, "the_oldest_dream"));
    }
}
