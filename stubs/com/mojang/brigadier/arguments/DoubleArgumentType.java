// Stand-in for Brigadier's DoubleArgumentType (not the real class).
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}
