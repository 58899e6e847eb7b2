// Stand-in for Forge's LogicalSide (not the real class): the client or the server half of the game logic.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER
}
