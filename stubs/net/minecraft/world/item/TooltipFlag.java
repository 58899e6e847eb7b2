// Stand-in for Minecraft's TooltipFlag (not the real class): whether tooltips show advanced details.
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean m_7050_();

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
        public static final TooltipFlag.Default f_256752_ = new TooltipFlag.Default(false, false);

        @Override
        public boolean m_7050_() {
            return advanced;
        }
    }
}
