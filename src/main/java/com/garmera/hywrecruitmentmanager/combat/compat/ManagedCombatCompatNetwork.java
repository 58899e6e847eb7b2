/*
 * Carries Better Combat animation cues from the server to clients tracking a mob, and lets a
 * client report that a managed mob is drawn with the shared humanoid model. Both messages use one
 * SimpleChannel at protocol version "1". register adds message 0 (server to client animation) and
 * message 1 (client to server capability) a single time, and animation and humanoid do nothing
 * until it has run. Received animations are validated again before they reach the client renderer.
 * Capability reports are checked against preview actors, or against real mobs the sender owns or
 * controls, before HumanoidCombatSupport marks the mob.
 */
package com.garmera.hywrecruitmentmanager.combat.compat;

import com.garmera.hywrecruitmentmanager.combat.client.BetterCombatHumanoidAnimations;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.garmera.hywrecruitmentmanager.mage.PreviewNativeVisuals;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import java.io.Serializable;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public final class ManagedCombatCompatNetwork {
    /**
     * The entity id and UUID identify the mob on the client. Duration and upswing follow the
     * ranges validAnimation enforces, and an empty name with duration 0 is a valid cue.
     */
    public record Animation(
        int entity,
        UUID uuid,
        String name,
        int duration,
        float upswing,
        boolean offhand) {
    }

    private record HumanoidCapability(int entity, UUID uuid, ResourceLocation type) {
    }

    /**
     * Client and server each accept only a peer whose protocol version string is exactly "1".
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("hyw_recruitment_manager", "combat_compat"), () -> "1",
        version -> "1".equals(version), version -> "1".equals(version));

    /**
     * Keeps the two message ids from being added twice, and keeps the send methods from using the
     * channel before its message types exist.
     */
    private static boolean registered;

    private ManagedCombatCompatNetwork() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        CHANNEL.messageBuilder(Animation.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((packet, buffer) -> {
                buffer.m_130130_(packet.entity());
                buffer.m_130077_(packet.uuid());
                // Names are capped at 256 characters on both write and read, the same limit
                // validAnimation applies.
                buffer.m_130072_(packet.name(), 256);
                buffer.m_130130_(packet.duration());
                buffer.writeFloat(packet.upswing());
                buffer.writeBoolean(packet.offhand());
            })
            .decoder(buffer -> new Animation(
                buffer.m_130242_(), buffer.m_130259_(), buffer.m_130136_(256),
                buffer.m_130242_(), buffer.readFloat(), buffer.readBoolean()))
            .consumerMainThread((packet, context) -> {
                // Packets are checked again on receipt, so out-of-range values from the wire are
                // dropped before they reach client animation code.
                if (!validAnimation(packet.name(), packet.duration(), packet.upswing())) {
                    return;
                }
                // Delivery goes through a client-only runnable, so the client animation class is
                // reached only on the client distribution.
                DistExecutor.safeRunWhenOn(Dist.CLIENT,
                    () -> (DistExecutor.SafeRunnable & Serializable)
                        (new AnimationDelivery(packet))::run);
            })
            .add();
        // For this client-to-server message the sending player comes from the network context, not
        // from the packet contents.
        CHANNEL.messageBuilder(HumanoidCapability.class, 1, NetworkDirection.PLAY_TO_SERVER)
            .encoder((packet, buffer) -> {
                buffer.m_130130_(packet.entity());
                buffer.m_130077_(packet.uuid());
                buffer.m_130085_(packet.type());
            })
            .decoder(buffer -> new HumanoidCapability(
                buffer.m_130242_(), buffer.m_130259_(), buffer.m_130281_()))
            .consumerMainThread((packet, context) -> acceptHumanoidCapability(
                context.get().getSender(), packet.entity(), packet.uuid(), packet.type()))
            .add();
    }

    static boolean acceptHumanoidCapability(final ServerPlayer player, final int entityId,
                                            final UUID uuid, final ResourceLocation type) {
        // Any null input, including a missing sender, rejects the report.
        if (player == null || uuid == null || type == null) {
            return false;
        }

        // If the preview service returns an actor for this player, id and UUID, three conditions
        // must hold: its registered type matches, its template is managed, and it is not a gecko
        // mob. The distance and ownership checks below do not apply to preview actors.
        final Mob preview = MagePreviewService.previewActor(player, entityId, uuid);
        if (preview != null) {
            if (!type.equals(ForgeRegistries.ENTITY_TYPES.getKey(preview.m_6095_()))
                    || !NativeTemplateSettings.managed(preview)
                    || HumanoidCombatSupport.gecko(preview)) {
                return false;
            }
            HumanoidCombatSupport.renderedHumanoid(preview);
            return true;
        }

        // Otherwise the id is looked up in the player's server level. It must name a live, not
        // removed mob with the same UUID and type, within 256 blocks (squared distance up to
        // 65536), on a managed template and not gecko-rendered.
        final Entity entity = player.m_284548_().m_6815_(entityId);
        if (!(entity instanceof Mob mob)
                || !mob.m_6084_()
                || mob.m_213877_()
                || !mob.m_20148_().equals(uuid)
                || !type.equals(ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_()))
                || mob.m_20280_(player) > 256.0 * 256.0
                || !NativeTemplateSettings.managed(mob)
                || HumanoidCombatSupport.gecko(mob)) {
            return false;
        }
        // The player qualifies by owning the unit's identity record, or else by having control
        // over the mob through the relation helper. A mob with no identity record counts as not
        // owned.
        final boolean ownsProfile = UnitService.readIdentity(mob)
            .map(identity -> identity.ownerId().equals(player.m_20148_()))
            .orElse(false);
        if (!ownsProfile && !ServerRelationHelper.hasControlOver(player, mob)) {
            return false;
        }
        HumanoidCombatSupport.renderedHumanoid(mob);
        return true;
    }

    public static void animation(final Mob mob, final String name, final int duration,
                                 final float upswing, final boolean offhand) {
        // Only the server sends, and only after register has run.
        if (!registered || mob.m_9236_().f_46443_) {
            return;
        }
        // A null name becomes empty. validAnimation then accepts it only with duration 0, so null
        // with 0 passes and null with 5 is dropped.
        final String id = name == null ? "" : name;
        if (!validAnimation(id, duration, upswing)) {
            return;
        }
        // The preview visuals are updated locally before the packet goes to every client tracking
        // the mob.
        PreviewNativeVisuals.betterCombat(mob, id, duration, upswing, offhand);
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> mob),
            new Animation(mob.m_19879_(), mob.m_20148_(), id, duration, upswing, offhand));
    }

    private static boolean validAnimation(final String name, final int duration,
                                          final float upswing) {
        // Duration must lie in 0 to 1,000,000 and upswing must be a finite fraction from 0 to 1.
        // The name is either empty with duration 0, or a parseable resource location of at most
        // 256 characters. For example, "minecraft:swing" with duration 10 and upswing 0.5 passes,
        // while an upswing of 1.5 or NaN fails.
        return duration >= 0
            && duration <= 1_000_000
            && Float.isFinite(upswing)
            && upswing >= 0f
            && upswing <= 1f
            && name != null
            && name.length() <= 256
            && (duration == 0 && name.isEmpty()
                || !name.isEmpty() && ResourceLocation.m_135820_(name) != null);
    }

    /** Tells the server that this actor is rendered through the shared humanoid model. */
    public static void humanoid(final Mob mob) {
        // The packet carries the entity id, UUID and registered type key that
        // acceptHumanoidCapability checks again on the server.
        if (registered) {
            CHANNEL.sendToServer(new HumanoidCapability(
                mob.m_19879_(), mob.m_20148_(), ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_())));
        }
    }

    /**
     * Holds the received packet for the client-only runnable built in register.
     */
    private record AnimationDelivery(Animation packet) {
        private void run() {
            BetterCombatHumanoidAnimations.accept(packet);
        }
    }
}
