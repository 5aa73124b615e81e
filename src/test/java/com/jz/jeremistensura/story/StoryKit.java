/*
 * Support code for the Story tests. golem() spawns an iron golem beside the fixture's player and
 * returns it. loadPack() writes a map of relative paths to JSON texts as files under a directory,
 * then runs StoryReloadListener over the mod's source data together with that directory's data
 * folder. TEST_PACK is the default map: definitions meant to load sit alongside malformed ones,
 * such as the truncated broken.json, a negative kill amount and a negative conflict cooldown. Both
 * executors passed to the reload run tasks inline, and the future is joined, so loadPack returns
 * only after the reload has finished.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.GameFixture;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.util.profiling.InactiveProfiler;

/** Shared steps of the Story tests: an iron golem, a test datapack. */
final class StoryKit {
    /**
     * Every member is static, so there are no instances.
     */
    private StoryKit() {}

    /** An iron golem (100 health: a boss to Stories) next to the local player. */
    static IronGolem golem(GameFixture game) {
        IronGolem golem = EntityType.IRON_GOLEM.create(game.player().level());
        // Placed at the player's x plus one with the same y and z, so the golem stands right next
        // to the player.
        golem.setPos(game.player().getX() + 1, game.player().getY(), game.player().getZ());
        // Until it is added, the golem exists only as an object and is not part of the level, so
        // nothing that looks up the level's entities would find it.
        game.player().level().addFreshEntity(golem);
        return golem;
    }

    /** A datapack beside the mod's data: a Story, Giant Story and title to play with, and malformed definitions. */
    static final Map<String, String> TEST_PACK = Map.of(
            "story/test_tales.json", """
                    [{"id": "jeremis_tensura:test_duel", "name": "Test Duel", "grade": "narrative", "categories": ["knowledge"],
                      "hidden_until_progress": true, "hint": "Strike another reader.", "objectives": [{"type": "deal_damage", "amount": 3}],
                      "rewards": {"story_fragments": {"knowledge": 3, "domain": 1}, "title": "jeremis_tensura:test_reader"},
                      "equipped_effects": [{"type": "cooldown_reduction", "value": 0.5}, {"type": "skill_acquisition_multiplier", "value": 2},
                                           {"type": "restore_lost_copied_skill", "value": 1, "duration": 1200},
                                           {"type": "copied_skill_cost_multiplier", "value": 0.5}, {"type": "summon_stat_multiplier", "value": 2}]},
                     {"id": "jeremis_tensura:awakened", "categories": ["combat"], "objectives": [{"type": "any_awakening"}]},
                     {"id": "jeremis_tensura:negative", "categories": ["combat"], "objectives": [{"type": "kill_entities", "amount": -2}]}]""",
            "story/dance.json", """
                    {"id": "jeremis_tensura:dance", "categories": ["combat"], "objectives": [{"type": "dance"}]}""",
            "story/untitled.json", """
                    {"id": "jeremis_tensura:untitled", "categories": ["combat"], "objectives": [{"type": "kill_boss"}],
                     "rewards": {"title": "jeremis_tensura:nobody"}}""",
            "story/broken.json", "{\"id\": ",
            "giant_stories/test_giant.json", """
                    {"id": "jeremis_tensura:test_giant", "name": "Test Giant", "grade": "historical", "categories": ["knowledge"],
                     "required_stories": ["jeremis_tensura:test_duel"], "awakening_cost": {"knowledge": 50}, "minimum_contributors": 1}""",
            "giant_stories/orphan.json", """
                    {"id": "jeremis_tensura:orphan", "categories": ["domain"], "required_stories": ["jeremis_tensura:nowhere"]}""",
            "titles/test_reader.json", """
                    {"id": "jeremis_tensura:test_reader", "name": "Test Reader", "color": "dark_purple"}""",
            "conflicts/bad.json", """
                    {"id": "jeremis_tensura:bad", "category_a": "combat", "category_b": "domain", "cooldown": -1}""");

    /**
     * The directory should be empty or hold only pack files, because loadPack reads everything
     * under its data folder, not just the files it wrote.
     */
    static void loadTestPack(Path dir) { loadPack(dir, TEST_PACK); }

    /** Runs the Story reload listener over the mod's data and the pack's files (restore with {@code server.reloadData()}). */
    static void loadPack(Path dir, Map<String, String> pack) {
        try {
            for (Map.Entry<String, String> file : pack.entrySet()) {
                // Each key is resolved below data/jeremis_tensura/stories, so "story/dance.json"
                // becomes dir/data/jeremis_tensura/stories/story/dance.json.
                Path path = dir.resolve("data/jeremis_tensura/stories").resolve(file.getKey());
                // Files.writeString fails when the parent folder is missing; createDirectories
                // does nothing when the folder is already there, so keys that share a folder are
                // fine.
                Files.createDirectories(path.getParent());
                // With the default options an existing file is truncated and replaced, so reusing
                // a directory overwrites earlier texts under the same key.
                Files.writeString(path, file.getValue());
            }
        } catch (IOException e) {
            // Wrapping the checked exception lets tests call this without declaring IOException.
            throw new UncheckedIOException(e);
        }
        // The mod's data is listed first and the pack second. Path.of("src/main/resources/data")
        // resolves against the JVM's working directory, so tests must run from the project root.
        // The profilers are inactive, so nothing is recorded.
        new StoryReloadListener().reload(CompletableFuture::completedFuture,
                new MultiPackResourceManager(List.of(Path.of("src/main/resources/data"), dir.resolve("data"))),
                InactiveProfiler.INSTANCE, InactiveProfiler.INSTANCE, Runnable::run, Runnable::run).join();
    }
}
