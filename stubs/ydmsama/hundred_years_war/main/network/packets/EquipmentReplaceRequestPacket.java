// Stand-in for the Hundred Years War mod's EquipmentReplaceRequestPacket (not the real class).
package ydmsama.hundred_years_war.main.network.packets;

public class EquipmentReplaceRequestPacket {
}
