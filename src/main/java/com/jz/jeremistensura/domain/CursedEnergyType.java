/*
 * Lists the cursed energy kinds, each paired with a display label and a domain name; every kind
 * except NEUTRAL counts as having an advanced domain. parse turns free text into a kind by
 * trimming, upper-casing and turning spaces and hyphens into underscores, then matching either the
 * constant name or the normalized label; null, blank or unmatched input gives an empty Optional.
 */
package com.jz.jeremistensura.domain;

import java.util.Locale;
import java.util.Optional;

public enum CursedEnergyType {
    NEUTRAL("Neutral", "Empty Domain"),
    BLAZING("Blazing", "Cinder Cathedral"),
    UMBRAL("Umbral", "Court of Endless Shadows"),
    STORM("Storm", "Throne of the Tempest"),
    CRIMSON("Crimson", "Blood Moon Crucible"),
    REFLECTIVE("Reflective", "Palace of Broken Mirrors"),
    GRAVITATIONAL("Gravitational", "Grave of Falling Stars"),
    SPIRITUAL("Spiritual", "Mausoleum of Silent Souls");

    private final String display;
    private final String domain;

    CursedEnergyType(String display, String domain) {
        this.display = display;
        this.domain = domain;
    }

    public String display() {
        return this.display;
    }

    public String domainName() {
        return this.domain;
    }

    public boolean hasAdvancedDomain() {
        return this != NEUTRAL;
    }

    public static Optional<CursedEnergyType> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }

        // Example: " storm " becomes "STORM" and matches STORM by its constant name on the first
        // check.
        String normalized = raw.trim().toUpperCase(Locale.ROOT)
                .replace(' ', '_')
                .replace('-', '_');

        for (CursedEnergyType value : values()) {
            if (value.name().equals(normalized)) {
                return Optional.of(value);
            }

            if (value.display.toUpperCase(Locale.ROOT).replace(' ', '_').equals(normalized)) {
                return Optional.of(value);
            }
        }

        return Optional.empty();
    }
}
