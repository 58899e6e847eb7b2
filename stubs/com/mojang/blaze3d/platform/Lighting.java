// Stand-in for Mojang's Blaze3D's Lighting (not the real class).
package com.mojang.blaze3d.platform;

public class Lighting {
}
