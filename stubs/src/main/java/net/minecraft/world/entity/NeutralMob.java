// Stand-in for Minecraft's NeutralMob (not served): a mob that only fights when angered (no anger logic is needed here).
package net.minecraft.world.entity;

public interface NeutralMob {}
