/*
 * Holds one Story title read from JSON, filling defaults for any field the file omits.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record StoryTitleDefinition(
        ResourceLocation id, String name, String color, String description,
        boolean secret, List<StoryEffectDefinition> effects) {
    public StoryTitleDefinition {
        // A missing effects list becomes empty, and the copy keeps the record's list unmodifiable.
        effects = List.copyOf(effects == null ? List.of() : effects);
    }

    public static StoryTitleDefinition parse(JsonObject json) {
        ResourceLocation id = StoryDefinition.requiredId(json, "id");
        // Defaults are a name built from the id path by StoryDefinition.pretty, color white, an
        // empty description, and secret false.
        return new StoryTitleDefinition(
                id,
                StoryDefinition.string(json, "name", StoryDefinition.pretty(id.getPath())),
                StoryDefinition.string(json, "color", "white"),
                StoryDefinition.string(json, "description", ""),
                json.has("secret") && json.get("secret").getAsBoolean(),
                StoryDefinition.parseEffects(json.getAsJsonArray("effects"), id));
    }
}
