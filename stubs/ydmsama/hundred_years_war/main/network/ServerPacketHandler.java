// Stand-in for the Hundred Years War mod's ServerPacketHandler (not the real class).
package ydmsama.hundred_years_war.main.network;

public class ServerPacketHandler {
}
