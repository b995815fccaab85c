// Stand-in for the game's ServerScoreboard: the server's scoreboard, saved with the world.
package net.minecraft.server;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

public class ServerScoreboard extends Scoreboard {
    /** Internal hook: teams as [{Name, Players: "a b"}]. */
    public ListTag saveTeams() {
        ListTag list = new ListTag();
        for (PlayerTeam team : getPlayerTeams()) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Name", team.getName());
            tag.putString("Players", String.join(" ", team.getPlayers()));
            list.add(tag);
        }
        return list;
    }

    /** Internal hook: reads what {@link #saveTeams()} wrote. */
    public void loadTeams(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompoundOrEmpty(i);
            String name = tag.getStringOr("Name", "");
            if (name.isEmpty() || getPlayerTeam(name) != null) continue;
            PlayerTeam team = addPlayerTeam(name);
            for (String member : tag.getStringOr("Players", "").split(" ")) {
                if (!member.isEmpty()) addPlayerToTeam(member, team);
            }
        }
    }
}
