/*
 * Holds the loaded Giant Story definitions in a map that replace swaps out whole. The volatile
 * field lets other threads see the new map at once, and readers get read-only views in insertion
 * order.
 */
package com.jz.jeremistensura.story;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class GiantStoryRegistry {
    private GiantStoryRegistry() {}
    private static volatile Map<ResourceLocation, GiantStoryDefinition> values = Map.of();

    /**
     * The copy keeps later changes to the argument from reaching the registry.
     */
    static void replace(Map<ResourceLocation, GiantStoryDefinition> replacement) {
        values = Collections.unmodifiableMap(new LinkedHashMap<>(replacement));
    }

    public static Optional<GiantStoryDefinition> get(ResourceLocation id) {
        return Optional.ofNullable(values.get(id));
    }

    public static Collection<GiantStoryDefinition> all() { return values.values(); }
    public static Set<ResourceLocation> ids() { return values.keySet(); }
    public static int size() { return values.size(); }
}
