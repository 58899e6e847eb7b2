// Stand-in for Blaze3D's Lighting (not the real class): light set-up calls that draw nothing.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {
    }

    public static void m_84931_() {
    }

    public static void m_166384_() {
    }
}
