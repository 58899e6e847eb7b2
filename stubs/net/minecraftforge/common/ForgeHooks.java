// Stand-in for Forge's ForgeHooks (not the real class).
package net.minecraftforge.common;

public class ForgeHooks {
}
