// Stand-in for Forge's IEntityAdditionalSpawnData (not the real class).
package net.minecraftforge.entity;

public interface IEntityAdditionalSpawnData {
}
