// Stand-in for Minecraft's SyncedDataHolder (not served): an object that owns synched data (entities).
package net.minecraft.network.syncher;

public interface SyncedDataHolder {}
