/*
 * Holds the server's feature switches and a few Avatar and question tunings, read from a TOML file
 * under the config directory and loaded on first access or on load and reload. Most getters
 * combine a master switch under [systems] with a narrower one, so a sub-feature reads as off
 * whenever its parent is off. initSkillGuards hooks four skill events once and sends each through
 * allows, which turns skillEnabled into a pass or an interruption of the event.
 */
package com.jz.jeremistensura.config;

import java.nio.file.Path;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

public final class FeatureConfig {
    public static final String FILE_NAME = "jeremistensura/features.toml";
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    private static ConfigMergeUtil.Values values;
    /**
     * Set by the first initSkillGuards call, so later calls register no second set of listeners.
     */
    private static boolean guarded;

    private FeatureConfig() {
    }

    public static synchronized void load() {
        values = ConfigMergeUtil.Values.load(PATH, defaults(), "# Added by Jeremi's Tensura without replacing existing feature switches.");
    }

    public static synchronized void reload() {
        load();
    }

    // A disabled Skill cannot be newly learned, activated, toggled or ticked.
    public static void initSkillGuards() {
        if (guarded) return;
        guarded = true;
        // Blocking the unlock keeps a disabled Skill from being newly learned; a null instance
        // passes.
        SkillEvents.UNLOCK_SKILL.register((instance, entity, reason) -> guard(instance));
        SkillEvents.ACTIVATE_SKILL.register((selected, entity, heldTicks, mode) -> {
            // A null or empty selection passes, so only a real, disabled Skill is stopped.
            if (selected == null || selected.isEmpty() || allows(selected.get())) return EventResult.pass();
            // The red action-bar warning goes only to server players and only when heldTicks is 0;
            // calls with a higher heldTicks are interrupted without a message.
            if (entity instanceof ServerPlayer player && heldTicks == 0) {
                player.displayClientMessage(Component.literal("That Skill is disabled by server config.").withStyle(ChatFormatting.RED), true);
            }
            return EventResult.interruptFalse();
        });
        // Toggling an already active disabled Skill off stays possible.
        SkillEvents.TOGGLE_SKILL.register((selected, entity) -> selected == null || selected.isEmpty() || selected.get().isToggled()
                ? EventResult.pass() : guard(selected.get()));
        // Interrupting the pre-tick keeps a Skill that was learned before it was disabled from
        // ticking.
        SkillEvents.SKILL_PRE_TICK.register((instance, entity) -> guard(instance));
    }

    public static boolean skillEnabled(ResourceLocation id) {
        // A null id and any id outside the jeremis_tensura namespace are always allowed. An own
        // Skill needs both systems.custom_skills and its [skills] entry, keyed by id path and
        // defaulting to true. Example: jeremis_tensura:the_world with the_world = false gives
        // false, and every own Skill gives false when custom_skills is false.
        return id == null || !id.getNamespace().equals("jeremis_tensura") || customSkillsEnabled() && values().bool("skills", id.getPath(), true);
    }

    /**
     * A null skill counts as allowed, matching the null-id case.
     */
    public static boolean skillEnabled(ManasSkill skill) { return skill == null || skillEnabled(skill.getRegistryName()); }
    public static boolean storiesEnabled() { return values().bool("systems", "stories", true); }
    /**
     * Each story sub-switch reads as off whenever systems.stories is off, whatever its own value.
     */
    public static boolean storyEffectsEnabled() { return storiesEnabled() && values().bool("stories", "effects", true); }
    public static boolean storyFragmentsEnabled() { return storiesEnabled() && values().bool("stories", "fragments", true); }
    public static boolean storyTitlesEnabled() { return storiesEnabled() && values().bool("stories", "titles", true); }
    public static boolean giantStoriesEnabled() { return storiesEnabled() && values().bool("stories", "giant_stories", true); }
    public static boolean dokkaebiEnabled() { return values().bool("systems", "dokkaebi", true); }
    public static boolean playerConstellationsEnabled() { return values().bool("systems", "player_constellations", true); }
    public static boolean customSkillsEnabled() { return values().bool("systems", "custom_skills", true); }
    /**
     * Scenario types need systems.scenarios and their own scenario_types entry; nebula scenarios
     * also need systems.nebulas.
     */
    public static boolean regionalScenariosEnabled() { return values().bool("systems", "scenarios", true) && values().bool("scenario_types", "regional", true); }
    public static boolean proofOfValueEnabled() { return values().bool("systems", "scenarios", true) && values().bool("scenario_types", "proof_of_value", true); }
    public static boolean nebulasEnabled() { return values().bool("systems", "nebulas", true); }
    public static boolean nebulaScenariosEnabled() { return nebulasEnabled() && values().bool("systems", "scenarios", true) && values().bool("scenario_types", "nebula", true); }
    public static boolean electrificationTrainingEnabled() { return values().bool("systems", "scenarios", true) && values().bool("scenario_types", "kyrgios_training", true); }
    public static boolean domainsEnabled() { return values().bool("systems", "domains", true); }
    public static boolean npcSponsorsEnabled() { return values().bool("systems", "npc_sponsors", true); }
    public static boolean manifestationsEnabled() { return values().bool("systems", "manifestations", true); }
    public static boolean npcIncarnationsEnabled() { return values().bool("systems", "npc_incarnations", true); }
    public static boolean scenarioShopEnabled() { return values().bool("systems", "scenario_shop", true); }
    public static boolean guidebookEnabled() { return values().bool("systems", "guidebook", true); }
    public static boolean returnerContentEnabled() { return values().bool("systems", "returner_content", true); }
    public static boolean personalScenariosEnabled() { return values().bool("systems", "scenarios", true) && values().bool("scenario_types", "personal", true); }
    public static boolean worldScenariosEnabled() { return values().bool("systems", "scenarios", true) && values().bool("scenario_types", "world", true); }
    public static boolean theatreDungeonEnabled() { return values().bool("systems", "scenarios", true) && values().bool("scenario_types", "theatre_dungeon", true); }
    public static int avatarMaximumBodies() { return values().integer("avatar", "maximum_bodies", 3); }
    /**
     * A fraction, not a percent: 0.001 is one chance in a thousand.
     */
    public static double avatarRogueChance() { return values().decimal("avatar", "sentience_chance", 0.001); }
    public static int avatarHaremCount() { return values().integer("avatar", "harem_count", 8); }
    public static int avatarHaremDurationSeconds() { return values().integer("avatar", "harem_duration_seconds", 20); }
    public static int avatarHaremCooldownSeconds() { return values().integer("avatar", "harem_cooldown_seconds", 120); }
    /**
     * A fraction in the same form; the default 1.0 means every questioned target answers.
     */
    public static double questionAnswerChance() { return values().decimal("questions", "answer_chance", 1.0); }

    /**
     * Maps the permission check onto the event result: pass lets the event continue,
     * interruptFalse stops it.
     */
    private static EventResult guard(ManasSkillInstance instance) { return allows(instance) ? EventResult.pass() : EventResult.interruptFalse(); }

    /**
     * A null instance counts as allowed; otherwise the check goes by the instance's Skill id.
     */
    private static boolean allows(ManasSkillInstance instance) { return instance == null || skillEnabled(instance.getSkillId()); }

    // Loads the file lazily on first access.
    private static ConfigMergeUtil.Values values() {
        if (values == null) load();
        return values;
    }

    private static String defaults() {
        // The defaults text, whose sections and keys match the getters' lookups and values.
        // [skills] starts empty, so every addon Skill falls back to enabled.
        return """
                # Switches for content-heavy systems. Registries and saved data stay present when a switch is off.
                [systems]
                stories = true
                scenarios = true
                player_constellations = true
                dokkaebi = true
                custom_skills = true
                nebulas = true
                domains = true
                npc_sponsors = true
                manifestations = true
                npc_incarnations = true
                scenario_shop = true
                guidebook = true
                # The whole Returner package; skills.returner blocks only the Skill.
                returner_content = true

                [scenario_types]
                personal = true
                world = true
                regional = true
                theatre_dungeon = true
                proof_of_value = true
                kyrgios_training = true
                nebula = true

                [stories]
                effects = true
                fragments = true
                titles = true
                giant_stories = true

                # One boolean per addon Skill, by its id path; a disabled Skill cannot be learned, activated, toggled or ticked.
                # Example: the_world = false
                [skills]

                [avatar]
                maximum_bodies = 3
                # 0.001 = 0.1% chance that a new Avatar becomes sentient.
                sentience_chance = 0.001
                harem_count = 8
                harem_duration_seconds = 20
                harem_cooldown_seconds = 120

                [questions]
                # Chance that a questioned non-player target answers.
                answer_chance = 1.0
                """;
    }
}
