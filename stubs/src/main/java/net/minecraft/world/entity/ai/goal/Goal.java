// Stand-in for Minecraft's Goal (not served): an AI behaviour (no AI runs here).
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {}
