/*
 * Checks the mod's game event hooks by driving a GameFixture and reading what players are sent.
 * The hooks covered are login, logout, skill ownership, death, respawn, dimension entity spawning,
 * data reload and entity attributes. Events are triggered by posting to the NeoForge bus, removing
 * players from the server list, or dealing lethal damage. Output is captured with during or shown
 * and then checked for the expected messages.
 */
package com.jz.jeremistensura.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.story.StoryManager;
import com.jz.jeremistensura.story.StoryReloadListener;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

class JeremisTensuraEventsTest {
    /**
     * Sums stack sizes across every inventory slot so a duplicate guidebook in any slot would be
     * counted.
     */
    static int count(ServerPlayer player, Item item) {
        int n = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (player.getInventory().getItem(i).is(item)) n += player.getInventory().getItem(i).getCount();
        return n;
    }

    @Test
    void loginGivesTheGuidebookOnceAndTellsOperatorsTheAutomaticStartIsPaused() {
        GameFixture game = new GameFixture();
        assertEquals(1, count(game.player(), ModItems.GUIDEBOOK.get()));
        game.act("/gamerule autoPaidService false");
        // Posting a second login event does not hand out a second guidebook. With the automatic
        // Paid Service gamerule off, the login output tells operators it is paused.
        String relogin = game.during(() -> NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(game.player())));
        assertEquals(1, count(game.player(), ModItems.GUIDEBOOK.get()));
        assertTrue(relogin.contains("Automatic Paid Service activation is paused"), relogin);
    }

    @Test
    void loggingOutEndsARunningStoryConflictInTheRivalsFavour() {
        GameFixture game = new GameFixture();
        game.act("join Bob");
        String[][] giants = {{"Dev", "jeremis_tensura:the_kingless_crown"}, {"Bob", "jeremis_tensura:the_unending_survivor"}};
        for (String[] giant : giants) {
            game.act("/jeremistensura admin story giantstory grant " + giant[0] + " " + giant[1]);
            // Both players equip their Giant Story so either can take part in the conflict.
            StoryManager.requestGiantEquipment(game.player(giant[0]), ResourceLocation.parse(giant[1]), true);
        }
        game.act("tick 61");
        assertTrue(game.shown("/jeremistensura admin story conflict start Dev Bob").contains("Story Conflict started."));
        // Removing Bob from the player list acts as a disconnect and ends the conflict in Dev's
        // favour.
        String left = game.during(() -> game.game.server.getPlayerList().remove(game.player("Bob")));
        assertTrue(left.contains("Story Conflict ended (disconnect). Dev prevailed."), left);
    }

    @Test
    void oneForAllKeepsItsOneOwnerEvenWhileTheOwnerIsAway() {
        GameFixture game = new GameFixture();
        game.act("join Bob");
        assertTrue(SkillAPI.getSkillsFrom(game.player()).learnSkill(ModSkills.ONE_FOR_ALL.get().createDefaultInstance(), null));
        // Dev leaves after learning One for All, yet Bob is still refused because the ownership
        // outlives the owner's session.
        game.game.server.getPlayerList().remove(game.player());
        ServerPlayer bob = game.player("Bob");
        assertFalse(SkillAPI.getSkillsFrom(bob).learnSkill(ModSkills.ONE_FOR_ALL.get().createDefaultInstance(), null));
        assertTrue(bob.connection.seen.contains("One for All already has an owner in this world."));
    }

    @Test
    void anEquippedSurvivalStoryRefusesDeathOnceThenTheActualDeathFailsProofOfValue() {
        GameFixture game = new GameFixture();
        ResourceLocation salvation = ResourceLocation.parse("jeremis_tensura:salvation_of_the_demon_king");
        game.act("/jeremistensura admin story complete Dev " + salvation);
        StoryManager.requestStoryEquipment(game.player(), salvation, true);
        game.act("tick 61");
        game.act("/jeremistensura admin StartPaidService");
        String first = game.during(() -> game.player().hurt(game.player().damageSources().generic(), 1000));
        assertTrue(game.player().isAlive() && !first.contains("died"), first);
        // The equipped story refuses the first lethal hit and leaves 10% of max health.
        assertEquals(game.player().getMaxHealth() * 0.1F, game.player().getHealth(), 0.01F);
        game.act("tick 20");
        String death = game.during(() -> game.player().hurt(game.player().damageSources().generic(), 1000));
        // After 20 ticks the story no longer shields the player, and the real death fails Main
        // Scenario #1.
        assertTrue(death.contains("Main Scenario #1 failed: you died before proving your value."), death);
    }

    @Test
    void campaignHeroesRespawnAtTheirCampWithTheirCoins() {
        GameFixture game = new GameFixture();
        game.act("/jeremistensura admin returner setphase Dev offered");
        game.act("/jeremistensura returner");
        // Accepting the journey moves the player to returner_world, where they stand on the camp's
        // spot.
        game.click("Accept the Journey");
        BlockPos camp = game.player().blockPosition();
        assertEquals("returner_world", game.player().level().dimension().location().getPath());
        assertTrue(game.player().level().getBlockState(camp.below()).is(ModBlocks.CHARRED_SOUL_ROCK.get()), "the camp floor");
        // The camp floor lies one block below the arrival spot, and the ring reaches three blocks
        // east of it.
        assertTrue(game.player().level().getBlockState(camp.offset(3, -1, 0)).is(ModBlocks.DEMON_STONE.get()), "the camp ring");
        CoinManager.add(game.player(), 250);
        game.during(() -> game.player().hurt(game.player().damageSources().generic(), 1000));
        game.act("tick");
        assertEquals("returner_world", game.player().level().dimension().location().getPath());
        assertEquals(camp, game.player().blockPosition());
        // After a lethal hit and one tick, the player respawns at the camp in the same dimension
        // with all 250 coins kept.
        assertEquals(250, CoinManager.balance(game.player()));
    }

    @Test
    void foreignMobsStayOutOfTheReturnerWorldAndReloadAndAttributeHooksRun() {
        GameFixture game = new GameFixture();
        var returnerWorld = game.game.server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("jeremis_tensura:returner_world")));
        // A vanilla iron golem is refused in returner_world but still spawns in the player's own
        // dimension.
        assertFalse(returnerWorld.addFreshEntity(EntityType.IRON_GOLEM.create(returnerWorld)));
        assertTrue(game.player().level().addFreshEntity(EntityType.IRON_GOLEM.create(game.player().level())));

        int generation = StoryReloadListener.generation();
        assertTrue(game.shown("/reload").contains("Reloading!"));
        // A data reload raises the story reload generation.
        assertTrue(StoryReloadListener.generation() > generation);
        // A newly created Demon Lord has a max health of 30000, set through the attribute hook.
        assertEquals(30000F, ModEntities.DEMON_LORD.get().create(game.player().level()).getMaxHealth());
    }
}
