/*
 * Holds one objective of a story, normalizing its fields on construction.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonObject;

import java.util.Locale;

public record StoryObjective(String key, String type, int amount, boolean unique, JsonObject config) {
    public StoryObjective {
        // Key falls back to type before type is lowercased, so it keeps the type's original case.
        key = key == null || key.isBlank() ? type : key;
        type = type == null ? "" : type.toLowerCase(Locale.ROOT);
        amount = Math.max(1, amount);
        config = config == null ? new JsonObject() : config;
    }
}
