// Stand-in for Minecraft's EntityDataSerializer (not served): the kind of a synched value; no wire format here.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {}
