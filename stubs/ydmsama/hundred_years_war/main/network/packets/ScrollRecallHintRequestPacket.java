// Stand-in for the Hundred Years War mod's ScrollRecallHintRequestPacket (not the real class).
package ydmsama.hundred_years_war.main.network.packets;

public class ScrollRecallHintRequestPacket {
}
