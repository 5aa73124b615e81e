/*
 * Tests Dawn of Creation with a player rich in magicules. Mode 2 opens the World Creator and its
 * Relinquish option, mode 0 stops time until release, and mode 1 charges Divine Smite. Mode 5
 * remakes a target's race, the toggle turns on retaliation and mode 3 discards a target from the
 * world. Relinquishing removes the skill for good, even across the holder's death.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.race.api.RaceAPI;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import org.junit.jupiter.api.Test;

class DawnOfCreationTest {
    private static final String DAWN = "skill jeremis_tensura:dawn_of_creation ";

    @Test
    void theWorldCreatorCreatesWhatIsChosen() {
        GameFixture game = new GameFixture();
        String learned = game.during(() -> learn(game.player(), ModSkills.DAWN_OF_CREATION));
        assertTrue(learned.contains("the administration of this world answers to you"), learned);
        magicule(game.player(), 1_000_000);
        assertTrue(game.shown(DAWN + 2).contains("[screen] World Creator"));
        // Opening the screen costs about 250,000 of the 1,000,000 magicules, within 10,000.
        assertEquals(750_000, magicule(game.player()), 10_000);
        assertTrue(game.click("Create Iron Golem").contains("Iron Golem was created."));
        assertEquals(1, game.player().serverLevel().getEntitiesOfClass(IronGolem.class, game.player().getBoundingBox().inflate(5), e -> true).size());
    }

    @Test
    void divineModesRetaliationAndRelinquishing() {
        GameFixture game = new GameFixture();
        ServerPlayer player = game.player();
        learn(player, ModSkills.DAWN_OF_CREATION);
        magicule(player, 10_000_000);
        IronGolem golem = Kit.spawn(game, EntityType.IRON_GOLEM, 0, 4);
        game.act("tick 2");

        assertTrue(game.shown(DAWN + 0).contains("And then it stopped."));
        // An unchanged tickCount over 10 ticks shows the stopped golem is not ticked; once
        // released it advances again.
        int ticks = golem.tickCount;
        game.act("tick 10");
        assertEquals(ticks, golem.tickCount, "stopped time");
        game.act("release");
        game.act("tick 2");
        assertTrue(golem.tickCount > ticks);

        // Mode 1 is held 100 ticks, then released; an Iron Golem has 100 maximum health, so the
        // smite deals 20 + 50 = 70, leaving 30.
        assertTrue(game.shown(DAWN + 1, "tick 100", "release").contains("Divine Smite struck Iron Golem."));
        assertEquals(30, golem.getHealth(), 0.01, "20 + half its maximum health");
        assertTrue(game.shown(DAWN + 5).contains("[screen] In God's Image"));
        assertTrue(game.click("Chicken").contains("Iron Golem was remade as Chicken."));
        assertEquals(ModRaces.CHICKEN.get(), RaceAPI.getRaceFrom(golem).getRace().orElseThrow().getRace());

        assertTrue(game.shown("toggle jeremis_tensura:dawn_of_creation").contains("Retaliatory Authority enabled"));
        float before = golem.getHealth();
        // With retaliation on, 4 damage from the golem costs the golem the same 4.
        player.hurt(player.damageSources().mobAttack(golem), 4);
        assertEquals(before - 4, golem.getHealth(), 0.01, "the blow returns to its source");
        game.act(DAWN + 5);
        assertTrue(game.shown(DAWN + 3).contains("Iron Golem was discarded from creation."));
        assertFalse(golem.isAlive());
        // After the discard, the still-open In God's Image screen reports the golem out of reach.
        assertTrue(game.click("Chicken").contains("That being is no longer within reach."));
        assertTrue(RaceAPI.getRaceFrom(player).getRace().isEmpty(), "the holder's own race is untouched");

        game.act(DAWN + 2);
        assertTrue(game.click("Relinquish Authority").contains("You relinquished the authority of Dawn of Creation."));
        assertTrue(game.shown(DAWN + 5).contains("You relinquished the authority of Dawn of Creation."));
        assertFalse(skill(player, ModSkills.DAWN_OF_CREATION).isToggled());
        // 1000 magic damage kills the player; a tick later the menu still lacks the skill.
        player.hurt(player.damageSources().magic(), 1000);
        game.act("tick 1");
        assertFalse(game.shown("/jeremistensura").contains("Dawn of Creation"), "given up for good, even past a death");
    }
}
