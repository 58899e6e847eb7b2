// Stand-in for Forge's FluidType (not the real class).
package net.minecraftforge.fluids;

public class FluidType {
}
