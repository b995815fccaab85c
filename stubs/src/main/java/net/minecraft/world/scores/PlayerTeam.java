// Stand-in for the game's PlayerTeam: a named team holding scoreboard names of its members.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
    final Set<String> players = new LinkedHashSet<>();

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public String getName() { return name; }
    public Collection<String> getPlayers() { return players; }
    public boolean canSeeFriendlyInvisibles() { return true; }

    @Override public String toString() { return "PlayerTeam[" + name + "]"; }
}
