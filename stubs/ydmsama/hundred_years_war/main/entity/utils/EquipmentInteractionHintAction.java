// Stand-in for the Hundred Years War mod's EquipmentInteractionHintAction (not the real class): what the equipment hint under the crosshair offers.
package ydmsama.hundred_years_war.main.entity.utils;

public enum EquipmentInteractionHintAction {
    NONE,
    REPLACE,
    TOGGLE_DEFAULT
}
