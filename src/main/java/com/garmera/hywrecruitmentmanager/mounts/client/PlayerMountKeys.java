/*
 * Handles the V mapping and the jump key for a Mob the local player controls, which
 * MountService.playerRideable must allow and whose m_146895_ must be the player. At the end of
 * each client tick, V presses request a toggle through FlyingMountNetwork.toggle. The jump state
 * is applied through PlayerMountControl.jumpInput and sent through FlyingMountNetwork.jump on
 * change or every fifth f_19797_ value. accept applies an incoming autonomous flag only if its id
 * matches the current mob, and lastMount and lastJump hold what was last sent.
 */
package com.garmera.hywrecruitmentmanager.mounts.client;

import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.PlayerMountControl;
import com.garmera.hywrecruitmentmanager.mounts.network.FlyingMountNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

import ydmsama.hundred_years_war.client.freecam.Freecam;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class PlayerMountKeys {
    public static final KeyMapping AUTONOMOUS = new KeyMapping("key.hyw_recruitment_manager.autonomous_mount", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.hyw_recruitment_manager");
    private static int lastMount = -1;
    private static boolean lastJump;

    private PlayerMountKeys() {
    }

    @Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void registerPlayerMountKeys(RegisterKeyMappingsEvent e) {
            // Drop any mapping already registered under the same name before registering it
            Options options = Minecraft.m_91087_().f_91066_;
            // Matching compares each mapping's m_90860_ with that of AUTONOMOUS, so an entry with
            // the same name is removed from the options array before register adds it, leaving
            // one.
            options.f_92059_ = Arrays.stream(options.f_92059_)
                    .filter(key -> !key.m_90860_().equals(AUTONOMOUS.m_90860_()))
                    .toArray(KeyMapping[]::new);
            e.register(AUTONOMOUS);
        }
    }

    /**
     * An id that differs from the current Mob's m_19879_ is ignored, so a reply meant for an
     * earlier mount changes nothing.
     */
    public static void accept(int id, boolean autonomous) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_20202_() instanceof Mob mob && mob.m_19879_() == id) {
            PlayerMountControl.accept(mob, mc.f_91074_, autonomous);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Input counts only while f_91080_ is null and Freecam is off; when it is disabled,
        // presses are still drained below but send nothing.
        boolean enabled = mc.f_91080_ == null && !Freecam.isEnabled();
        if (player == null || !(player.m_20202_() instanceof Mob mob) || !MountService.playerRideable(mob) || mob.m_146895_() != player) {
            // Discard clicks made while not controlling a mount
            while (AUTONOMOUS.m_90859_()) {
            }
            // Resetting to -1 forces a jump send on the next tick that has a controlled mount.
            lastMount = -1;
            return;
        }
        // Every queued press is consumed in the same tick, and each one while enabled sends its
        // own toggle, so two quick presses send two toggles.
        while (AUTONOMOUS.m_90859_()) {
            if (enabled) {
                FlyingMountNetwork.toggle(mob.m_19879_());
            }
        }
        // Jump reads as false while disabled, so opening f_91080_ or Freecam while holding jump is
        // sent as a release.
        boolean jump = enabled && mc.f_91066_.f_92089_.m_90857_();
        PlayerMountControl.jumpInput(player, mob.m_19879_(), jump);
        // A send happens on a mount change, a jump change, or as a repeat when f_19797_ is a
        // multiple of 5.
        if (lastMount != mob.m_19879_() || lastJump != jump || player.f_19797_ % 5 == 0) {
            FlyingMountNetwork.jump(mob.m_19879_(), jump);
            lastMount = mob.m_19879_();
            lastJump = jump;
        }
    }
}
