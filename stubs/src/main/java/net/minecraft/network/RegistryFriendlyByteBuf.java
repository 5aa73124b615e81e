// Stand-in for Minecraft's RegistryFriendlyByteBuf (not served): a FriendlyByteBuf for values that name registry entries.
package net.minecraft.network;

/** Stand-in internal: made empty (the game wraps a netty ByteBuf and carries the registry access). */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {}
