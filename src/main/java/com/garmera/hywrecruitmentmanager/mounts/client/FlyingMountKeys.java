/*
 * Turns two key bindings into a vertical flight input (+1, 0 or -1) at the end of each client
 * tick, for a Mob that FlyingMountControl reports as controlled. The value is applied locally
 * through FlyingMountControl.input and sent with the mob id through FlyingMountNetwork.send. Sends
 * happen only on a change or as a periodic repeat. The nested Registration class registers both
 * mappings on the mod bus, and lastMount and lastVertical hold what was last sent.
 */
package com.garmera.hywrecruitmentmanager.mounts.client;

import com.garmera.hywrecruitmentmanager.mounts.FlyingMountControl;
import com.garmera.hywrecruitmentmanager.mounts.network.FlyingMountNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class FlyingMountKeys {
    public static final KeyMapping ASCEND = new KeyMapping("key.hyw_recruitment_manager.flight_ascend", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_SPACE, "key.categories.hyw_recruitment_manager");
    public static final KeyMapping DESCEND = new KeyMapping("key.hyw_recruitment_manager.flight_descend", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, "key.categories.hyw_recruitment_manager");
    /**
     * -1 means nothing has been sent for the current mount; it is reset whenever control ends, so
     * the first controlled tick afterwards always sends.
     */
    private static int lastMount = -1;
    private static int lastVertical;

    private FlyingMountKeys() {
    }

    @Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void register(RegisterKeyMappingsEvent event) {
            event.register(ASCEND);
            event.register(DESCEND);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Acting only in the END phase reads and sends the keys once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || !(player.m_20202_() instanceof Mob mob) || !FlyingMountControl.controlled(mob)) {
            lastMount = -1;
            return;
        }
        // Ascend and descend cancel out: holding both gives 1 - 1 = 0. While f_91080_ is non-null
        // the value is forced to 0, so held keys do not count.
        int vertical = minecraft.f_91080_ == null ? (ASCEND.m_90857_() ? 1 : 0) - (DESCEND.m_90857_() ? 1 : 0) : 0;
        FlyingMountControl.input(player, mob.m_19879_(), vertical);
        // Send on change, and periodically as a keep-alive
        if (lastMount != mob.m_19879_() || lastVertical != vertical || player.f_19797_ % 5 == 0) {
            // An unchanged value still goes out whenever f_19797_ is a multiple of 5, so the
            // receiver keeps getting the current input even when nothing changes.
            FlyingMountNetwork.send(mob.m_19879_(), vertical);
            lastMount = mob.m_19879_();
            lastVertical = vertical;
        }
    }
}
