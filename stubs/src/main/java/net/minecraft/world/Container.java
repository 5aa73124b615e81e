// Stand-in for Minecraft's Container (not served): something that holds item slots, e.g. a chest's block entity (no vanilla container block exists here).
package net.minecraft.world;

public interface Container {
}
