// Stand-in for Minecraft's EntityDataAccessor (not served): the key of one synched value.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id) {}
