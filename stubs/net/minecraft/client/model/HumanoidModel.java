// Stand-in for Minecraft's client's HumanoidModel (not the real class).
package net.minecraft.client.model;

public class HumanoidModel<T> {
    public static class ArmPose {
    }
}
