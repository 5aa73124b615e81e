// Stand-in for Minecraft's InteractionHand (not served): which hand holds the used item.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
