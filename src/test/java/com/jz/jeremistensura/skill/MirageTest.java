/*
 * Tests the Mirage line of skills: the False Mirage die roll, its cooldowns and its evolution at
 * max mastery; Prideful Mirrage's barrier, its refusal of death and a guaranteed roll; and
 * Sovereign of the False Crown's Fake Death. Each test builds its own fixture, gives magicules and
 * waits 5 ticks before casting. Results are read from the shown messages, the cooldown list, the
 * magicule total and the player's health and attributes.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.learn;
import static com.jz.jeremistensura.GameFixture.magicule;
import static org.junit.jupiter.api.Assertions.*;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import org.junit.jupiter.api.Test;

/** False Mirage, its evolution Prideful Mirrage and the Ultimate Sovereign of the False Crown. */
class MirageTest {
    /**
     * Command prefixes; each cast appends a mode number.
     */
    private static final String PRIDE = "skill jeremis_tensura:prideful_mirrage ", CROWN = "skill jeremis_tensura:sovereign_of_the_false_crown ";

    @Test
    void stubbornnessRollsADieAndMasteryEvolvesTheSkill() {
        GameFixture game = new GameFixture();
        ServerPlayer player = game.player();
        ManasSkillInstance mirage = learn(player, ModSkills.FALSE_MIRAGE);
        magicule(player, 100_000);
        game.act("tick 5");
        String shown = game.shown("skill jeremis_tensura:false_mirage 0");
        Matcher roll = Pattern.compile("Dice Roll: (\\d+)").matcher(shown);
        assertTrue(roll.find(), shown);
        int n = Integer.parseInt(roll.group(1));
        String[] held = {"Your Mirrage Shatters.", "holds for 5s.", "holds for 5s.", "holds for 7s.", "holds for 8s.", "Perfect Mirrage."};
        // Maps the d20 to a band: 1, then 2 to 10, 11 to 15, 16 to 17, 18 to 19, and 20; for
        // example a roll of 12 is band 2, which holds for 5s with a 40 cooldown.
        int band = n == 1 ? 0 : n <= 10 ? 1 : n <= 15 ? 2 : n <= 17 ? 3 : n <= 19 ? 4 : 5;
        assertTrue(shown.contains(held[band]), shown);
        assertEquals(new int[]{60, 45, 40, 30, 30, 5}[band], mirage.getCooldownList().get(FalseMirageSkill.MODE_STUBBORNNESS));
        // The cast costs 5,000 of the 100,000 MP unless the roll is 20; the check allows a margin
        // of 1,000.
        assertEquals(n == 20 ? 100_000 : 95_000, magicule(player), 1_000, "5,000 MP; a natural 20 restores everything");
        // A roll of 1 shatters the Mirrage, so the invulnerability check is skipped for it.
        if (n > 1) {
            player.hurt(player.damageSources().magic(), 10);
            assertEquals(20, player.getHealth(), 0.01, "invulnerable while the Mirrage holds");
        }

        // Setting max mastery evolves the skill within the next 20 ticks.
        mirage.setMastery(mirage.getMaxMastery());
        assertTrue(game.shown("tick 20").contains("False Mirage evolved into Prideful Mirrage."));
    }

    @Test
    void pridefulMirrageUnreachableBarrierGuaranteesTheNextRollAndEvolves() {
        GameFixture game = new GameFixture();
        ServerPlayer player = game.player();
        ManasSkillInstance pride = learn(player, ModSkills.PRIDEFUL_MIRRAGE);
        magicule(player, 1_000_000);
        game.act("tick 5");
        // Mode 2 is refused until the skill reaches max mastery.
        assertTrue(game.shown(PRIDE + 2).contains("Unreachable Mirrage has not been reached yet."));
        pride.setMastery(pride.getMaxMastery());
        assertTrue(game.shown(PRIDE + 2).contains("Unreachable Mirrage manifests a barrier."));
        // The barrier is 130% of the player's 20 max health, which is 26.
        assertEquals(26, player.getAttributeValue(TensuraAttributes.MULTILAYER_BARRIER), 0.01, "130% of max health");
        player.hurt(player.damageSources().magic(), 10);
        assertEquals(20, player.getHealth(), 0.01, "the barrier takes the hit");
        // The 10 damage comes off the barrier, 26 down to 16, while health stays 20.
        assertEquals(16, player.getAttributeValue(TensuraAttributes.MULTILAYER_BARRIER), 0.01);
        assertTrue(game.shown(PRIDE + 1).contains("Stubborn Refusal: Heads. Fatal damage will be refused for 10s."));
        // A 100-damage hit is refused while Heads is active, and health stays at 20.
        String refused = game.during(() -> player.hurt(player.damageSources().magic(), 100));
        assertTrue(refused.contains("Stubborn Refusal refused death.") && player.getHealth() == 20, refused);

        // After 200 ticks mode 2 is cast again, and the next mode 0 roll comes out as 20.
        game.shown("tick 200", PRIDE + 2);
        assertTrue(game.shown(PRIDE + 0).contains("Perfect Pride. Roll: 20"));

        assertTrue(game.shown("/jeremistensura obtain prideful_mirrage").contains("✘ True Hero or True Demon Lord"));
        game.act("awaken true_hero");
        // Awakening plus a stored count of 3 natural twenties meets the conditions the obtain
        // report checks for, which triggers the evolution.
        pride.getOrCreateTag().putInt(PridefulMirrageSkill.TAG_NATURAL_TWENTIES, 3);
        assertTrue(game.shown("/jeremistensura obtain prideful_mirrage").contains("Prideful Mirrage evolved into Sovereign of the False Crown."));
    }

    @Test
    void fakeDeathLeavesAFalseCorpseWhileHeld() {
        GameFixture game = new GameFixture();
        // Bob joins so the test can check which death message another player receives.
        game.act("join Bob");
        ServerPlayer player = game.player();
        ManasSkillInstance crown = learn(player, ModSkills.SOVEREIGN_OF_THE_FALSE_CROWN);
        magicule(player, 1_000_000);
        IronGolem golem = Kit.spawn(game, EntityType.IRON_GOLEM, 0, 3);
        game.act("tick 5");
        assertTrue(game.shown(CROWN + 2).contains("Fake Death prepared."));
        String hit = game.during(() -> player.hurt(player.damageSources().mobAttack(golem), 10));
        assertTrue(hit.contains("Your death was false."), hit);
        // The golem's 10 damage is halved to 5, taking health from 20 to 15.
        assertEquals(15, player.getHealth(), 0.01, "damage halved");
        // Bob receives a death message naming Dev even though Dev lives.
        assertTrue(game.player("Bob").connection.seen.contains("Dev was slain by Iron Golem"), "the corpse bears Dev's name");
        assertTrue(game.shown("tick 20", "release").contains("Fake Death released."));
        // Releasing Fake Death sets its mode's cooldown to 10, and afterwards mode 0 rolls with
        // advantage.
        assertEquals(10, crown.getCooldownList().get(SovereignOfTheFalseCrownSkill.MODE_FAKE_DEATH));
        assertTrue(game.shown(CROWN + 0).contains("(advantage)"));
    }
}
