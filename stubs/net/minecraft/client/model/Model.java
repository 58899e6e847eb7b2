// Stand-in for Minecraft's client's Model (not the real class).
package net.minecraft.client.model;

public class Model {
}
