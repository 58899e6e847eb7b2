// Stand-in for the Hundred Years War mod's EquipmentInteractionHintOverlay (not the real class).
package ydmsama.hundred_years_war.client.ui;

public class EquipmentInteractionHintOverlay {
}
