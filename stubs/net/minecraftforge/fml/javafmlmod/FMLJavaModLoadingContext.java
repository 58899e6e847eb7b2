// Stand-in for Forge's FMLJavaModLoadingContext (not the real class).
package net.minecraftforge.fml.javafmlmod;

public class FMLJavaModLoadingContext {
}
