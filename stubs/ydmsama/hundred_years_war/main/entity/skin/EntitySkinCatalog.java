// Stand-in for the Hundred Years War mod's EntitySkinCatalog (not the real class): which units wear a player-shaped skin.
package ydmsama.hundred_years_war.main.entity.skin;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.utils.MultiSeatVehicle;

public final class EntitySkinCatalog {
    private EntitySkinCatalog() {
    }

    /** Soldiers are drawn on the humanoid model; siege engines are not. */
    public static boolean usesHumanoidSkinLayout(BaseCombatEntity unit) {
        return !(unit instanceof MultiSeatVehicle);
    }
}
