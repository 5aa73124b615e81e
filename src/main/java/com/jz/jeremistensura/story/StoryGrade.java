/*
 * Ranks the four story grades by power, carries each grade's display name and fragment
 * requirements, and parses loosely written grade names.
 */
package com.jz.jeremistensura.story;

import java.util.Locale;
import java.util.Optional;

public enum StoryGrade {
    HISTORICAL(0, "Historical", 10, 50),
    LEGENDARY(1, "Legendary", 25, 100),
    QUASI_MYTHICAL(2, "Quasi-Mythical", 40, 150),
    MYTHICAL(3, "Mythical", 100, 200);

    private final int power;
    private final String display;
    private final int fragments;
    private final int giantFragments;

    StoryGrade(int power, String display, int fragments, int giantFragments) {
        this.power = power;
        this.display = display;
        this.fragments = fragments;
        this.giantFragments = giantFragments;
    }

    public int power() { return power; }
    public String display() { return display; }

    /**
     * Giant stories need more fragments: Legendary needs 25 normally and 100 as a giant.
     */
    public int fragmentRequirement(boolean giant) {
        return giant ? giantFragments : fragments;
    }

    public String giantDisplay() { return display + "-Giant"; }

    /**
     * Trims, lowercases, turns hyphens and spaces into underscores and maps aliases before
     * matching constant names: "Quasi-Mythical" becomes quasi_mythical, "Myth" becomes mythical.
     * Null or unmatched input gives an empty Optional.
     */
    public static Optional<StoryGrade> parse(String raw) {
        if (raw == null) return Optional.empty();
        String normalized = raw.trim().toLowerCase(Locale.ROOT)
                .replace('-', '_').replace(' ', '_');
        if (normalized.equals("history")) normalized = "historical";
        if (normalized.equals("myth")) normalized = "mythical";
        if (normalized.equals("narrative")) normalized = "legendary";
        if (normalized.equals("quasi_myth") || normalized.equals("quasimythical")
                || normalized.equals("quasy_mythical")) normalized = "quasi_mythical";
        for (StoryGrade value : values()) {
            if (value.name().toLowerCase(Locale.ROOT).equals(normalized)) return Optional.of(value);
        }
        return Optional.empty();
    }
}
