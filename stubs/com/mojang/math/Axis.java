// Stand-in for Mojang's math library's Axis (not the real class).
package com.mojang.math;

public class Axis {
}
