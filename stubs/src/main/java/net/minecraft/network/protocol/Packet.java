// Stand-in for Minecraft's Packet (not served): a message for the other side; here handed on in-process.
package net.minecraft.network.protocol;

public interface Packet<T> {}
