// Stand-in for the Hundred Years War mod's ClientPacketHandler (not the real class).
package ydmsama.hundred_years_war.client.network;

public class ClientPacketHandler {
}
