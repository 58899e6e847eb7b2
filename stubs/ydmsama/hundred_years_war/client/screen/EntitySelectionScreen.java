// Stand-in for the Hundred Years War mod's EntitySelectionScreen (not the real class): picks the entity of one spawn point entry.
package ydmsama.hundred_years_war.client.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class EntitySelectionScreen extends Screen {
    private final SpawnPointScreen parent;
    private final int entryIndex;

    /** entryIndex: the spawn point entry being edited, -1 for a new one. */
    public EntitySelectionScreen(SpawnPointScreen parent, int entryIndex) {
        super(Component.m_237115_("screen.hundred_years_war.entity_selection"));
        this.parent = parent;
        this.entryIndex = entryIndex;
    }

    public SpawnPointScreen getParent() {
        return parent;
    }

    public int getEntryIndex() {
        return entryIndex;
    }
}
