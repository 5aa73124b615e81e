// Stand-in for Minecraft's PlayerTeam (not served): a named scoreboard team with the prefix shown before its players' names.
package net.minecraft.world.scores;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;

public class PlayerTeam {
    private final String name;
    @Nullable private Component playerPrefix;

    public PlayerTeam(Scoreboard scoreboard, String name) { this.name = name; }

    public String getName() { return name; }
    public void setPlayerPrefix(@Nullable Component prefix) { this.playerPrefix = prefix; }
}
