// Stand-in for Minecraft's PlayerTeam (not served): a named scoreboard team (its name prefix is not shown here).
package net.minecraft.world.scores;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;

public class PlayerTeam {
    private final String name;

    public PlayerTeam(Scoreboard scoreboard, String name) { this.name = name; }

    public String getName() { return name; }
    public void setPlayerPrefix(@Nullable Component prefix) {}
}
