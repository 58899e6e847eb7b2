// Stand-in for Forge's ServerLifecycleHooks (not the real class).
package net.minecraftforge.server;

public class ServerLifecycleHooks {
}
