// Stand-in for Forge's KeyConflictContext (not the real class).
package net.minecraftforge.client.settings;

public class KeyConflictContext {
}
