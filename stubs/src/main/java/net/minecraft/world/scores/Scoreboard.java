// Stand-in for Minecraft's Scoreboard (not served): player teams by name and each player's team (no objectives or scores).
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    @Nullable public PlayerTeam getPlayerTeam(String name) { return teams.get(name); }
    public PlayerTeam addPlayerTeam(String name) { return teams.computeIfAbsent(name, n -> new PlayerTeam(this, n)); }
    @Nullable public PlayerTeam getPlayersTeam(String playerName) { return teamsByPlayer.get(playerName); }

    /** Moves the player onto the team (off any previous one). */
    public boolean addPlayerToTeam(String playerName, PlayerTeam team) {
        teamsByPlayer.put(playerName, team);
        // Always true here, unlike Minecraft, which gives false for a player already on that team.
        return true;
    }

    public void removePlayerFromTeam(String playerName, PlayerTeam team) {
        if (teamsByPlayer.get(playerName) != team) throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.getName() + "'.");
        teamsByPlayer.remove(playerName);
    }
}
