// Stand-in for Mojang's Blaze3D's InputConstants (not the real class).
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static class Key {
    }
    public static class Type {
    }
}
