// Stand-in for Forge's DeferredRegister (not the real class).
package net.minecraftforge.registries;

public class DeferredRegister<T> {
}
