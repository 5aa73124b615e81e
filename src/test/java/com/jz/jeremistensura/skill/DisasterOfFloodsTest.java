/*
 * Tests Disaster of Floods with Iron Golems as beasts: mode 0 tames, mode 1 merges, mode 2 stores
 * and mode 3 releases the store for five minutes. Its passives cut incoming damage and tame weak
 * beasts nearby, and an owned beast near death goes into storage. A separate fixture checks that
 * Beast Tamer alone refuses a golem.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.learn;
import static org.junit.jupiter.api.Assertions.*;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import org.junit.jupiter.api.Test;

class DisasterOfFloodsTest {
    private static final String FLOODS = "skill jeremis_tensura:disaster_of_floods ";

    private static List<IronGolem> golems(GameFixture game) {
        // Only live golems within 64 blocks count, so stored and killed ones drop out.
        return game.player().serverLevel().getEntitiesOfClass(IronGolem.class, game.player().getBoundingBox().inflate(64), IronGolem::isAlive);
    }

    @Test
    void tamedBeastsAreStoredAndTheFloodReleasesThemForFiveMinutes() {
        GameFixture game = new GameFixture();
        learn(game.player(), ModSkills.DISASTER_OF_FLOODS);
        Kit.spawn(game, EntityType.IRON_GOLEM, 0, 4);
        game.act("tick 5");
        // Mode 3 finds nothing stored yet; then mode 0 tames the golem and mode 2 takes it out of
        // the world.
        assertTrue(game.shown(FLOODS + 3).contains("The Flood contains no stored beasts."));
        assertTrue(game.shown(FLOODS + 0).contains("Iron Golem has been tamed."));
        assertTrue(game.shown(FLOODS + 2).contains("Iron Golem entered the beast storage."));
        assertTrue(golems(game).isEmpty());

        assertTrue(game.shown(FLOODS + 3).contains("The three Flood Gates opened for five minutes. 1 beasts entered in waves."));
        assertEquals(1, golems(game).size());
        // Five minutes are 6000 ticks: after 5990 the beast is still out, and 40 more pass the end
        // and return it; mode 2 then reports 1 of 1024 places used.
        game.act("tick 5990");
        assertEquals(1, golems(game).size());
        game.act("tick 40");
        assertTrue(golems(game).isEmpty(), "back in storage when the Flood ends");
        assertTrue(game.shown(FLOODS + 2).contains("1/1024 beasts stored."));
    }

    @Test
    void passivesPolymerisationAndTheBeastTamerBase() {
        GameFixture game = new GameFixture();
        ServerPlayer player = game.player();
        learn(player, ModSkills.DISASTER_OF_FLOODS);
        player.hurt(player.damageSources().magic(), 8);
        // 8 magic damage cut by 25% is 6, so 20 - 6 = 14; 8 other damage halved is 4, leaving 10.
        assertEquals(14, player.getHealth(), 0.01, "magic damage -25%");
        player.invulnerableTime = 0;
        player.hurt(player.damageSources().generic(), 8);
        assertEquals(10, player.getHealth(), 0.01, "other damage -50%");

        // Beasts weaker than 1% of the holder's EP within 24 blocks are tamed by themselves; an owned beast near death is stored.
        EnergyHelper.setMaxMagicule(player, 1_000_000);
        IronGolem partner = Kit.spawn(game, EntityType.IRON_GOLEM, 90, 3);
        IronGolem host = Kit.spawn(game, EntityType.IRON_GOLEM, 0, 4);
        game.act("tick 20");
        // Within 20 ticks the passive has already tamed the golem.
        assertTrue(game.shown(FLOODS + 0).contains("That beast already follows you."));
        assertTrue(game.shown(FLOODS + 1).contains("Iron Golem absorbed Iron Golem."));
        assertFalse(partner.isAlive());
        // An Iron Golem has 100 maximum health, so the host gains 50 and reaches 150.
        assertEquals(150, host.getMaxHealth(), 0.01, "half the partner's health is added");
        host.setHealth(5);
        game.act("tick 20");
        assertFalse(host.isAlive(), "rescued into storage");

        // This player has not had its max magicules raised, and Beast Tamer turns the golem down.
        GameFixture tamer = new GameFixture();
        learn(tamer.player(), ModSkills.BEAST_TAMER);
        Kit.spawn(tamer, EntityType.IRON_GOLEM, 0, 4);
        assertTrue(tamer.shown("skill jeremis_tensura:beast_tamer 0").contains("Iron Golem is too strong to be tamed."));
    }
}
