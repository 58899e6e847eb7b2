// Stand-in for the Hundred Years War mod's CreativeModeSettings (not the real class): per-player creative switches.
package ydmsama.hundred_years_war.main.utils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public final class CreativeModeSettings {
    private static final Map<UUID, Settings> SETTINGS = new ConcurrentHashMap<>();

    public static final class Settings {
        private boolean controlAllUnits;
        private boolean summonFriendly = true;

        public boolean isControlAllUnits() {
            return controlAllUnits;
        }

        public void setControlAllUnits(boolean controlAllUnits) {
            this.controlAllUnits = controlAllUnits;
        }

        public boolean isSummonFriendly() {
            return summonFriendly;
        }

        public void setSummonFriendly(boolean summonFriendly) {
            this.summonFriendly = summonFriendly;
        }
    }

    private CreativeModeSettings() {
    }

    public static Settings getSettings(Player player) {
        return SETTINGS.computeIfAbsent(player.m_20148_(), ignored -> new Settings());
    }

    /** Only players in creative mode with the switch on. */
    public static boolean canControlAllUnits(Player player) {
        return player != null && player.m_7500_() && getSettings(player).isControlAllUnits();
    }

    /** Whether what a creative player summons joins the player (otherwise it is hostile). */
    public static boolean isSummonFriendly(Player player) {
        return player == null || getSettings(player).isSummonFriendly();
    }
}
