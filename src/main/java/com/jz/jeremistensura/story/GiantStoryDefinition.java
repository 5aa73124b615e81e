/*
 * Holds one immutable Giant Story definition, built from JSON by parse. parse accepts grade
 * aliases, reads ids, category maps, objectives and effects through the StoryDefinition helpers,
 * and rejects bad input with IllegalArgumentException. It then rescales the awakening cost so it
 * sums to the fragment requirement of the grade. The compact constructor turns null collections
 * into empty immutable copies and applies defaults, so direct construction gets the same
 * guarantees.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record GiantStoryDefinition(ResourceLocation id, String name, String description,
                                   OriginGrade originGrade, Set<StoryCategory> categories,
                                   List<ResourceLocation> requiredStories,
                                   Map<StoryCategory, Integer> requiredCategoryCounts,
                                   List<StoryObjective> conditions,
                                   Map<StoryCategory, Integer> awakeningCost,
                                   int minimumContributors, List<StoryEffectDefinition> effects,
                                   boolean globalScenarioFormation) {
    /**
     * COMMON and HISTORICAL both map to StoryGrade.HISTORICAL.
     */
    public enum OriginGrade {
        COMMON, HISTORICAL, LEGENDARY, QUASI_MYTHICAL, MYTHICAL;
        public StoryGrade storyGrade() { return switch (this) { case COMMON, HISTORICAL -> StoryGrade.HISTORICAL; case LEGENDARY -> StoryGrade.LEGENDARY; case QUASI_MYTHICAL -> StoryGrade.QUASI_MYTHICAL; case MYTHICAL -> StoryGrade.MYTHICAL; }; }
    }

    /**
     * Null or empty categories default to SCENARIO. The copy methods reject null elements, and
     * minimumContributors is raised to at least 1 for callers that bypass parse.
     */
    public GiantStoryDefinition {
        categories = Collections.unmodifiableSet(categories == null || categories.isEmpty()
                ? EnumSet.of(StoryCategory.SCENARIO) : EnumSet.copyOf(categories));
        requiredStories = List.copyOf(requiredStories == null ? List.of() : requiredStories);
        requiredCategoryCounts = Map.copyOf(requiredCategoryCounts == null ? Map.of() : requiredCategoryCounts);
        conditions = List.copyOf(conditions == null ? List.of() : conditions);
        awakeningCost = Map.copyOf(awakeningCost == null ? Map.of() : awakeningCost);
        effects = List.copyOf(effects == null ? List.of() : effects);
        minimumContributors = Math.max(1, minimumContributors);
    }

    /**
     * The grade defaults to "historical". "myth" becomes mythical, "narrative" becomes legendary,
     * and hyphens and spaces become underscores, so "Quasi-Myth" becomes "Quasi_Myth", matches
     * "quasi_myth" and resolves to QUASI_MYTHICAL. Any other unknown grade throws an error naming
     * the id.
     */
    public static GiantStoryDefinition parse(JsonObject json) {
        ResourceLocation id = StoryDefinition.requiredId(json, "id");
        String gradeRaw = StoryDefinition.string(json, "grade", "historical");
        OriginGrade origin;
        try {
            if (gradeRaw.equalsIgnoreCase("myth")) gradeRaw = "mythical";
            if (gradeRaw.equalsIgnoreCase("narrative")) gradeRaw = "legendary";
            gradeRaw = gradeRaw.replace('-', '_').replace(' ', '_');
            if (gradeRaw.equalsIgnoreCase("quasi_myth") || gradeRaw.equalsIgnoreCase("quasy_mythical")) gradeRaw = "quasi_mythical";
            origin = OriginGrade.valueOf(gradeRaw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) { throw new IllegalArgumentException("Invalid Giant Story grade for " + id); }
        Set<StoryCategory> categories = StoryDefinition.parseCategories(json.getAsJsonArray("categories"), id);
        List<ResourceLocation> required = new ArrayList<>();
        JsonArray stories = json.getAsJsonArray("required_stories");
        // Each entry must be a string that parses as a valid id, or the whole definition is
        // rejected.
        if (stories != null) for (JsonElement element : stories) {
            ResourceLocation story = StoryDefinition.optionalId(element.getAsString());
            if (story == null) throw new IllegalArgumentException("Invalid required Story in " + id);
            required.add(story);
        }
        Map<StoryCategory, Integer> counts = parseCategoryAmounts(json.getAsJsonObject("required_category_counts"), id);
        // The cost is rescaled to the grade's fragment requirement, and the categories serve as
        // the split when no cost is given.
        Map<StoryCategory, Integer> cost = normalizeAmounts(parseCategoryAmounts(json.getAsJsonObject("awakening_cost"), id), categories, origin.storyGrade().fragmentRequirement(true));
        List<StoryObjective> conditions = StoryDefinition.parseObjectives(json.getAsJsonArray("conditions"), id);
        List<StoryEffectDefinition> effectList = StoryDefinition.parseEffects(json.getAsJsonArray("effects"), id);
        // Defaults to 2 contributors. Zero or negative values throw here rather than being
        // clamped.
        int contributors = json.has("minimum_contributors") ? json.get("minimum_contributors").getAsInt() : 2;
        if (contributors <= 0) throw new IllegalArgumentException("Non-positive minimum_contributors in " + id);
        boolean global = json.has("global_scenario_formation") && json.get("global_scenario_formation").getAsBoolean();
        return new GiantStoryDefinition(id, StoryDefinition.string(json, "name", StoryDefinition.pretty(id.getPath())), StoryDefinition.string(json, "description", ""), origin, categories, required, counts, conditions, cost, contributors, effectList, global);
    }

    /**
     * Unknown category keys and negative amounts throw. Zero amounts are dropped. The EnumMap
     * iterates in enum declaration order, which fixes the order normalizeAmounts uses.
     */
    private static Map<StoryCategory, Integer> parseCategoryAmounts(JsonObject object, ResourceLocation id) {
        Map<StoryCategory, Integer> map = new EnumMap<>(StoryCategory.class);
        if (object == null) return map;
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            StoryCategory category = StoryCategory.parse(entry.getKey()).orElseThrow(() -> new IllegalArgumentException("Invalid category " + entry.getKey() + " in " + id));
            int amount = entry.getValue().getAsInt(); if (amount < 0) throw new IllegalArgumentException("Negative category amount in " + id); if (amount > 0) map.put(category, amount);
        }
        return map;
    }

    /**
     * Splits target across categories in proportion to original, and the last category takes
     * whatever remains. For example, {A:1, B:3} with target 10 gives A round(2.5)=3 and B the
     * remaining 7. With an empty original, allowed is split evenly: three categories and target 10
     * give 3, 3 and 4. Each amount is capped by what remains, and zero amounts are not stored, so
     * target 1 over three categories yields only the first.
     */
    private static Map<StoryCategory, Integer> normalizeAmounts(Map<StoryCategory, Integer> original, Set<StoryCategory> allowed, int target) {
        List<StoryCategory> ordered = new ArrayList<>(original.isEmpty() ? allowed : original.keySet());
        // Guarantees at least one category receives the target.
        if (ordered.isEmpty()) ordered.add(StoryCategory.SCENARIO);
        Map<StoryCategory, Integer> normalized = new LinkedHashMap<>();
        int total = original.values().stream().mapToInt(Integer::intValue).sum();
        int remaining = target;
        for (int index = 0; index < ordered.size(); index++) {
            StoryCategory category = ordered.get(index);
            int amount = index == ordered.size() - 1 ? remaining : total > 0 ? Math.max(1, (int) Math.round(target * ((double) original.getOrDefault(category, 0) / total))) : Math.max(1, target / ordered.size());
            amount = Math.min(remaining, amount);
            if (amount > 0) normalized.put(category, amount);
            remaining -= amount;
        }
        if (remaining > 0) normalized.merge(ordered.getLast(), remaining, Integer::sum);
        return normalized;
    }
}
