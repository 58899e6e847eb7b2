// Stand-in for Minecraft's client's HumanoidArmorModel (not the real class).
package net.minecraft.client.model;

public class HumanoidArmorModel {
}
