// Stand-in for Minecraft's ModelPart (not served): a model part with a visibility flag and named children (no cubes).
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ModelPart {
    public boolean visible = true;
    private final Map<String, ModelPart> children = new LinkedHashMap<>();

    /** A baked layer's part of that name (made on first use: no layer definitions are loaded). */
    public ModelPart getChild(String name) { return children.computeIfAbsent(name, ignored -> new ModelPart()); }

    /** Stand-in internal: the named parts below this one. */
    public Iterable<ModelPart> children() { return children.values(); }
}
