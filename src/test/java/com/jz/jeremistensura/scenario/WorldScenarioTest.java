/*
 * Runs World Scenarios through admin starts and the worldscenario subcommands, then checks offers,
 * acceptance, refusals, deaths, progress, clears, the arena rule and the timing of automatic
 * offers. Because each start picks a challenge at random, the offer helper retries until the
 * wanted one appears. Progress comes from Scenarios.slay kills, and payouts and failures are
 * observed after "tick 20" runs the manager. The last test builds two fixtures in a row to check
 * that no scenario carries over between worlds.
 */
package com.jz.jeremistensura.scenario;

import static com.jz.jeremistensura.GameFixture.during;
import static com.jz.jeremistensura.GameFixture.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;

import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Global (World) scenarios: offers, acceptance, shared progress, the arena rule, the reward pool split among survivors. */
class WorldScenarioTest {
    /** Offers World Scenarios of the grade until the wanted challenge comes up (each offer picks one at random). */
    private static String offer(GameFixture game, String grade, String challenge) {
        // At most 100 starts are tried; each miss is cancelled, so every new start begins with no
        // scenario running.
        for (int i = 0; i < 100; i++) {
            String shown = game.shown("/jeremistensura admin scenario global start " + grade);
            if (shown.contains("World Scenario offered: " + challenge + ".")) return shown;
            game.act("/jeremistensura admin scenario global cancel");
        }
        // After 100 misses the test fails instead of retrying forever.
        throw new AssertionError(challenge + " was never offered");
    }

    @Test
    void oneAcceptanceBeginsItAndTheClearedPoolGoesToSurvivorsOnly() {
        GameFixture game = Scenarios.paidWorld();
        game.act("join Bob");
        game.act("join Carl");
        String offered = offer(game, "f", "f_defeat_50");
        assertTrue(offered.contains("[WORLD SCENARIO] Defeat 50 entities (F-Grade)") && offered.contains("Reward pool: 10,000 EP + 100 Probability"), offered);
        // Entry 2 of the Scenario Center accepts, and one acceptance is enough to begin the
        // scenario.
        assertTrue(game.shown("/jeremistensura", "click 0", "click 2").contains("[WORLD SCENARIO] Dev accepted. The scenario has begun: Defeat 50 entities."));
        game.shownAs("Bob", "/jeremistensura worldscenario accept");
        // The first accept makes Bob a participant, and the repeated one is refused.
        assertTrue(game.shownAs("Bob", "/jeremistensura worldscenario accept").contains("You already took part in this World Scenario."));
        assertTrue(game.shownAs("Carl", "/jeremistensura worldscenario decline", "/jeremistensura worldscenario status").contains("You declined it."));
        ServerPlayer bob = game.player("Bob");
        // Bob dies as a participant, so he is excluded from the reward.
        assertTrue(during(bob, bob::kill).contains("You fell in the World Scenario and receive no share of its reward."));

        ServerPlayer dev = game.player();
        // Base max EP is read first so the reward can be measured as a difference.
        double ep = EnergyHelper.getBaseMaxEP(dev);
        // The kill made in paidWorld came before the offer, so these 49 kills give exactly 49/50
        // and the next kill clears it.
        for (int i = 0; i < 49; i++) Scenarios.slay(dev, false);
        assertTrue(game.shown("/jeremistensura worldscenario status").contains("progress 49/50"));
        Scenarios.slay(dev, false);
        String cleared = game.shown("tick 20");
        // Dev is the only survivor (Bob fell, Carl declined), so his share is the whole 10,000 EP
        // and 100 Probability pool.
        assertTrue(cleared.contains("[WORLD SCENARIO] The World Scenario was cleared!") && cleared.contains("Your share: 10000 EP, 100 Probability and"), cleared);
        assertEquals(ep + 10_000, EnergyHelper.getBaseMaxEP(dev), 1);
        assertFalse(seen(game.player("Bob")).contains("Your share"));
        assertFalse(seen(game.player("Carl")).contains("Your share"));
    }

    @Test
    void bossChallengesClearWhenTheirNamedChallengersFall() {
        GameFixture game = Scenarios.paidWorld();
        offer(game, "d", "d_orc_lord");
        game.act("/jeremistensura worldscenario accept");
        ServerPlayer dev = game.player();
        // Searches a box around Dev's block, inflated by 32 blocks, for entities that
        // WorldScenarioManager.isScenarioBoss accepts, and takes the first.
        LivingEntity boss = dev.serverLevel().getEntitiesOfClass(LivingEntity.class, new AABB(dev.blockPosition()).inflate(32), WorldScenarioManager::isScenarioBoss).getFirst();
        assertEquals("Orc Lord", boss.getName().getString());
        // Float.MAX_VALUE damage from Dev kills the boss in one hit.
        boss.hurt(dev.damageSources().playerAttack(dev), Float.MAX_VALUE);
        assertTrue(game.shown("tick 20").contains("The World Scenario was cleared!"));
    }

    @Test
    void arenaGradesFailWhoeverLeavesAndUnacceptedAutomaticOffersAreWithdrawn() {
        GameFixture game = Scenarios.paidWorld();
        // Accepting the grade-a scenario moves the player into the ARENA dimension.
        game.act("/jeremistensura admin scenario global start a");
        game.act("/jeremistensura worldscenario accept");
        ServerPlayer dev = game.player();
        assertEquals(WorldScenarioManager.ARENA, dev.level().dimension());
        // Teleporting to the overworld counts as leaving the arena.
        dev.teleportTo(game.game.server.overworld(), 0.5, 64, 0.5, 0F, 0F);
        String left = game.shown("tick 20");
        // Dev was the only participant, so his failure also ends the whole scenario as failed.
        assertTrue(left.contains("You left the arena and failed the World Scenario.") && left.contains("Every participant fell. The World Scenario failed."), left);
        assertTrue(dev.hasEffect(MobEffects.WEAKNESS));

        // 25 minutes is 30,000 ticks: after 29,000 no offer has come, and 1,020 more (30,020 in
        // all) bring it.
        assertFalse(game.shown("tick 29000").contains("[WORLD SCENARIO]"), "the next automatic offer waits 25 minutes");
        assertTrue(game.shown("tick 1020").contains("Accept it within 2 minutes"));
        // Two minutes is 2,400 ticks, so 2,420 more ticks without an acceptance withdraw the
        // offer.
        assertTrue(game.shown("tick 2420").contains("Nobody accepted the World Scenario. It has been withdrawn."));
    }

    @Test
    void aNewWorldDoesNotInheritTheLastWorldsScenario() {
        GameFixture first = Scenarios.paidWorld();
        first.act("/jeremistensura admin scenario global start f");
        // The second fixture is built while the first one's scenario is still running.
        GameFixture second = Scenarios.paidWorld();
        assertTrue(second.shown("/jeremistensura worldscenario status").contains("No World Scenario is running."));
        assertTrue(second.shown("/jeremistensura admin scenario global start f").contains("World Scenario offered:"));
        second.act("/jeremistensura admin scenario global cancel");
    }
}
