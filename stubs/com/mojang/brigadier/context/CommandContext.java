// Stand-in for Brigadier's CommandContext (not the real class).
package com.mojang.brigadier.context;

public class CommandContext<T> {
}
