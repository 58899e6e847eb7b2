// Stand-in for Minecraft's FlyingAnimal (not the real class): an animal that may be flying.
package net.minecraft.world.entity.animal;

public interface FlyingAnimal {
    boolean m_29443_();
}
