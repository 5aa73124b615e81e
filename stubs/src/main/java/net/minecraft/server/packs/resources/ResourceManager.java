// Stand-in for Minecraft's ResourceManager (not served): finds data files by folder.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** Files under {@code data/<namespace>/<path>/}, keyed {@code <namespace>:<path>/<rest>}, whose key passes {@code filter}. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}
