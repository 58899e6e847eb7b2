// Stand-in for Minecraft's Util (not the real class).
package net.minecraft;

public class Util {
}
