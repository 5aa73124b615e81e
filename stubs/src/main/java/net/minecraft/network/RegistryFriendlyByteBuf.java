// Stand-in for Minecraft's RegistryFriendlyByteBuf (not served): a FriendlyByteBuf that carries the registry access.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    /** Stand-in internal: an empty buffer over the given registries (the game also wraps a netty ByteBuf). */
    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    /** Stand-in internal: an empty buffer over the one RegistryAccess. */
    public RegistryFriendlyByteBuf() {
        this(RegistryAccess.BUILTIN);
    }

    public RegistryAccess registryAccess() { return registryAccess; }
}
