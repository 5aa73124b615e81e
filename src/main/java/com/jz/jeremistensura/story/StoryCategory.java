package com.jz.jeremistensura.story;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** The themes a Story belongs to; fragments and Giant Story requirements are counted per category. */
public enum StoryCategory {
    COMBAT, DESTRUCTION, DOMAIN, KNOWLEDGE, LEADERSHIP, SACRIFICE, SCENARIO, SURVIVAL;

    public String id() { return name().toLowerCase(Locale.ROOT); }
    /**
     * Keeps the first letter of the constant name and lowercases the rest, so COMBAT displays as
     * "Combat".
     */
    public String display() { return name().charAt(0) + id().substring(1); }
    public static List<String> ids() { return Arrays.stream(values()).map(StoryCategory::id).toList(); }

    /**
     * Matches the constant name in any case ("combat", "Combat"); an unknown or null input gives
     * an empty Optional.
     */
    public static Optional<StoryCategory> parse(String raw) {
        return Arrays.stream(values()).filter(value -> value.name().equalsIgnoreCase(raw)).findFirst();
    }
}
