// Stand-in for Minecraft's Goal (not served): an AI behaviour; the stand-in stores goals and does not run them.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {}
