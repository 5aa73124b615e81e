/*
 * Checks registered content in a fresh GameFixture world: two block items, a music disc, the
 * regression recovery effect, the time-stop visual effect, and the display names that skills and
 * items get from the language file. The tests act through text commands and then read block
 * states, shown text, attribute values and effects. In these tests, a block used at height y ends
 * up at y + 1.
 */
package com.jz.jeremistensura.registry;

import static com.jz.jeremistensura.GameFixture.learn;
import static com.jz.jeremistensura.GameFixture.magicule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class RegisteredContentTest {
    @Test
    void blockItemsPlaceDemonStoneAndCharredSoulRock() {
        GameFixture game = new GameFixture();
        game.act("use jeremis_tensura:demon_stone 3 64 3");
        game.act("use jeremis_tensura:charred_soul_rock 5 64 5");
        // Placing at 3 64 3 and 5 64 5 puts the blocks at height 65.
        assertTrue(game.player().level().getBlockState(new BlockPos(3, 65, 3)).is(ModBlocks.DEMON_STONE.get()));
        assertTrue(game.player().level().getBlockState(new BlockPos(5, 65, 5)).is(ModBlocks.CHARRED_SOUL_ROCK.get()));
    }

    @Test
    void aMusicDiscOnAJukeboxPlaysItsSongToThoseInHearingRange() {
        GameFixture game = new GameFixture();
        game.act("join Bob");
        // Bob stands 100 blocks away so he is outside the disc's hearing range.
        game.player("Bob").teleportTo(100, 64, 0);
        // Using the disc on plain ground at 2 63 0 plays no sound.
        assertFalse(game.shown("use jeremis_tensura:music_disc_final_record 2 63 0").contains("[sound]"), "the ground is no jukebox");
        game.act("use minecraft:jukebox 2 63 0");
        // The jukebox used at 2 63 0 sits at height 64, so the disc must target 2 64 0.
        String shown = game.shown("use jeremis_tensura:music_disc_final_record 2 64 0");
        assertTrue(shown.contains("[sound] jeremis_tensura:music_disc.final_record") && shown.contains("Now Playing: Final Record"), shown);
        // Bob, 100 blocks away, receives no sound line even though the disc plays.
        assertFalse(GameFixture.seen(game.player("Bob")).contains("[sound]"));
    }

    @Test
    void regressionRecoveryRaisesMagiculeAndAuraRegenerationByHalfWhileItLasts() {
        GameFixture game = new GameFixture();
        ServerPlayer player = game.player();
        double mp = player.getAttributeValue(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        double aura = player.getAttributeValue(TensuraAttributes.AURA_REGENERATION_MULTIPLIER);
        // At amplifier 0 the effect raises both multipliers by half, for example from 1.0 to 1.5.
        // It lasts 20 ticks.
        player.addEffect(new MobEffectInstance(ModEffects.REGRESSION_RECOVERY, 20, 0));
        assertEquals(mp * 1.5, player.getAttributeValue(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER), 1e-9);
        assertEquals(aura * 1.5, player.getAttributeValue(TensuraAttributes.AURA_REGENERATION_MULTIPLIER), 1e-9);
        // After 21 ticks the 20-tick effect has ended, and the magicule multiplier is back at its
        // starting value.
        game.act("tick 21");
        assertEquals(mp, player.getAttributeValue(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER), 1e-9);
    }

    @Test
    void aTimeStopGivesTheFrozenPlayersTheGreyVisualUntilTimeMovesAgain() {
        GameFixture game = new GameFixture();
        game.act("join Bob");
        ServerPlayer dev = game.player(), bob = game.player("Bob");
        learn(dev, ModSkills.THE_WORLD);
        magicule(dev, 1e6);
        // The million magicule covers the cost of using The World in mode 2.
        game.act("skill jeremis_tensura:the_world 2");
        // The visual effect is checked only after a tick has passed following the skill use.
        game.act("tick");
        assertTrue(bob.hasEffect(ModEffects.TIME_STOP_VISUAL));
        assertFalse(dev.hasEffect(ModEffects.TIME_STOP_VISUAL), "the one who stops time sees in colour");
        // After 400 more ticks time has moved again, and Bob's visual effect is gone.
        game.act("tick 400");
        assertFalse(bob.hasEffect(ModEffects.TIME_STOP_VISUAL));
    }

    @Test
    void playersSeeSkillsAndItemsByTheNamesOfTheLanguageFile() {
        GameFixture game = GameFixture.paidWorld();
        // A mastery of 1000 lets the obtain command report the evolution into Chronos by its
        // language-file name.
        learn(game.player(), ModSkills.THE_WORLD).setMastery(1000);
        assertTrue(game.shown("/jeremistensura obtain the_world").contains("The World evolved into Chronos, Lord of Stopped Time."));
        game.player().setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.SPONSOR_SEVERANCE_SEAL.get()));
        // Opening the shop and clicking slots 3 and 5 lists the main-hand stack, and the listing
        // message names the item as the language file does.
        String listed = game.shown("/jeremistensura shop", "click 3", "click 5");
        assertTrue(listed.contains("Listed 1x Sponsor Severance Seal for 100 Coins."), listed);
    }
}
