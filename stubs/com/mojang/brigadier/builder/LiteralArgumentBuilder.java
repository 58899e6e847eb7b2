// Stand-in for Brigadier's LiteralArgumentBuilder (not the real class).
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder {
}
