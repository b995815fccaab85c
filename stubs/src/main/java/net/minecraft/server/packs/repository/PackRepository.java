// Stand-in for the game's PackRepository: the ids of the selected data packs.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PackRepository {
    private final List<String> selected = new ArrayList<>(List.of("vanilla", "mod_data"));

    public Collection<String> getSelectedIds() { return List.copyOf(selected); }

    /** Internal hook: replaces the selection (reloadResources passes it back). */
    public void setSelected(Collection<String> ids) {
        selected.clear();
        selected.addAll(ids);
    }
}
