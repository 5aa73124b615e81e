/*
 * Holds one declared effect: its type, how it stacks, and the raw JSON config from which value is
 * read.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonObject;

import java.util.Locale;

/** One datapack effect declaration. Unknown types are rejected while loading definitions. */
public record StoryEffectDefinition(String type, Stacking stacking, JsonObject config) {
    public enum Stacking {
        ADDITIVE,
        MULTIPLICATIVE,
        HIGHEST_ONLY,
        LOWEST_ONLY,
        NON_STACKING;

        /**
         * Null or blank input gives ADDITIVE. Other input is trimmed and matched
         * case-insensitively, and an unknown name throws.
         */
        public static Stacking parse(String raw) {
            if (raw == null || raw.isBlank()) return ADDITIVE;
            try { return valueOf(raw.trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException exception) { throw new IllegalArgumentException("Unknown Story effect stacking mode " + raw); }
        }
    }

    /**
     * Returns the fallback when there is no config or no value, or when the value is non-numeric
     * or non-finite.
     */
    public double value(double fallback) {
        if (config == null || !config.has("value")) return fallback;
        try {
            double value = config.get("value").getAsDouble();
            return Double.isFinite(value) ? value : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
