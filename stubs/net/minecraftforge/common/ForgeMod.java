// Stand-in for Forge's ForgeMod (not the real class).
package net.minecraftforge.common;

public class ForgeMod {
}
