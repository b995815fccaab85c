// Stand-in for the game's Scoreboard: only the teams (name -> team, member -> team).
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new LinkedHashMap<>();

    public PlayerTeam getPlayerTeam(String name) { return teams.get(name); }
    public Collection<PlayerTeam> getPlayerTeams() { return teams.values(); }
    public PlayerTeam getPlayersTeam(String member) { return teamsByPlayer.get(member); }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists");
        PlayerTeam team = new PlayerTeam(this, name);
        teams.put(name, team);
        return team;
    }

    public boolean addPlayerToTeam(String member, PlayerTeam team) {
        if (getPlayersTeam(member) != null) removePlayerFromTeam(member);
        teamsByPlayer.put(member, team);
        // Returns whether the set changed, where the game's Scoreboard returns true after every
        // add.
        return team.players.add(member);
    }

    public boolean removePlayerFromTeam(String member) {
        PlayerTeam team = teamsByPlayer.remove(member);
        return team != null && team.players.remove(member);
    }
}
