// Stand-in for the Hundred Years War mod's CommandWheelHandler (not the real class): the radial command menu's open state, aim and formation settings.
package ydmsama.hundred_years_war.client.freecam.ui.wheel;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.HitResult;

import ydmsama.hundred_years_war.client.freecam.Freecam;
import ydmsama.hundred_years_war.client.network.ClientPacketHandler;
import ydmsama.hundred_years_war.main.utils.FormationTypes;

public class CommandWheelHandler {
    private static final CommandWheelHandler INSTANCE = new CommandWheelHandler();

    private final CommandWheelTree tree = new CommandWheelTree();
    private boolean open;
    private HitResult lastHitResult;
    private long lastCommandTime;
    private int formationSpacingMultiplier = 1;
    private String formation = FormationTypes.NONE;
    private String shortcutFormation = "line";

    public static CommandWheelHandler getInstance() {
        return INSTANCE;
    }

    public CommandWheelTree getTree() {
        return tree;
    }

    public boolean isOpen() {
        return open;
    }

    /** Opens the wheel, remembering what was under the cursor. */
    public void openCommandWheel() {
        open = true;
        lastHitResult = performWheelRayTrace();
    }

    public void closeCommandWheel() {
        open = false;
        lastHitResult = null;
    }

    /** What was aimed at when the wheel opened, or null. */
    public HitResult getLastHitResult() {
        return lastHitResult;
    }

    /** What the free camera (or, without it, the player) aims at now. */
    public HitResult performWheelRayTrace() {
        if (Freecam.getFreeCamera() != null) {
            return Freecam.getFreeCamera().camPick(200.0D, 0.0F, false, true);
        }
        return Minecraft.m_91087_().f_91077_;
    }

    public void recordCommandTime() {
        lastCommandTime = System.currentTimeMillis();
    }

    public long getLastCommandTime() {
        return lastCommandTime;
    }

    /** Spacing between formation members, in grid steps (1 to 8). */
    public int getFormationSpacingMultiplier() {
        return formationSpacingMultiplier;
    }

    public void setFormationSpacingMultiplier(int multiplier) {
        formationSpacingMultiplier = Math.max(1, Math.min(8, multiplier));
        ClientPacketHandler.sendFormationSpacingUpdate(formationSpacingMultiplier);
    }

    public String getFormation() {
        return formation;
    }

    /** Records the formation the server applied and its spacing mode. */
    public void applyServerFormation(String formation, String spacingMode) {
        this.formation = formation;
    }

    public boolean selectFormation(String formation) {
        ClientPacketHandler.sendFormationPacket(formation);
        applyServerFormation(formation, formation);
        return true;
    }

    public boolean dissolveSelectedFormations() {
        ClientPacketHandler.sendFormationPacket(FormationTypes.TIGHT);
        applyServerFormation(FormationTypes.NONE, FormationTypes.TIGHT);
        return true;
    }

    /** Switches between no formation and the shortcut formation; returns the one now chosen. */
    public String toggleFormationShortcut() {
        if (FormationTypes.isActive(formation)) {
            dissolveSelectedFormations();
        } else {
            selectFormation(shortcutFormation);
        }
        return formation;
    }
}
