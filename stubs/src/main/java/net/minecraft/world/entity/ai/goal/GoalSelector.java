// Stand-in for Minecraft's GoalSelector (not served): a mob's goals by priority; stored, not run (no AI here).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;

public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    private record Entry(int priority, Goal goal) {}

    public void addGoal(int priority, Goal goal) { goals.add(new Entry(priority, goal)); }
}
