// Stand-in for Minecraft's ClientPacketListener (not served): the client's side of the connection, present while joined
// (packets reach the client stand-in through ServerGamePacketListenerImpl.CLIENT, not through here).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {}
