/*
 * The time skills are tested with Dev as caster and Bob from bobWith as a rival, who may learn one
 * skill and get 5,000,000 magicule. Time stops are checked through Bob's tickCount, his health and
 * the stop visual effect. Clashes are checked through the text Bob's commands produce, rank
 * against rank. Acceleration is measured with worldTimeOver, which ticks the world and returns the
 * day time gained, so the normal rate gives 10 for 10 ticks. The remaining tests cover New
 * Universe's loop, Chronos's return and Temporal Overwrite's drain.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.registry.ModEffects;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class TimeSkillsTest {
    /**
     * JUnit Jupiter creates a new test instance for each method by default, so every test gets its
     * own fixture and Dev.
     */
    private final GameFixture game = new GameFixture();
    private final ServerPlayer dev = game.player();

    private ServerPlayer bobWith(String skill) {
        ServerPlayer bob = game.rival("Bob", 3);
        // A null skill leaves Bob as a plain target, with no skill and no magicule set.
        if (skill != null) { learn(bob, skill); magicule(bob, 5_000_000); }
        return bob;
    }

    /**
     * Day time gained over the ticks: 10 ticks at normal speed give 10, and at 4x they give 40.
     */
    private long worldTimeOver(int ticks) {
        long before = dev.level().getDayTime();
        game.act("tick " + ticks);
        return dev.level().getDayTime() - before;
    }

    @Test
    void theWorldStopsTimeAndStoredHitsLandWhenItResumes() {
        learn(dev, "the_world");
        magicule(dev, 1_000_000);
        ServerPlayer bob = bobWith(null);
        // Mode 2 stops time for 5 seconds; 20 ticks later Bob has not ticked, and the attack made
        // during the stop has not hurt him.
        assertTrue(game.shown("skill jeremis_tensura:the_world 2").contains("ZA WARUDO! Time has stopped in a 100-block radius for 5.00 seconds."));
        int bobTicks = bob.tickCount;
        float health = bob.getHealth();
        game.act("entities");
        game.act("attack 0");
        game.act("tick 20");
        assertEquals(bobTicks, bob.tickCount, "a frozen player does not tick");
        assertEquals(health, bob.getHealth(), "the hit is stored while time is stopped");
        assertTrue(bob.hasEffect(ModEffects.TIME_STOP_VISUAL), "the grey stopped-time filter");
        // Ninety more ticks make 110 in all, past the 100 ticks of a 5-second stop, so Bob ticks
        // again and the stored hit lands.
        game.act("tick 90");
        assertTrue(bob.tickCount > bobTicks && !bob.hasEffect(ModEffects.TIME_STOP_VISUAL));
        assertTrue(bob.getHealth() < health, "the stored hit lands when time resumes");
    }

    @Test
    void timeStopsClashByTier() {
        learn(dev, "the_world");
        magicule(dev, 5_000_000);
        bobWith("chronos_lord_of_stopped_time");
        game.act("skill jeremis_tensura:the_world 2");
        // Bob's Chronos mode 3 breaks Dev's stop, which per the message is Unique against
        // Ultimate.
        assertTrue(String.join("\n", game.actAs("Bob", "skill jeremis_tensura:chronos_lord_of_stopped_time 3"))
                .contains("You broke out of stopped time"), "an Ultimate breaks a Unique time stop");

        learn(dev, "the_world_over_heaven_king_of_temporal_dominion");
        assertTrue(game.shown("skill jeremis_tensura:the_world_over_heaven_king_of_temporal_dominion 0")
                .contains("Heaven's Time Stop dominates a 100-block radius for 20.00 seconds."));
        // Under the King-tier stop from mode 0, which lasts 20 seconds, the same Chronos break
        // does not activate.
        assertTrue(String.join("\n", game.actAs("Bob", "skill jeremis_tensura:chronos_lord_of_stopped_time 3")).contains("did not activate"),
                "a King-tier stop holds an Ultimate holder");
    }

    @Test
    void accelerationAndTimeStopClash() {
        learn(dev, "heavenly_acceleration");
        magicule(dev, 5_000_000);
        game.act("toggle jeremis_tensura:heavenly_acceleration");
        ServerPlayer bob = bobWith("the_world");
        magicule(dev, 5_000_000);
        // Bob's stop meets Dev's toggled acceleration, and the two cancel as equal authorities.
        assertTrue(String.join("\n", game.actAs("Bob", "skill jeremis_tensura:the_world 2")).contains("Equal Temporal Authorities cancelled one another."));
        learn(bob, "chronos_lord_of_stopped_time");
        assertTrue(String.join("\n", game.actAs("Bob", "skill jeremis_tensura:chronos_lord_of_stopped_time 0"))
                .contains("for 7.50 seconds"), "a lower-tier opponent weakens the stop to 75%");
        assertFalse(skill(dev, "heavenly_acceleration").isToggled(), "the Ultimate stop cancels Heavenly Acceleration");
    }

    @Test
    void heavenlyAccelerationSpeedsUpWorldTime() {
        learn(dev, "heavenly_acceleration");
        magicule(dev, 1_000_000);
        // The normal rate gives 10, toggling gives 40, which is 4x, and mode 2 lifts it to 6x,
        // which gives 60.
        assertEquals(10, worldTimeOver(10));
        game.act("toggle jeremis_tensura:heavenly_acceleration");
        assertEquals(40, worldTimeOver(10));
        assertTrue(game.shown("skill jeremis_tensura:heavenly_acceleration 2").contains("raised world time to 6x speed"));
        assertEquals(60, worldTimeOver(10));
    }

    @Test
    void madeInHeavenAcceleratesAndTimeMustFlowBreaksAWeakerStop() {
        learn(dev, "made_in_heaven_lord_of_acceleration");
        magicule(dev, 5_000_000);
        bobWith("the_world");
        game.actAs("Bob", "skill jeremis_tensura:the_world 2");
        // Mode 3, Time Must Flow, breaks the weaker stop Bob has just cast.
        assertTrue(game.shown("skill jeremis_tensura:made_in_heaven_lord_of_acceleration 3").contains("Time Must Flow broke the Time Stop around you"));
        game.act("toggle jeremis_tensura:made_in_heaven_lord_of_acceleration");
        assertTrue(game.shown("skill jeremis_tensura:made_in_heaven_lord_of_acceleration 0").contains("accelerates world time from 5x to 7x"));
        assertEquals(50, worldTimeOver(10));
    }

    @Test
    void newUniverseLoopsEveryoneBackToTheirStart() {
        learn(dev, "new_heaven_king_of_universal_acceleration");
        magicule(dev, 50_000_000);
        ServerPlayer bob = bobWith(null);
        game.act("toggle jeremis_tensura:new_heaven_king_of_universal_acceleration");
        assertTrue(game.shown("skill jeremis_tensura:new_heaven_king_of_universal_acceleration 0").contains("World time rises from 6x to 8x"));
        // Mode 1 is refused at first; after 4000 ticks with acceleration toggled on, it succeeds.
        assertTrue(game.shown("skill jeremis_tensura:new_heaven_king_of_universal_acceleration 1").contains("New Universe requires maximum Universal Acceleration."));
        game.act("tick 4000");
        magicule(dev, 50_000_000);
        // startZ is taken before New Universe begins, and the loop returns Bob to it.
        double startZ = bob.getZ();
        assertTrue(game.shown("skill jeremis_tensura:new_heaven_king_of_universal_acceleration 1").contains("New Universe has begun"));
        // Under New Universe, 10 ticks move day time by 100, which is 10x.
        assertEquals(100, worldTimeOver(10));
        bob.teleportTo(bob.getX() + 40, bob.getY(), bob.getZ() + 40);
        assertTrue(game.shown("tick 600").contains("The timeline has looped."));
        // Bob was moved 40 blocks on Z, yet after 600 ticks and the loop he stands at startZ
        // again.
        assertEquals(startZ, bob.getZ(), 1e-6);
    }

    @Test
    void chronosReturnsToAStoredMoment() {
        learn(dev, "chronos_lord_of_stopped_time");
        magicule(dev, 5_000_000);
        game.act("tick 20");
        dev.hurt(dev.damageSources().generic(), 8F);
        // Twenty ticks pass before the 8 damage, and mode 2 then returns Dev to a moment at full
        // health.
        assertTrue(game.shown("skill jeremis_tensura:chronos_lord_of_stopped_time 2").contains("Returned to a prior moment."));
        assertEquals(dev.getMaxHealth(), dev.getHealth());
    }

    @Test
    void temporalOverwriteDrainsTheTarget() {
        learn(dev, "the_world_over_heaven_king_of_temporal_dominion");
        magicule(dev, 5_000_000);
        ServerPlayer bob = bobWith("the_world");
        assertTrue(game.shown("skill jeremis_tensura:the_world_over_heaven_king_of_temporal_dominion 1").contains("Temporal Overwrite rewrote"));
        // Mode 1 takes away 10% of Bob's maximum health.
        assertEquals(bob.getMaxHealth() * 0.9F, bob.getHealth(), 0.01F);
        // Bob starts with 5,000,000 magicule, so a 15% drain of a 5,000,000 maximum would leave
        // 4,250,000, under the bound.
        assertTrue(magicule(bob) <= 4_300_000, "15% of maximum MP drained");
    }
}
