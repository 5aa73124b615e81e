// Stand-in for Minecraft's RandomLookAroundGoal (not served): an AI goal the mod gives its mobs (no AI runs here).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class RandomLookAroundGoal extends Goal {
    public RandomLookAroundGoal(Mob mob) {}
}
