// Stand-in for Brigadier's StringArgumentType (not the real class).
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
