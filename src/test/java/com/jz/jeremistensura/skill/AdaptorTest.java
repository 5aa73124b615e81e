/*
 * Tests two skills: Sila, which replaces Survivor and the Resistances and then adapts to what it
 * strikes, and Adaptor, which adapts to damage it keeps taking. Strikes go through strike(), which
 * pairs each "attack 0" with 20 ticks, and the outcome is judged by the text seen and by exact
 * health changes.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.learn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class AdaptorTest {
    private final GameFixture game = new GameFixture();
    private final ServerPlayer dev = game.player();

    /** The Sila user strikes its rival (entity 0 of its last listing) a few times, a second apart; returns what the striker saw. */
    private String strike(String who, int times) {
        StringBuilder seen = new StringBuilder();
        // Each strike's output is joined, then 20 ticks (one second) run and their output is
        // appended.
        for (int i = 0; i < times; i++) seen.append(String.join("\n", game.actAs(who, "attack 0"))).append(game.shown("tick 20"));
        return seen.toString();
    }

    @Test
    void silaReplacesSurvivorAndResistancesThenAdaptsToWhatItStrikes() {
        learn(dev, "tensura:survivor");
        learn(dev, "tensura:water_attack_resistance");
        learn(dev, "sword_divergent_sila_divine_general_of_adaption");
        // After learning Sila only one skill remains, so Survivor and the water resistance were
        // removed.
        assertEquals(1, SkillAPI.getSkillsFrom(dev).getLearnedSkills().size(), "Survivor and the Resistances give way");
        assertTrue(dev.connection.seen.contains("Adaptor evolved into Sword Divergent Sila Divine General of Adaption."));
        ServerPlayer bob = game.rival("Bob", 2);
        // The listing makes Bob entity 0 for "attack 0".
        game.act("entities");
        assertTrue(strike("Dev", 3).contains("Adapting to Player | Sound: 4s"));
        // 70 ticks let the adaptation started by three strikes complete.
        game.act("tick 70");
        float health = bob.getHealth();
        assertTrue(strike("Dev", 1).contains("ADAPTED TO PLAYER | TIME: 30S | 1.5X DAMAGE"));
        // The adapted strike removes 1.5 health, which is the 1.5x multiplier shown applied to a
        // 1-point hit.
        assertEquals(health - 1.5F, bob.getHealth(), 0.01F);
    }

    @Test
    void adaptationsAgainstDefensiveTargetsStrikeHealthDirectly() {
        ServerPlayer bob = game.rival("Bob", 2);
        learn(bob, "sword_divergent_sila_divine_general_of_adaption");
        // Dev's nullification makes him a defensive target, yet the adapted strike still removes 1
        // health directly.
        learn(dev, "tensura:spiritual_attack_nullification");
        game.actAs("Bob", "entities");
        strike("Bob", 3);
        game.act("tick 70");
        float health = dev.getHealth();
        assertTrue(strike("Bob", 1).contains("Adapted to Player | Time: 30s"));
        assertEquals(health - 1F, dev.getHealth(), 0.02F);
    }

    @Test
    void adaptorAdaptsToRepeatedDamageAndItsMenuDeletesAdaptations() {
        learn(dev, "adaptor");
        // Five 2-damage generic hits, each 21 ticks apart, build an adaptation to Generic.
        for (int i = 0; i < 5; i++) { game.act("tick 21"); dev.hurt(dev.damageSources().generic(), 2F); }
        assertTrue(dev.connection.seen.contains("Adapted to Generic."));
        game.act("tick 21");
        float health = dev.getHealth();
        dev.hurt(dev.damageSources().generic(), 2F);
        // After adapting, the 2-damage hit removes only 1 health.
        assertEquals(health - 1F, dev.getHealth(), 0.01F, "an adapted kind of damage is halved");
        String menu = game.shown("skill jeremis_tensura:adaptor 0");
        assertTrue(menu.contains("[screen] Adaptation Management") && menu.contains("Adapted: Generic"), menu);
        // Entry 0 deletes the only adaptation, so the list becomes empty.
        assertTrue(game.shown("click 0").contains("No adaptations"));
        assertTrue(game.shown("skill jeremis_tensura:adaptor 1").contains("Defense Mode engaged"));
    }
}
