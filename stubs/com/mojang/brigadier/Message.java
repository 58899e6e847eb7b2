// Stand-in for Brigadier's Message (not the real interface): text of an error or tooltip.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
