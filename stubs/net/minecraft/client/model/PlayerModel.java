// Stand-in for Minecraft's client's PlayerModel (not the real class).
package net.minecraft.client.model;

public class PlayerModel<T> {
}
