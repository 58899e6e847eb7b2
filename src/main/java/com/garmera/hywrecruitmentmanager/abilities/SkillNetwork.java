/*
 * Sends ability-activation animations from the server to the clients that track the casting mob,
 * over a dedicated channel. register must run first, because animate, stop and tracking send
 * nothing until it has. animate builds one Animation from the mob's weapon and stored ability
 * settings and broadcasts it, also copying it into the mob's persistent data when the mob is a
 * preview. stop sends a zero-length copy of that activation, and tracking replays the running
 * activation to a player who starts tracking the mob later. On the client, each received packet is
 * range-checked and then handed to SkillPoses on the main thread.
 */
package com.garmera.hywrecruitmentmanager.abilities;

import com.garmera.hywrecruitmentmanager.abilities.client.SkillPoses;
import com.garmera.hywrecruitmentmanager.combat.compat.BetterCombatApi;
import com.garmera.hywrecruitmentmanager.editor.data.AbilitySpec;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.garmera.hywrecruitmentmanager.mage.PreviewClock;

import java.io.Serializable;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.TieredItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class SkillNetwork {
    /**
     * One view action for an ability activation. {@code started} is the
     * caster's preview clock as the animation began and {@code bodyYaw} the
     * caster's body yaw at that moment; {@code style} is the cast marker's
     * style index.
     */
    public record Animation(int id, UUID uuid, SkillRuntime.Kind kind, int preparation,
                            int duration, boolean twoHanded, boolean dual, long started,
                            float bodyYaw, int style) {
        /**
         * Form for callers with no start, which fills in Long.MIN_VALUE for started, a NaN body
         * yaw and style 0; NaN is not finite, so the receiving handler drops a packet built this
         * way.
         */
        public Animation(int id, UUID uuid, SkillRuntime.Kind kind, int preparation,
                         int duration, boolean twoHanded, boolean dual) {
            this(id, uuid, kind, preparation, duration, twoHanded, dual,
                    Long.MIN_VALUE, Float.NaN, 0);
        }

        /**
         * Same as the full form, with style 0.
         */
        public Animation(int id, UUID uuid, SkillRuntime.Kind kind, int preparation,
                         int duration, boolean twoHanded, boolean dual, long started,
                         float bodyYaw) {
            this(id, uuid, kind, preparation, duration, twoHanded, dual, started,
                    bodyYaw, 0);
        }
    }

    /**
     * Both sides must report the same protocol string for the channel to be accepted; the supplier
     * and both equality checks use that one value.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("hyw_recruitment_manager", "skills"), () -> "7",
            "7"::equals, "7"::equals);
    /**
     * Set once by register and checked by every sending method, so nothing is sent before the
     * message type exists.
     */
    private static boolean registered;

    private SkillNetwork() {
    }

    public static void register() {
        // A second call returns here, so message id 0 is registered only once.
        if (registered) {
            return;
        }
        registered = true;
        CHANNEL.messageBuilder(Animation.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((msg, buf) -> {
                    // Write order here must match the decoder's read order exactly; a new field
                    // has to go in at the same position in both.
                    buf.m_130130_(msg.id);
                    buf.m_130077_(msg.uuid);
                    buf.m_130068_(msg.kind);
                    buf.m_130130_(msg.preparation);
                    buf.m_130130_(msg.duration);
                    buf.writeBoolean(msg.twoHanded);
                    buf.writeBoolean(msg.dual);
                    buf.writeLong(msg.started);
                    buf.writeFloat(msg.bodyYaw);
                    buf.m_130130_(msg.style);
                })
                .decoder(buf -> new Animation(buf.m_130242_(), buf.m_130259_(),
                        buf.m_130066_(SkillRuntime.Kind.class), buf.m_130242_(),
                        buf.m_130242_(), buf.readBoolean(), buf.readBoolean(),
                        buf.readLong(), buf.readFloat(), buf.m_130242_()))
                .consumerMainThread((msg, ctx) -> {
                    // Rejects preparation outside 0..1200, duration outside 0..600, a non-finite
                    // yaw, and any style other than 0 or 1 before anything reaches client pose
                    // code.
                    if (msg.preparation < 0 || msg.preparation > 20 * 60
                            || msg.duration < 0 || msg.duration > 20 * 30
                            || !Float.isFinite(msg.bodyYaw)
                            || msg.style < 0 || msg.style > 1) {
                        return; // out-of-range packet: drop it
                    }
                    // Runs only on the physical client; Delivery keeps the client-only SkillPoses
                    // call behind this check, so server-side code never calls it.
                    DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> {
                        final Delivery delivery = new Delivery(msg);
                        return (DistExecutor.SafeRunnable & Serializable) delivery::run;
                    });
                })
                .add();
    }

    /**
     * Starts one visual activation, or returns the one already running.
     * Returns null on the client or before registration.
     */
    public static Animation animate(Mob user, SkillRuntime.Kind kind, double preparationSeconds,
                                    double durationSeconds) {
        // Client-side worlds and an unregistered channel get null, so callers must handle a null
        // activation.
        if (!registered || user.m_9236_().f_46443_) {
            return null;
        }
        final var previous = SkillRuntime.animation(user);
        // An activation still running for this mob is returned unchanged and no packet is sent, so
        // repeated casts do not restart the pose.
        if (previous != null) {
            return previous;
        }
        final var weapon = BetterCombatApi.metadata(user, user.m_21205_());
        // Without weapon metadata the grip defaults to one-handed.
        boolean twoHanded = weapon != null && weapon.twoHanded();
        if (kind == SkillRuntime.Kind.SPIN) {
            // The stored spin animation decides the grip, given the
            // weapon-derived one as default.
            twoHanded = SkillRuntime.effective(user, kind)
                    .settings(kind.name()).spinAnimation().twoHanded(twoHanded);
        }
        // A one-handed caster with a tiered offhand item plays the dual stance.
        final boolean dual = !twoHanded && !user.m_21206_().m_41619_()
                && user.m_21206_().m_41720_() instanceof TieredItem;
        // Only SPIN takes its duration from the caller's seconds; every other kind uses the
        // duration from the mob's effective ability settings.
        final int durationTicks = kind == SkillRuntime.Kind.SPIN
                ? AbilitySpec.secondsToTicks(durationSeconds)
                : SkillRuntime.duration(kind, SkillRuntime.effective(user, kind));
        final int style = SkillRuntime.spinStyle(SkillRuntime.effective(user, kind));
        // Preview mobs also keep the activation in persistent data under the HYRMPreviewSkill
        // keys, with the same values that go into the packet below.
        if (MagePreviewService.preview(user)) {
            final var data = user.getPersistentData();
            data.m_128359_("HYRMPreviewSkill", kind.name());
            data.m_128356_("HYRMPreviewSkillAt", PreviewClock.now(user));
            data.m_128405_("HYRMPreviewSkillPrep",
                    preparationSeconds == 0.0 ? 0
                            : AbilitySpec.secondsToTicks(preparationSeconds));
            data.m_128350_("HYRMPreviewSkillYaw", user.f_20883_);
            data.m_128405_("HYRMPreviewSkillTicks", durationTicks);
            data.m_128379_("HYRMPreviewSkillTwo", twoHanded);
            data.m_128379_("HYRMPreviewSkillDual", dual);
            data.m_128405_("HYRMPreviewSkillStyle", style);
        }
        // Zero preparation seconds becomes 0 ticks directly, and any other value goes through
        // secondsToTicks; started is the mob's preview clock and bodyYaw its current body yaw.
        final var activation = new Animation(user.m_19879_(), user.m_20148_(), kind,
                preparationSeconds == 0.0 ? 0 : AbilitySpec.secondsToTicks(preparationSeconds),
                durationTicks, twoHanded, dual, PreviewClock.now(user), user.f_20883_, style);
        // Goes to every player tracking the mob; players who start tracking afterwards receive it
        // through tracking instead.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> user), activation);
        return activation;
    }

    /**
     * Clears a known activation for tracking players, keeping its start,
     * body yaw and style.
     */
    public static void stop(Mob user, Animation activation) {
        // Same guard as animate: client worlds and an unregistered channel do nothing.
        if (!registered || user.m_9236_().f_46443_) {
            return;
        }
        if (MagePreviewService.preview(user)) {
            // Only the stored tick count is zeroed; the other preview keys keep their values.
            user.getPersistentData().m_128405_("HYRMPreviewSkillTicks", 0);
        }
        // Reuses kind, start, yaw and style from the given activation, but carries zero
        // preparation and duration, both grip flags false, and the mob's current id and UUID.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> user),
                new Animation(user.m_19879_(), user.m_20148_(), activation.kind,
                        0, 0, false, false,
                        activation.started, activation.bodyYaw, activation.style));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // Only a server player starting to track a Mob matters; every other pair returns early.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof Mob mob)) {
            return;
        }
        final var activation = SkillRuntime.animation(mob);
        if (activation != null && registered) {
            // Sent only to the new tracker, so players already tracking the mob get no duplicate.
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), activation);
        }
    }

    /**
     * Holds the decoded packet until the client callback runs, then passes it to SkillPoses.
     */
    private record Delivery(Animation packet) {
        void run() {
            SkillPoses.accept(packet);
        }
    }
}
