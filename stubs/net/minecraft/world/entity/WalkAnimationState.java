// Stand-in for Minecraft's WalkAnimationState (not the real class): limb swing speed.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed;

    public void m_267771_(float speed) {
        this.speed = speed;
    }

    public float m_267731_() {
        return speed;
    }
}
