// Stand-in for Minecraft's MobSpawnType (not served): why a mob was spawned.
package net.minecraft.world.entity;

public enum MobSpawnType { EVENT }
