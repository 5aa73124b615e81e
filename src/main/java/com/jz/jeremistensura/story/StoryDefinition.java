/*
 * Holds a Story's metadata and builds it from datapack JSON. parse reads the id, grade, categories
 * and objectives, then visibility, rewards and equipped effects, in that order; each of these must
 * be present or valid, or it throws IllegalArgumentException naming the story. The compact
 * constructor fills defaults and stores unmodifiable copies. normalizeAmounts rescales fragment
 * rewards so that they sum to the grade's fragment requirement. StoryConflictRule also uses the
 * package-level helpers requiredId, optionalId and string.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Immutable Story metadata loaded from datapack JSON. Unknown effects and reward types fail fast. */
public record StoryDefinition(ResourceLocation id, String name, String description, String hint,
                              StoryGrade grade, Set<StoryCategory> categories, Visibility visibility,
                              List<StoryObjective> objectives, Map<StoryCategory, Integer> fragmentRewards,
                              ResourceLocation titleReward, List<StoryEffectDefinition> effects) {
    /**
     * When the JSON gives no visibility string, a true hidden_until_progress flag selects
     * HIDDEN_UNTIL_PROGRESS; otherwise the value is VISIBLE.
     */
    public enum Visibility { VISIBLE, HIDDEN_UNTIL_PROGRESS, SECRET }

    /**
     * A null or empty category set becomes {COMBAT}. Null collections become empty, and every
     * collection is copied, so later changes to the caller's collections never reach the record.
     * hint becomes "" when null, but name and description are kept as given.
     */
    public StoryDefinition {
        categories = Collections.unmodifiableSet(categories == null || categories.isEmpty()
                ? EnumSet.of(StoryCategory.COMBAT) : EnumSet.copyOf(categories));
        objectives = List.copyOf(objectives == null ? List.of() : objectives);
        fragmentRewards = Map.copyOf(fragmentRewards == null ? Map.of() : fragmentRewards);
        effects = List.copyOf(effects == null ? List.of() : effects);
        hint = hint == null ? "" : hint;
    }

    /**
     * Sums the objective amounts, with a floor of 1: amounts 3 and 2 give 5, and no objectives
     * give 1.
     */
    public int requiredProgress() {
        int total = 0;
        for (StoryObjective objective : objectives) total += objective.amount();
        return Math.max(1, total);
    }

    public static StoryDefinition parse(JsonObject json) {
        var id = requiredId(json, "id");
        StoryGrade grade = StoryGrade.parse(string(json, "grade", "historical")).orElseThrow(() -> new IllegalArgumentException("Invalid Story grade for " + id));
        Set<StoryCategory> categories = parseCategories(json.getAsJsonArray("categories"), id);
        List<StoryObjective> objectives = parseObjectives(json.getAsJsonArray("objectives"), id);
        if (objectives.isEmpty()) throw new IllegalArgumentException("Story " + id + " has no objectives");

        // An explicit visibility name wins over the boolean flag and is matched
        // case-insensitively; an unknown name throws.
        String rawVisibility = string(json, "visibility", "");
        Visibility visibility;
        if (!rawVisibility.isBlank()) {
            try { visibility = Visibility.valueOf(rawVisibility.toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException exception) { throw new IllegalArgumentException("Invalid visibility for " + id); }
        } else if (json.has("hidden_until_progress") && json.get("hidden_until_progress").getAsBoolean()) {
            visibility = Visibility.HIDDEN_UNTIL_PROGRESS;
        } else {
            visibility = Visibility.VISIBLE;
        }

        Map<StoryCategory, Integer> fragments = new LinkedHashMap<>();
        ResourceLocation title = null;
        // Every reward key is checked before any is read, so a misspelt key fails the load instead
        // of being ignored.
        if (json.has("rewards") && json.get("rewards").isJsonObject()) {
            JsonObject rewards = json.getAsJsonObject("rewards");
            for (String key : rewards.keySet()) {
                if (!key.equals("story_fragments") && !key.equals("title")) throw new IllegalArgumentException("Unknown reward type " + key + " in " + id);
            }
            if (rewards.has("story_fragments") && rewards.get("story_fragments").isJsonObject()) {
                for (Map.Entry<String, com.google.gson.JsonElement> entry : rewards.getAsJsonObject("story_fragments").entrySet()) {
                    StoryCategory category = StoryCategory.parse(entry.getKey()).orElseThrow(() -> new IllegalArgumentException("Invalid fragment category " + entry.getKey() + " in " + id));
                    int amount = entry.getValue().getAsInt();
                    if (amount < 0) throw new IllegalArgumentException("Negative fragment reward in " + id);
                    // A zero amount is dropped instead of stored.
                    if (amount > 0) fragments.put(category, amount);
                }
            }
            if (rewards.has("title")) {
                // A blank or unparseable title throws rather than leaving the reward out.
                title = optionalId(rewards.get("title").getAsString());
                if (title == null) throw new IllegalArgumentException("Invalid title reward in " + id);
            }
        }
        // The given fragments act only as weights. When none are given, the grade's requirement is
        // split across the story's categories.
        fragments = normalizeAmounts(fragments, categories, grade.fragmentRequirement(false));
        List<StoryEffectDefinition> effects = parseEffects(json.getAsJsonArray("equipped_effects"), id);
        // The name defaults to the id path in title case.
        return new StoryDefinition(id, string(json, "name", pretty(id.getPath())), string(json, "description", ""),
                string(json, "hint", ""), grade, categories, visibility, objectives, fragments, title, effects);
    }

    /**
     * Each category except the last gets round(total × its weight / sum of weights), at least 1
     * and capped at what remains; the last category takes the rest. With weights {A:1,B:3} and
     * total 10: A gets round(2.5)=3, leaving 7 for B. With no weights, the split is even: three
     * categories and total 10 give 3, 3, 4. With total 2 and three categories, the result is 1, 1,
     * and the third category gets 0, so it is left out.
     */
    private static Map<StoryCategory, Integer> normalizeAmounts(Map<StoryCategory, Integer> original,
                                                                Set<StoryCategory> categories, int total) {
        // The order follows the insertion order of the reward keys, or the enum order of the
        // categories when there are no rewards.
        List<StoryCategory> order = new ArrayList<>(original.isEmpty() ? categories : original.keySet());
        if (order.isEmpty()) order.add(StoryCategory.COMBAT);
        Map<StoryCategory, Integer> result = new LinkedHashMap<>();
        int weight = original.values().stream().mapToInt(Integer::intValue).sum();
        int remaining = total;
        for (int i = 0; i < order.size(); i++) {
            StoryCategory category = order.get(i);
            int amount;
            if (i == order.size() - 1) amount = remaining;
            else if (weight > 0) amount = Math.max(1, (int) Math.round(total * ((double) original.getOrDefault(category, 0) / weight)));
            else amount = Math.max(1, total / order.size());
            amount = Math.min(remaining, amount);
            if (amount > 0) result.put(category, amount);
            remaining -= amount;
        }
        if (remaining > 0) result.merge(order.getLast(), remaining, Integer::sum);
        return result;
    }

    /**
     * A null or empty array throws. Duplicate entries collapse into the EnumSet, and any
     * unparseable entry throws.
     */
    static Set<StoryCategory> parseCategories(JsonArray array, ResourceLocation id) {
        EnumSet<StoryCategory> result = EnumSet.noneOf(StoryCategory.class);
        if (array != null) {
            for (var element : array) {
                String raw = element.getAsString();
                result.add(StoryCategory.parse(raw).orElseThrow(() -> new IllegalArgumentException("Invalid category " + raw + " in " + id)));
            }
        }
        if (result.isEmpty()) throw new IllegalArgumentException("Definition " + id + " has no categories");
        return result;
    }

    /**
     * Returns an empty list for a null array; parse then rejects it. Any negative or non-finite
     * number anywhere in an objective throws. The type is required and lowercased, and amount
     * defaults to 1 and must be positive. The index counter advances for every objective because
     * string's fallback argument is always evaluated, so a keyless second objective of type "kill"
     * gets the key "kill_1". The stored config is a deep copy.
     */
    static List<StoryObjective> parseObjectives(JsonArray array, ResourceLocation id) {
        List<StoryObjective> result = new ArrayList<>();
        if (array == null) return result;
        int index = 0;
        for (var element : array) {
            if (!element.isJsonObject()) throw new IllegalArgumentException("Invalid objective in " + id);
            JsonObject objective = element.getAsJsonObject();
            validateNonNegativeNumbers(objective, "objective in " + id);
            String type = string(objective, "type", "").toLowerCase(Locale.ROOT);
            if (type.isBlank()) throw new IllegalArgumentException("Missing objective type in " + id);
            int amount = objective.has("amount") ? objective.get("amount").getAsInt() : 1;
            if (amount <= 0) throw new IllegalArgumentException("Non-positive objective amount in " + id);
            String key = string(objective, "key", type + "_" + index++);
            boolean unique = objective.has("unique") && objective.get("unique").getAsBoolean();
            result.add(new StoryObjective(key, type, amount, unique, objective.deepCopy()));
        }
        return result;
    }

    /**
     * The type is lowercased before the whitelist check. The value check catches cases that
     * validateNonNegativeNumbers skips, such as a string value that parses to NaN, because that
     * walk only inspects JSON numbers. Stacking defaults to additive, and an unknown mode throws.
     */
    static List<StoryEffectDefinition> parseEffects(JsonArray array, ResourceLocation id) {
        List<StoryEffectDefinition> result = new ArrayList<>();
        if (array == null) return result;
        for (var element : array) {
            if (!element.isJsonObject()) throw new IllegalArgumentException("Invalid effect in " + id);
            JsonObject effect = element.getAsJsonObject();
            validateNonNegativeNumbers(effect, "effect in " + id);
            String type = string(effect, "type", "").toLowerCase(Locale.ROOT);
            if (!StoryEffectRegistry.isKnown(type)) throw new IllegalArgumentException("Unknown Story effect " + type + " in " + id);
            double value = effect.has("value") ? effect.get("value").getAsDouble() : 1.0;
            if (!Double.isFinite(value) || value < 0) throw new IllegalArgumentException("Invalid effect value in " + id);
            result.add(new StoryEffectDefinition(type,
                    StoryEffectDefinition.Stacking.parse(string(effect, "stacking", "additive")),
                    effect.deepCopy()));
        }
        return result;
    }

    /**
     * Walks objects and arrays recursively and ignores strings and booleans, so {"a":[1,-2]}
     * throws.
     */
    private static void validateNonNegativeNumbers(com.google.gson.JsonElement element, String context) {
        if (element == null || element.isJsonNull()) return;
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            double value = element.getAsDouble();
            if (!Double.isFinite(value) || value < 0) throw new IllegalArgumentException("Invalid negative or non-finite number in " + context);
        } else if (element.isJsonArray()) {
            for (var child : element.getAsJsonArray()) validateNonNegativeNumbers(child, context);
        } else if (element.isJsonObject()) {
            for (var child : element.getAsJsonObject().entrySet()) validateNonNegativeNumbers(child.getValue(), context);
        }
    }

    /**
     * A missing, non-string, blank or unparseable value throws, and the message names the key.
     */
    static ResourceLocation requiredId(JsonObject json, String key) {
        ResourceLocation id = optionalId(string(json, key, ""));
        if (id == null) throw new IllegalArgumentException("Missing or invalid " + key);
        return id;
    }
    /**
     * Returns null for null or blank input, and for text that ResourceLocation.tryParse rejects.
     */
    static ResourceLocation optionalId(String raw) { return raw == null || raw.isBlank() ? null : ResourceLocation.tryParse(raw); }
    /**
     * Returns the fallback when the object is null, the key is absent, or the value cannot be read
     * as a string (an object, an array or a JSON null).
     */
    static String string(JsonObject object, String key, String fallback) {
        try { return object != null && object.has(key) ? object.get(key).getAsString() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }
    /**
     * Splits on underscores, skips empty pieces and capitalises each word: "ancient_dragon_slayer"
     * becomes "Ancient Dragon Slayer", and "__a" becomes "A".
     */
    static String pretty(String path) {
        StringBuilder out = new StringBuilder();
        for (String word : path.split("_")) {
            if (word.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }
}
