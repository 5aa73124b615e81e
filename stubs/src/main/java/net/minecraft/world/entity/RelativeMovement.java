// Stand-in for Minecraft's RelativeMovement (not served): which teleport coordinates are offsets from the current ones.
package net.minecraft.world.entity;

public enum RelativeMovement { X, Y, Z, Y_ROT, X_ROT }
