// Stand-in for Forge's FMLLoader (not the real class).
package net.minecraftforge.fml.loading;

public class FMLLoader {
}
