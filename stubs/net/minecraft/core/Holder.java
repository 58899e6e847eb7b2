// Stand-in for Minecraft's Holder (not the real class).
package net.minecraft.core;

public class Holder<T> {
}
