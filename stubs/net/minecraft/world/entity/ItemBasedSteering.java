// Stand-in for Minecraft's ItemBasedSteering (not the real class): the saddle flag of a steerable mount.
package net.minecraft.world.entity;

public class ItemBasedSteering {
    private boolean saddle;

    public boolean m_20851_() {
        return saddle;
    }

    public void m_20849_(boolean saddle) {
        this.saddle = saddle;
    }
}
