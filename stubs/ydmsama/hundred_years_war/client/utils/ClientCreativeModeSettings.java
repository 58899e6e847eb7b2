// Stand-in for the Hundred Years War mod's ClientCreativeModeSettings (not the real class): the local player's creative switches, as the server sent them.
package ydmsama.hundred_years_war.client.utils;

public final class ClientCreativeModeSettings {
    private static boolean controlAllUnits;
    private static boolean showSummonIndicator = true;

    private ClientCreativeModeSettings() {
    }

    public static boolean canControlAllUnits() {
        return controlAllUnits;
    }

    public static boolean shouldShowSummonIndicator() {
        return showSummonIndicator;
    }

    public static void update(boolean controlAll, boolean summonIndicator) {
        controlAllUnits = controlAll;
        showSummonIndicator = summonIndicator;
    }
}
