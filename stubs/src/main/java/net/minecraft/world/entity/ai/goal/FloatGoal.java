// Stand-in for Minecraft's FloatGoal (not served): an AI goal the mod gives its mobs (no AI runs here).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    public FloatGoal(Mob mob) {}
}
