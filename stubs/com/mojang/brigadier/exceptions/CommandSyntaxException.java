// Stand-in for Brigadier's CommandSyntaxException (not the real class).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
