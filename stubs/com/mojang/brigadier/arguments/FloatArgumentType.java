// Stand-in for Brigadier's FloatArgumentType (not the real class).
package com.mojang.brigadier.arguments;

public class FloatArgumentType {
}
