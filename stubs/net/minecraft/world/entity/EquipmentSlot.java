// Stand-in for Minecraft's EquipmentSlot (not the real class).
package net.minecraft.world.entity;

public class EquipmentSlot {
    public static class Type {
    }
}
