// Stand-in for Minecraft's ClientPacketListener (not served): the client's side of the connection; present while joined.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
    /** Stand-in internal: packets reach the client through ServerGamePacketListenerImpl.CLIENT, not through here. */
    public ClientPacketListener() {}
}
