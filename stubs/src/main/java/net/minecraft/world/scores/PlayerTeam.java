// Stand-in for Minecraft's PlayerTeam (not served): a named scoreboard team; its members' names show its prefix.
package net.minecraft.world.scores;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam {
    private final String name;
    private Component playerPrefix = Component.empty();

    public PlayerTeam(Scoreboard scoreboard, String name) { this.name = name; }

    public String getName() { return name; }
    public void setPlayerPrefix(@Nullable Component prefix) { this.playerPrefix = prefix == null ? Component.empty() : prefix; }

    /** The member's name as chat and name tags show it: the team's prefix before it. */
    public static MutableComponent formatNameForTeam(@Nullable PlayerTeam team, Component name) {
        // Adds no suffix or colour here, unlike Minecraft, which adds both.
        return team == null ? name.copy() : Component.empty().append(team.playerPrefix).append(name);
    }
}
