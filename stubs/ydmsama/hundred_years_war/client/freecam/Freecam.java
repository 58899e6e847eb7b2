// Stand-in for the Hundred Years War mod's Freecam (not the real class): the RTS free camera switch and its state.
package ydmsama.hundred_years_war.client.freecam;

import net.minecraft.client.Minecraft;

public final class Freecam {
    private static boolean enabled;
    private static boolean rotateCamera;
    private static int camRollButtonHoldTicks;
    private static FreeCamera freeCamera;
    private static double edgeMotionX;
    private static double edgeMotionZ;

    private Freecam() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /** Turns the free camera on at the player's eyes, or off. */
    public static void setEnabled(boolean on) {
        Minecraft mc = Minecraft.m_91087_();
        if (on && mc.f_91074_ != null && mc.f_91073_ != null) {
            freeCamera = new FreeCamera(mc.f_91073_);
            freeCamera.m_7678_(mc.f_91074_.m_20185_(), mc.f_91074_.m_20188_(), mc.f_91074_.m_20189_(),
                    mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_());
            enabled = true;
        } else {
            enabled = false;
            freeCamera = null;
            stopFreeCameraMotion();
        }
    }

    public static void toggle() {
        setEnabled(!enabled);
    }

    /** The camera body while the free camera is on, else null. */
    public static FreeCamera getFreeCamera() {
        return freeCamera;
    }

    public static boolean isRotateCamera() {
        return rotateCamera;
    }

    public static void setRotateCamera(boolean rotate) {
        rotateCamera = rotate;
    }

    public static int getCamRollButtonHoldTicks() {
        return camRollButtonHoldTicks;
    }

    public static void setCamRollButtonHoldTicks(int ticks) {
        camRollButtonHoldTicks = ticks;
    }

    /** Moves the camera while the mouse rests on a screen edge (dx, dz in blocks per tick). */
    public static void doEdgeMotion(double dx, double dz) {
        edgeMotionX = dx;
        edgeMotionZ = dz;
        if (freeCamera != null) {
            freeCamera.m_6034_(freeCamera.m_20185_() + dx, freeCamera.m_20186_(), freeCamera.m_20189_() + dz);
        }
    }

    private static void clearEdgeMotionState() {
        edgeMotionX = 0.0D;
        edgeMotionZ = 0.0D;
    }

    private static void stopFreeCameraMotion() {
        clearEdgeMotionState();
        camRollButtonHoldTicks = 0;
        rotateCamera = false;
    }
}
