// Stand-in for Brigadier's IntegerArgumentType (not the real class).
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
