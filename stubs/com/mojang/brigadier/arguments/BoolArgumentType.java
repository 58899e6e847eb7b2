// Stand-in for Brigadier's BoolArgumentType (not the real class).
package com.mojang.brigadier.arguments;

public class BoolArgumentType {
}
