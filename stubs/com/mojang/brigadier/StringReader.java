// Stand-in for Brigadier's StringReader (not the real class).
package com.mojang.brigadier;

public class StringReader {
}
