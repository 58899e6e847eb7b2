// Stand-in for the Hundred Years War mod's HotKeyManager (not the real class): HYW's RTS command keys and the active command mode.
package ydmsama.hundred_years_war.client.freecam.config.keys;

import java.util.List;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;

public final class HotKeyManager {
    public static final String CATEGORY = "key.categories.hundred_years_war";

    private static final KeyMapping ATTACK_COMMAND = key("key.hyw.attackCommand", GLFW.GLFW_KEY_R);
    private static final KeyMapping HOLD_COMMAND = key("key.hyw.holdToggle", GLFW.GLFW_KEY_H);
    private static final KeyMapping CANCEL_COMMAND = key("key.hyw.cancelCommand", GLFW.GLFW_KEY_X);
    private static final KeyMapping PATROL_TOGGLE = key("key.hyw.patrolToggle", GLFW.GLFW_KEY_P);
    private static final KeyMapping DISMOUNT = key("key.hyw.dismount", GLFW.GLFW_KEY_J);
    private static final KeyMapping BOMBARD_POSITION = key("key.hyw.bombardPosition", GLFW.GLFW_KEY_B);
    private static final KeyMapping UNLOAD_PASSENGERS = key("key.hyw.unloadPassengers", GLFW.GLFW_KEY_O);
    private static final KeyMapping SIEGE_MODE_TOGGLE = key("key.hyw.siegeModeToggle", GLFW.GLFW_KEY_G);
    private static final KeyMapping HORSE_MODE_TOGGLE = key("key.hyw.horseToggle", GLFW.GLFW_KEY_N);
    private static final KeyMapping SHIELD_MODE_TOGGLE = key("key.hyw.shieldModeToggle", GLFW.GLFW_KEY_I);
    private static final KeyMapping ARCHER_ATTACK_MODE_TOGGLE = key("key.hyw.archerAttackModeToggle", GLFW.GLFW_KEY_M);
    private static final KeyMapping COMBAT_FORM_TOGGLE = key("key.hyw.combatFormToggle", GLFW.GLFW_KEY_COMMA);
    private static final KeyMapping FORMATION_FACING = key("key.hyw.formationFacing", GLFW.GLFW_KEY_F);

    private static String currentActive = "";
    private static boolean queueMode;
    private static boolean ctrlMode;
    private static boolean buildModeEnabled;
    private static boolean teamColorMode;

    private HotKeyManager() {
    }

    private static KeyMapping key(String name, int keyCode) {
        return new KeyMapping(name, keyCode, CATEGORY);
    }

    public static List<KeyMapping> all() {
        return List.of(ATTACK_COMMAND, HOLD_COMMAND, CANCEL_COMMAND, PATROL_TOGGLE, DISMOUNT, BOMBARD_POSITION,
                UNLOAD_PASSENGERS, SIEGE_MODE_TOGGLE, HORSE_MODE_TOGGLE, SHIELD_MODE_TOGGLE,
                ARCHER_ATTACK_MODE_TOGGLE, COMBAT_FORM_TOGGLE, FORMATION_FACING);
    }

    /** What HYW's client set-up does: every command key is registered and routed. */
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        for (KeyMapping mapping : all()) {
            event.register(mapping);
            HywInputRouter.register(mapping);
        }
    }

    /** The command waiting for a pick ("attack", "patrol", "bombard", ...), or "" for none. */
    public static String getCurrentActive() {
        return currentActive;
    }

    public static void setCurrentActive(String active) {
        currentActive = active == null ? "" : active;
    }

    /** Whether new orders queue behind the current ones (shift held). */
    public static boolean getQueueMode() {
        return queueMode;
    }

    /** Leaving queue mode also drops the pending command mode. */
    public static void setQueueMode(boolean queue) {
        queueMode = queue;
        if (!queue) {
            setCurrentActive("");
        }
    }

    public static boolean isCtrlMode() {
        return ctrlMode;
    }

    public static void setCtrlMode(boolean ctrl) {
        ctrlMode = ctrl;
    }

    public static boolean isBuildModeEnabled() {
        return buildModeEnabled;
    }

    public static void setBuildModeEnabled(boolean enabled) {
        buildModeEnabled = enabled;
    }

    /** Whether team colours are drawn on every unit rather than only the looked-at one. */
    public static boolean getTeamColorMode() {
        return teamColorMode;
    }

    public static void setTeamColorMode(boolean on) {
        teamColorMode = on;
    }

    public static KeyMapping getAttackCommandKey() {
        return ATTACK_COMMAND;
    }

    public static KeyMapping getHoldCommandKey() {
        return HOLD_COMMAND;
    }

    public static KeyMapping getCancelCommandKey() {
        return CANCEL_COMMAND;
    }

    public static KeyMapping getPatrolToggleKey() {
        return PATROL_TOGGLE;
    }

    public static KeyMapping getDismountKey() {
        return DISMOUNT;
    }

    public static KeyMapping getBombardPositionKey() {
        return BOMBARD_POSITION;
    }

    public static KeyMapping getUnloadPassengersKey() {
        return UNLOAD_PASSENGERS;
    }

    public static KeyMapping getSiegeModeToggleKey() {
        return SIEGE_MODE_TOGGLE;
    }

    public static KeyMapping getHorseModeToggleKey() {
        return HORSE_MODE_TOGGLE;
    }

    public static KeyMapping getShieldModeToggleKey() {
        return SHIELD_MODE_TOGGLE;
    }

    public static KeyMapping getArcherAttackModeToggleKey() {
        return ARCHER_ATTACK_MODE_TOGGLE;
    }

    public static KeyMapping getCombatFormToggleKey() {
        return COMBAT_FORM_TOGGLE;
    }

    public static KeyMapping getFormationFacingKey() {
        return FORMATION_FACING;
    }
}
