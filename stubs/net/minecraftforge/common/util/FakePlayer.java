// Stand-in for Forge's FakePlayer (not the real class).
package net.minecraftforge.common.util;

public class FakePlayer {
}
