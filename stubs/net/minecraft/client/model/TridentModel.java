// Stand-in for Minecraft's client's TridentModel (not the real class).
package net.minecraft.client.model;

public class TridentModel {
}
