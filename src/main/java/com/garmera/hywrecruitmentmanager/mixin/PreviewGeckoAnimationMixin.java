/*
 * Watches every packet sent through GeckoLib's network helper and, for the two triggered-animation
 * packet kinds, replays the start or stop on the matching entity in the preview dimension through
 * PreviewNativeVisuals. The target class is named only as a string and the hook is optional
 * (require = 0), so packet fields are read by reflection rather than typed access. The injection
 * never cancels, so the original send always goes ahead.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.garmera.hywrecruitmentmanager.mage.PreviewNativeVisuals;

import java.lang.reflect.Field;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Mirrors GeckoLib animation trigger packets for entities in the preview dimension. */
@Pseudo
@Mixin(targets = "software.bernie.geckolib.network.GeckoLibNetwork", remap = false)
public abstract class PreviewGeckoAnimationMixin {
    @Inject(method = "send", at = @At("HEAD"), remap = false, require = 0)
    private static void hyrm$previewTrigger(
            Object packet, PacketDistributor.PacketTarget target, CallbackInfo ci) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Acts only when a server exists and m_18695_ returns true; otherwise the packet passes
        // through with no mirroring.
        if (server != null && server.m_18695_()) {
            String name = packet.getClass().getSimpleName();
            // Packet kinds are told apart by simple class name, so every other GeckoLib packet
            // returns here.
            if (!name.equals("EntityAnimTriggerPacket")
                    && !name.equals("StopTriggeredEntityAnimPacket")) return;
            // Without a loaded preview level there is no entity to mirror onto.
            ServerLevel level = server.m_129880_(MagePreviewService.DIMENSION);
            if (level == null) return;
            try {
                Class<?> type = packet.getClass();
                // These field names must match the packet classes; a missing one throws
                // NoSuchFieldException, which the catch below swallows, so that packet is not
                // mirrored.
                Field id = type.getDeclaredField("entityId");
                Field controller = type.getDeclaredField("controllerName");
                Field animation = type.getDeclaredField("animName");
                id.setAccessible(true);
                controller.setAccessible(true);
                animation.setAccessible(true);
                // The id is looked up only in the preview level, so a packet for an entity
                // elsewhere finds nothing there and is skipped.
                Entity entity = level.m_6815_(id.getInt(packet));
                if (entity != null) {
                    // The stop flag comes from the class name: StopTriggeredEntityAnimPacket gives
                    // true, EntityAnimTriggerPacket gives false.
                    PreviewNativeVisuals.gecko(
                            entity,
                            (String) controller.get(packet),
                            (String) animation.get(packet),
                            name.startsWith("Stop"));
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
    }
}
