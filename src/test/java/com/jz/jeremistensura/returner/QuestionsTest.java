/*
 * Tests the Disaster of Questions skill. disaster() gives a fresh world 2,000,000 EP and the
 * skill, and the tests then use it through ASK plus a mode number. Mode 1 questions a spawned
 * daemon or a nearby player, mode 0 opens the Subspace Inventory, mode 2 manifests the Holy
 * Weapon, and mode 3 fires a cannon that kills only once every seal is broken. Each answer breaks
 * one seal, reported as "Restored status: 5% (1/30)".
 */
package com.jz.jeremistensura.returner;

import static com.jz.jeremistensura.GameFixture.*;
import static com.jz.jeremistensura.returner.ReturnerTest.energy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.registry.ModSkills;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Disaster of Questions: its questions, the seals they break and what waits for every seal. */
class QuestionsTest {
    static final String ASK = "skill jeremis_tensura:disaster_of_questions ";

    /**
     * Every test starts from this state: energy filled, the skill learned and three ticks run.
     */
    static GameFixture disaster() {
        GameFixture g = new GameFixture();
        energy(g.player(), 2_000_000);
        learn(g.player(), ModSkills.DISASTER_OF_QUESTIONS);
        g.act("tick 3");
        return g;
    }

    @Test
    void anAnsweringBeingBreaksOneSealOncePerReturnCycleUntilDeath() {
        GameFixture g = disaster();
        ServerPlayer p = g.player();
        daemon(p, 3);
        assertTrue(g.shown(ASK + 1).contains("A seal broke. Restored status: 5% (1/30)."));
        // After 1200 more ticks the same entity is still refused, because answers are limited per
        // return cycle, not per cooldown.
        String again = g.shown("tick 1200", ASK + 1);
        assertTrue(again.contains("That entity has already answered in this return cycle."), again);
        // Death ends the cycle: after the respawn, a new daemon answers again and the status is
        // back to 1/30.
        p.kill();
        g.act("tick 1300");
        daemon(g.player(), 3);
        assertTrue(g.shown(ASK + 1).contains("A seal broke. Restored status: 5% (1/30)."));
    }

    @Test
    void aQuestionedPlayerAnswersInChatWithinThirtySeconds() {
        GameFixture g = disaster();
        ServerPlayer p = g.player();
        g.act("join Bob");
        // Bob stands three blocks away so the question reaches him.
        g.player("Bob").moveTo(p.getX(), p.getY(), p.getZ() + 3);
        assertTrue(g.shown(ASK + 1).contains("The player must answer your question in chat within 30 seconds."));
        // Bob's chat reply inside the 30-second window counts as the answer.
        assertTrue(g.during(() -> g.actAs("Bob", "Because I was asked")).contains("A seal broke. Restored status: 5% (1/30)."));
        g.act("join Cid");
        // Bob is moved 40 blocks away, leaving Cid, three blocks away, as the one questioned.
        g.player("Bob").moveTo(p.getX() + 40, p.getY(), p.getZ());
        g.player("Cid").moveTo(p.getX(), p.getY(), p.getZ() + 3);
        // The 601 ticks after asking are one more than the 600 ticks that make 30 seconds at 20
        // ticks a second, so Cid's reply comes too late.
        g.shown("tick 1200", ASK + 1, "tick 601");
        assertFalse(g.during(() -> g.actAs("Cid", "Too late, sorry")).contains("A seal broke"));
    }

    @Test
    void theHolyWeaponEmpowersAndTheUltimateCannonWaitsForEverySeal() {
        GameFixture g = disaster();
        ServerPlayer p = g.player();
        String subspace = g.shown(ASK + 0);
        assertTrue(subspace.contains("Subspace Inventory is linked to the Returner's persistent vault.") && subspace.contains("[screen] Subspace Inventory"));
        assertTrue(g.shown(ASK + 2).contains("The Holy Weapon manifested for 240 seconds."));
        // Amplifier 3 is Strength IV and amplifier 1 is Resistance II.
        assertEquals(3, p.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier());
        assertEquals(1, p.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier());
        LivingEntity target = daemon(p, 3);
        // The Holy Weapon drew on the energy, so it is refilled before the cannon.
        energy(p, 2_000_000);
        g.act(ASK + 3);
        // With no seal broken, the cannon leaves the target alive.
        assertTrue(target.isAlive());
        // Breaking all 20 seals enables the cannon, which then kills the target for 500,000
        // magicule.
        g.act("/jeremistensura admin returner breakseal Dev 20");
        energy(p, 2_000_000);
        double before = magicule(p);
        g.act(ASK + 3);
        assertFalse(target.isAlive());
        assertEquals(before - 500_000, magicule(p), 1);
    }
}
