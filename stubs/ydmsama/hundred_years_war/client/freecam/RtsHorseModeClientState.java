// Stand-in for the Hundred Years War mod's RtsHorseModeClientState (not the real class): whether selected cavalry rides or fights on foot, as the RTS toggle shows it.
package ydmsama.hundred_years_war.client.freecam;

import java.util.List;

import net.minecraft.world.entity.Entity;

import ydmsama.hundred_years_war.main.entity.utils.CavalryMountToggleable;

public final class RtsHorseModeClientState {
    private RtsHorseModeClientState() {
    }

    /** On when most selected cavalry is mounted. */
    public static boolean getDisplayState(List<? extends Entity> units) {
        List<? extends Entity> cavalry = units.stream().filter(CavalryMountToggleable.class::isInstance).toList();
        return !cavalry.isEmpty() && cavalry.stream().filter(Entity::m_20159_).count() * 2 > cavalry.size();
    }

    /** The state a toggle asks for: the opposite of what is shown. */
    public static boolean toggleTargetState(List<? extends Entity> units) {
        return !getDisplayState(units);
    }
}
