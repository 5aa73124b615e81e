/*
 * Starts games on JUnit temporary directories and checks state across restarts and datapack
 * reloads. The first test builds varied state: the Paid Service, a nebula with coins, a spawned
 * incarnation, skill mastery, race, EP, items, position and a Story fragment on obsidian. It then
 * stops the server, starts again on the same directory and checks that each value came back. The
 * second test writes a Story into the world's datapacks before the first start, checks that its
 * menu entry lists it, then adds a broken file and later deletes both files, checking the
 * validation output after each /reload.
 */
package com.jz.jeremistensura;

import static com.jz.jeremistensura.GameFixture.learn;
import static com.jz.jeremistensura.GameFixture.saw;
import static com.jz.jeremistensura.GameFixture.skill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryCategory;
import com.jz.jeremistensura.story.StoryFragmentBlockEntity;
import com.jz.jeremistensura.story.StoryFragmentManager;
import com.jz.jeremistensura.story.StoryGrade;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SavedWorldTest {
    @Test
    void quitSavesTheWorldAndTheNextStartLoadsIt(@TempDir Path dir) {
        // Both starts use the same directory, so the second start loads the saved world instead of
        // creating a new one.
        GameFixture game = new GameFixture(dir, "Dev");
        ServerPlayer dev = game.player();
        game.act("/jeremistensura admin StartPaidService");
        game.act("/jeremistensura admin nebula create Dev \"Star Keepers\" SK");
        game.act("/jeremistensura admin nebula coins add Dev 5000");
        game.act("/jeremistensura admin incarnation spawn ironfern f");
        learn(dev, "restless_gambler").setMastery(7);
        RaceAPI.getRaceFrom(dev).setRace(ModRaces.PLAYER.get());
        TensuraStorages.getExistenceFrom(dev).setEP(40_000);
        dev.getInventory().add(new ItemStack(Items.EGG, 5));
        dev.moveTo(12.5, 70, -3.5);
        BlockPos fragment = new BlockPos(12, 64, 0);
        // Flag 3 is Minecraft's combination of neighbour updates and sending the change to
        // clients.
        dev.level().setBlock(fragment.below(), Blocks.OBSIDIAN.defaultBlockState(), 3);
        // The fragment sits one block above the obsidian, so the test can check both blocks after
        // the reload.
        StoryFragmentManager.place(dev.serverLevel(), fragment, new PlayerStoryData.FragmentRecord(ResourceLocation.parse("jeremis_tensura:hunter_of_giants"),
                dev.getUUID(), StoryGrade.LEGENDARY, Set.of(StoryCategory.COMBAT), 1));
        // Stopping the server saves the world that the next fixture loads.
        game.game.server.stopServer();

        GameFixture again = new GameFixture(dir, "Dev");
        // The four actions each supply one expected line. The Paid Service refusal shows that its
        // started state was saved.
        saw(again.shown("/nebula coins", "/jeremistensura nebula", "/jeremistensura admin StartPaidService", "entities"), "Wallet: 5000 Coins.",
                "[screen] Star Keepers [SK]", "The Paid Service has already begun.", "Ironfern (jeremis_tensura:npc_incarnation) at 0 64 0");
        dev = again.player();
        assertEquals(7, skill(dev, "restless_gambler").getMastery());
        assertEquals(ModRaces.PLAYER.get(), RaceAPI.getRaceFrom(dev).getRace().orElseThrow().getRace());
        // A delta of 1 allows small floating-point differences in the EP that was read back.
        assertEquals(40_000, TensuraStorages.getExistenceFrom(dev).getEP(), 1);
        // The guidebook sits in slot 0, so the five eggs added earlier are expected in slot 1.
        assertEquals("1 jeremis_tensura:guidebook, 5 minecraft:egg", dev.getInventory().getItem(0) + ", " + dev.getInventory().getItem(1));
        assertEquals("12.5 70.0 -3.5", dev.getX() + " " + dev.getY() + " " + dev.getZ());
        assertTrue(dev.level().getBlockState(fragment.below()).is(Blocks.OBSIDIAN));
        // The block entity placed before the restart still records Dev's UUID as the original
        // owner.
        assertEquals(dev.getUUID(), ((StoryFragmentBlockEntity) dev.level().getBlockEntity(fragment)).record().originalOwner());
    }

    @Test
    void aWorldsDatapacksLoadWithTheModsDataAtStartAndOnReload(@TempDir Path dir) throws IOException {
        // The pack folder lies inside the world's datapacks folder, so it is read when the world
        // starts.
        Path stories = Files.createDirectories(dir.resolve("world/datapacks/tales/data/jeremis_tensura/stories/story"));
        Files.writeString(stories.resolve("duel.json"), """
                {"id": "jeremis_tensura:test_duel", "name": "Test Duel", "grade": "historical", "categories": ["combat"],
                 "objectives": [{"type": "deal_damage", "amount": 3}]}""");
        GameFixture game = new GameFixture(dir, "Dev");
        game.act("/jeremistensura admin StartPaidService");
        game.act("/jeremistensura story");
        // click matches an exact label first, then a prefix, then a suffix.
        saw(game.click("historical"), "Test Duel");
        // A truncated JSON file that should fail to parse.
        Files.writeString(stories.resolve("broken.json"), "{\"id\": ");
        // Validation output names the broken file by its resource path.
        saw(game.shown("/reload", "/jeremistensura debug story validate"), "jeremis_tensura:stories/story/broken.json: ");
        Files.delete(stories.resolve("broken.json"));
        Files.delete(stories.resolve("duel.json"));
        // With both files gone, the counts reflect only the mod's own data.
        saw(game.shown("/reload", "/jeremistensura debug story validate"), "Story definitions are valid: 12 Stories, 6 Giant Stories.");
    }
}
