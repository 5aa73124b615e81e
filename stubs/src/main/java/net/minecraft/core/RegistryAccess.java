// Stand-in for Minecraft's RegistryAccess (not served): the view of all registries (here BuiltInRegistries).
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    /** Stand-in internal: the one access, over BuiltInRegistries (what the server and entities return). */
    RegistryAccess BUILTIN = new RegistryAccess() {};
}
