/*
 * Loads Story, Giant Story, title and Conflict definitions from JSON data and installs them in the
 * live registries in one step. The background half reads each directory into ordered maps, drops
 * Stories and Giant Stories whose references fail checks, and collects every problem as a message.
 * The game-thread half replaces all four registries, publishes the messages and bumps a generation
 * counter. Registries stay untouched until parsing and checks finish, so bad input drops only the
 * affected entries, not the whole reload.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/** Parses /data files before replacing all live definition registries together. */
public final class StoryReloadListener implements PreparableReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Messages from the last applied reload, stored as an immutable copy that any thread can read.
     */
    private static volatile List<String> lastErrors = List.of();
    /**
     * Rises by one with every apply, so a caller holding an older value can tell a reload has
     * happened since.
     */
    private static volatile int generation;

    /**
     * Parses on the background executor, waits at the barrier, then applies on the game executor,
     * so registries change only in the apply phase and never from a worker thread.
     */
    @Override
    public CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager resources,
            ProfilerFiller preparationProfiler, ProfilerFiller reloadProfiler,
            Executor backgroundExecutor, Executor gameExecutor) {
        return CompletableFuture.supplyAsync(() -> prepare(resources), backgroundExecutor)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(StoryReloadListener::apply, gameExecutor);
    }

    @Override
    public String getName() { return "Jeremi's Tensura Story definitions"; }
    public static List<String> lastErrors() { return lastErrors; }
    public static int generation() { return generation; }

    /**
     * Stories are checked before Giant Stories because the Giant Story check looks up the filtered
     * story map: a Giant Story that requires a story dropped here for an unknown objective is
     * dropped as well. Titles and Conflict rules are not cross-checked.
     */
    private static Snapshot prepare(ResourceManager resources) {
        List<String> errors = new ArrayList<>();
        Map<ResourceLocation, StoryDefinition> stories = read(
                resources, "stories/story", StoryDefinition::parse, errors);
        Map<ResourceLocation, GiantStoryDefinition> giants = read(
                resources, "stories/giant_stories", GiantStoryDefinition::parse, errors);
        Map<ResourceLocation, StoryTitleDefinition> titles = read(
                resources, "stories/titles", StoryTitleDefinition::parse, errors);
        Map<ResourceLocation, StoryConflictRule> conflicts = read(
                resources, "stories/conflicts", StoryConflictRule::parse, errors);

        // Each story stops at its first failing check, so it adds one message even if several
        // objectives or its title reward are bad.
        stories.entrySet().removeIf(entry -> {
            StoryDefinition story = entry.getValue();
            for (StoryObjective objective : story.objectives()) {
                if (!StoryObjectiveRegistry.isKnown(objective.type())) {
                    errors.add("Story " + story.id() + " uses unknown objective "
                            + objective.type());
                    return true;
                }
            }
            if (story.titleReward() != null && !titles.containsKey(story.titleReward())) {
                errors.add("Story " + story.id() + " references missing title "
                        + story.titleReward());
                return true;
            }
            return false;
        });

        giants.entrySet().removeIf(entry -> {
            GiantStoryDefinition giant = entry.getValue();
            for (ResourceLocation required : giant.requiredStories()) {
                if (!stories.containsKey(required)) {
                    errors.add("Giant Story " + giant.id()
                            + " references missing Story " + required);
                    return true;
                }
            }
            for (StoryObjective condition : giant.conditions()) {
                if (!StoryObjectiveRegistry.isKnown(condition.type())) {
                    errors.add("Giant Story " + giant.id()
                            + " uses unknown condition " + condition.type());
                    return true;
                }
            }
            return false;
        });
        return new Snapshot(stories, giants, titles, conflicts, errors);
    }

    /**
     * Lists .json files under the directory in every namespace; a file holds one object or an
     * array of them. Entries are keyed by the id inside the JSON, not the file path, and keep
     * listing order.
     */
    private static <T> Map<ResourceLocation, T> read(
            ResourceManager resources, String directory, Function<JsonObject, T> parser,
            List<String> errors) {
        Map<ResourceLocation, T> result = new LinkedHashMap<>();
        Map<ResourceLocation, Resource> found = resources.listResources(
                directory, id -> id.getPath().endsWith(".json"));
        for (Map.Entry<ResourceLocation, Resource> entry : found.entrySet()) {
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonElement element = JsonParser.parseReader(reader);
                if (element.isJsonArray()) {
                    int index = 0;
                    for (JsonElement item : element.getAsJsonArray()) {
                        // Elements are named by position, e.g. the third one in a file is reported
                        // as the file id followed by [2].
                        parseOne(entry.getKey() + "[" + index++ + "]", item, parser, result, errors);
                    }
                } else {
                    parseOne(entry.getKey().toString(), element, parser, result, errors);
                }
            } catch (Exception exception) {
                // An unreadable file or broken JSON drops that whole file with one message; a bad
                // element in a valid array is caught in parseOne and its siblings still load.
                errors.add(entry.getKey() + ": " + readable(exception));
            }
        }
        return result;
    }

    private static <T> void parseOne(
            String source, JsonElement element, Function<JsonObject, T> parser,
            Map<ResourceLocation, T> result, List<String> errors) {
        try {
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException("root is not an object");
            }
            JsonObject json = element.getAsJsonObject();
            ResourceLocation id = StoryDefinition.requiredId(json, "id");
            // The first definition with an id wins; a later one with the same id in this
            // directory, from any file, is reported and skipped.
            if (result.containsKey(id)) throw new IllegalArgumentException("duplicate id " + id);
            result.put(id, parser.apply(json));
        } catch (Exception exception) {
            errors.add(source + ": " + readable(exception));
        }
    }

    private static String readable(Exception exception) {
        String message = exception.getMessage();
        // Uses the simple class name when the message is null or blank, e.g. a
        // NullPointerException without text is reported as NullPointerException.
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    private static void apply(Snapshot snapshot) {
        // All four registries are replaced in this single game-thread task before their sizes are
        // read back for the log.
        StoryRegistry.replace(snapshot.stories());
        GiantStoryRegistry.replace(snapshot.giants());
        StoryTitleRegistry.replace(snapshot.titles());
        StoryConflictRegistry.replace(snapshot.conflicts());
        lastErrors = List.copyOf(snapshot.errors());
        generation++;
        LOGGER.info("Loaded {} Stories, {} Giant Stories, {} Story titles and {} Story Conflict rules.",
                StoryRegistry.size(), GiantStoryRegistry.size(),
                StoryTitleRegistry.size(), StoryConflictRegistry.size());
        for (String error : lastErrors) LOGGER.error("[Story definition] {}", error);
    }

    private record Snapshot(
            Map<ResourceLocation, StoryDefinition> stories,
            Map<ResourceLocation, GiantStoryDefinition> giants,
            Map<ResourceLocation, StoryTitleDefinition> titles,
            Map<ResourceLocation, StoryConflictRule> conflicts,
            List<String> errors) {}
}
