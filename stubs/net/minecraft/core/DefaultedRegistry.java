// Stand-in for Minecraft's DefaultedRegistry (not the real class).
package net.minecraft.core;

public class DefaultedRegistry<T> {
}
