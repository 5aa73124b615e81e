/*
 * Holds the loaded conflict rules in a read-only map that keeps insertion order. replace swaps the
 * whole map through a volatile field, so readers see either the old map or the new one.
 */
package com.jz.jeremistensura.story;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class StoryConflictRegistry {
    private StoryConflictRegistry() {
    }

    private static volatile Map<ResourceLocation, StoryConflictRule> values = Map.of();

    static void replace(Map<ResourceLocation, StoryConflictRule> replacement) {
        values = Collections.unmodifiableMap(new LinkedHashMap<>(replacement));
    }

    public static Optional<StoryConflictRule> get(ResourceLocation id) {
        return Optional.ofNullable(values.get(id));
    }

    /**
     * Iterates in insertion order, which sets which rule wins when several match.
     */
    public static Collection<StoryConflictRule> all() {
        return values.values();
    }

    public static int size() {
        return values.size();
    }
}
