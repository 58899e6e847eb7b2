// Stand-in for Minecraft's WorldBorder (not the real class): a square border around a centre.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.999997E7;

    /**
     * Edges here are centre plus or minus half the size, unclamped; Minecraft clamps them to an
     * absolute maximum and can change the size over time.
     */
    public double m_61955_() {
        return centerX - size / 2.0;
    }

    public double m_61956_() {
        return centerZ - size / 2.0;
    }

    public double m_61957_() {
        return centerX + size / 2.0;
    }

    public double m_61958_() {
        return centerZ + size / 2.0;
    }

    public void m_7458_(double centerX, double centerZ) {
        this.centerX = centerX;
        this.centerZ = centerZ;
    }

    public void m_61917_(double size) {
        this.size = size;
    }

    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > m_61955_() && pos.m_123341_() < m_61957_()
                && pos.m_123343_() + 1 > m_61956_() && pos.m_123343_() < m_61958_();
    }

    public boolean m_61935_(AABB box) {
        return box.f_82291_ > m_61955_() && box.f_82288_ < m_61957_() && box.f_82293_ > m_61956_() && box.f_82290_ < m_61958_();
    }
}
