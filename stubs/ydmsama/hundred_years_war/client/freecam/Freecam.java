// Stand-in for the Hundred Years War mod's Freecam (not the real class): the RTS free camera switch and its state.
package ydmsama.hundred_years_war.client.freecam;

import net.minecraft.client.Minecraft;

public final class Freecam {
    private static final double EDGE = 2.0D;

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

    /** Moves the free camera while the mouse rests on a screen edge (one block per tick, along the view's yaw). */
    public static void doEdgeMotion() {
        Minecraft mc = Minecraft.m_91087_();
        if (freeCamera == null || rotateCamera) {
            clearEdgeMotionState();
            return;
        }
        double x = mc.f_91067_.m_91589_();
        double y = mc.f_91067_.m_91594_();
        int width = mc.m_91268_().m_85443_();
        int height = mc.m_91268_().m_85444_();
        double strafe = x <= EDGE ? -1.0D : x >= width - EDGE ? 1.0D : 0.0D;
        double forward = y <= EDGE ? 1.0D : y >= height - EDGE ? -1.0D : 0.0D;
        double yaw = Math.toRadians(freeCamera.m_146908_());
        edgeMotionX = -Math.sin(yaw) * forward - Math.cos(yaw) * strafe;
        edgeMotionZ = Math.cos(yaw) * forward - Math.sin(yaw) * strafe;
        if (edgeMotionX != 0.0D || edgeMotionZ != 0.0D) {
            freeCamera.m_6034_(freeCamera.m_20185_() + edgeMotionX, freeCamera.m_20186_(), freeCamera.m_20189_() + edgeMotionZ);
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
