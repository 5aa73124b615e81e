/*
 * Reads and represents a conflict between two Story categories, with a minimum grade, a minimum
 * combat time in seconds and a cooldown in ticks. parse reads the JSON using the shared helpers
 * from StoryDefinition, and opposes checks two category sets against the pair.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonObject;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** One conflict rule between two opposing Story categories. */
public record StoryConflictRule(ResourceLocation id, StoryCategory categoryA, StoryCategory categoryB,
                                StoryGrade minimumGrade, int minimumCombatSeconds, int cooldownTicks) {
    /**
     * Missing keys fall back to defaults: category strings to "", grade to "historical", 10 combat
     * seconds and a cooldown of 1200. Any category or grade that StoryCategory.parse or
     * StoryGrade.parse rejects throws with the rule id, and so does any negative timing.
     */
    public static StoryConflictRule parse(JsonObject json) {
        ResourceLocation id = StoryDefinition.requiredId(json, "id");
        var a = StoryCategory.parse(StoryDefinition.string(json, "category_a", "")).orElseThrow(() -> new IllegalArgumentException("Invalid category_a in " + id));
        var b = StoryCategory.parse(StoryDefinition.string(json, "category_b", "")).orElseThrow(() -> new IllegalArgumentException("Invalid category_b in " + id));
        var minimum = StoryGrade.parse(StoryDefinition.string(json, "minimum_grade", "historical")).orElseThrow(() -> new IllegalArgumentException("Invalid minimum grade in " + id));
        int seconds = json.has("minimum_combat_seconds") ? json.get("minimum_combat_seconds").getAsInt() : 10;
        int cooldown = json.has("cooldown") ? json.get("cooldown").getAsInt() : 1_200;
        if (seconds < 0 || cooldown < 0) throw new IllegalArgumentException("Negative conflict timing in " + id);
        return new StoryConflictRule(id, a, b, minimum, seconds, cooldown);
    }

    /**
     * Symmetric: with categoryA=X and categoryB=Y, the pairs ({X},{Y}) and ({Y},{X}) both match,
     * while ({X},{X}) does not.
     */
    public boolean opposes(Set<StoryCategory> first, Set<StoryCategory> second) {
        return first.contains(categoryA) && second.contains(categoryB)
                || first.contains(categoryB) && second.contains(categoryA);
    }
}
