// Stand-in for Forge's PartEntity (not the real class).
package net.minecraftforge.entity;

public class PartEntity {
}
