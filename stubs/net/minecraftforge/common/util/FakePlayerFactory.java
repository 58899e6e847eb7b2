// Stand-in for Forge's FakePlayerFactory (not the real class).
package net.minecraftforge.common.util;

public class FakePlayerFactory {
}
