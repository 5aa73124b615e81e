// Stand-in for Minecraft's GoalSelector (not served): a mob's goals by priority; no AI runs here, so none are kept.
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {
    public void addGoal(int priority, Goal goal) {}
}
