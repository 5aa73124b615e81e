// Stand-in for Minecraft's HolderLookup (not served): lookups of registry entries; Provider = all registries.
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
    interface Provider {}
}
