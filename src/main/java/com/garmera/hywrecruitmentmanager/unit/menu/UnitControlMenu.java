/*
 * Runs the menu on the server and passes its state to the client over one channel: message 0
 * carries Action from client to server, and message 1 carries State from server to client.
 * interact opens the menu on an empty-hand click and replies with open set to true. Each Action
 * that arrives is checked again by eligible before act applies it, and act then replies with open
 * set to false. register must run before send, interact or any reply.
 */
package com.garmera.hywrecruitmentmanager.unit.menu;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;
import com.garmera.hywrecruitmentmanager.editor.runtime.EntityInteractionTargets;
import com.garmera.hywrecruitmentmanager.editor.runtime.ManagedUnitNames;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.siege.CustomSiegeTransport;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.garmera.hywrecruitmentmanager.unit.menu.client.UnitControlScreen;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * Control menu of managed units that are not HYW units (those keep HYW's own menu). The owner opens it by
 * interacting with an empty hand when the unit's Interaction menu setting is on; every action is answered with the
 * refreshed {@link State}.
 */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class UnitControlMenu {
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("hyw_recruitment_manager", "unit_control"), () -> "1", "1"::equals, "1"::equals);
    /**
     * Action codes go from 0 to 3. They travel as one byte, and the Action constructor rejects any
     * code outside RENAME..LEAVE_VEHICLE.
     */
    public static final int RENAME = 0, FOLLOW = 1, STRATEGY = 2, LEAVE_VEHICLE = 3;

    private UnitControlMenu() {
    }

    /** A client request: rename (value = name), toggle follow, set strategy (value = stance id), leave vehicle. */
    public record Action(UUID unit, int action, String value) {
        /**
         * Runs on both sides: on the client when the request is built, and on the server inside
         * the decoder, so a malformed packet throws before act sees it. value may be empty but not
         * null, at most 64 characters, with no ISO control characters. For example, "Bob\n" is
         * rejected.
         */
        public Action {
            if (unit == null || action < RENAME || action > LEAVE_VEHICLE || value == null || value.length() > 64
                    || value.chars().anyMatch(Character::isISOControl))
                throw new IllegalArgumentException("Invalid unit control action");
        }
    }

    /**
     * open marks the reply that opens the screen. entityId is the unit's network id, name is ""
     * when the unit has no custom name, and strategy is a stance id.
     */
    public record State(boolean open, UUID unit, int entityId, String name, boolean following, String strategy,
            boolean mounted) {}

    public static void register() {
        // The decoder reads the byte as unsigned, giving 0..255, and the constructor then narrows
        // it to the four codes.
        CHANNEL.messageBuilder(Action.class, 0, NetworkDirection.PLAY_TO_SERVER).encoder((m, b) -> {
            b.m_130077_(m.unit()); b.writeByte(m.action()); b.m_130072_(m.value(), 64);
        }).decoder(b -> new Action(b.m_130259_(), b.readUnsignedByte(), b.m_130136_(64))).consumerMainThread((m, c) -> {
            ServerPlayer player = c.get().getSender();
            // getSender is null for a packet that does not come from a player. The unit is looked
            // up by UUID in the sender's own level, and eligibility is checked again because the
            // client's view may be out of date.
            if (player != null && player.m_284548_().m_8791_(m.unit()) instanceof Mob mob && eligible(player, mob))
                act(player, mob, m);
        }).add();
        CHANNEL.messageBuilder(State.class, 1, NetworkDirection.PLAY_TO_CLIENT).encoder((m, b) -> {
            b.writeBoolean(m.open()); b.m_130077_(m.unit()); b.m_130130_(m.entityId()); b.m_130072_(m.name(), 256);
            b.writeBoolean(m.following()); b.m_130072_(m.strategy(), 64); b.writeBoolean(m.mounted());
        }).decoder(b -> new State(b.readBoolean(), b.m_130259_(), b.m_130242_(), b.m_130136_(256), b.readBoolean(),
                b.m_130136_(64), b.readBoolean())).consumerMainThread((m, c) ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> UnitControlScreen.accept(m))).add();
    }

    /** The unit must be nearby, controllable by the player and not an HYW unit. */
    public static boolean eligible(ServerPlayer player, Mob mob) {
        // The unit must not be an HYW BaseCombatEntity. Both entities must be alive, the player
        // must not be a spectator, the mob must not be removed, both must be in the same level,
        // and the mob must be within interaction reach.
        if (mob instanceof BaseCombatEntity || !player.m_6084_() || player.m_5833_() || !mob.m_6084_()
                || mob.m_213877_() || player.m_9236_() != mob.m_9236_()
                || !EntityInteractionTargets.withinReach(player, mob)) return false;
        // Resolving an unmanaged or broken unit can throw; either exception counts as not
        // eligible.
        try {
            return UnitService.resolve(mob).filter(unit -> unit.canControl(player.m_20148_())).isPresent();
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            return false;
        }
    }

    public static void send(Action action) {
        CHANNEL.sendToServer(action);
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        Mob mob = EntityInteractionTargets.mob(event.getTarget());
        // Main hand only, because the interact event fires once for each hand and the menu should
        // open once. An empty hand only, so using an item on the mob still works. Riding, native
        // mount interactions, player-rideable mounts and siege transports keep their own handling.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND
                || !event.getItemStack().m_41619_() || mob == null || EntityInteractionTargets.riding(player, mob)
                || MountService.nativeInteractions(mob) || MountService.playerRideable(mob)
                || CustomSiegeTransport.supports(mob) || !eligible(player, mob)
                || !NativeTemplateSettings.behavior(mob).interactionMenu()) return;
        // Cancelling with SUCCESS stops any further handling of the click once the menu opens.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        reply(player, mob, true);
    }

    private static void act(ServerPlayer player, Mob mob, Action action) {
        switch (action.action()) {
            case RENAME -> {
                // The name is stripped; a blank result such as "   " clears the custom name by
                // setting null.
                String name = action.value().strip();
                mob.m_6593_(name.isEmpty() ? null : Component.m_237113_(name));
                ManagedUnitNames.renamed(mob);
                ScaleRuntime.publish(mob);
            }
            case FOLLOW -> {
                // FOLLOW is a toggle: a following unit stops, otherwise it starts following the
                // requesting player.
                if (MovementService.isFollowing(mob)) MovementService.stopFollowing(mob);
                else MovementService.followUnit(player, mob, player);
            }
            case STRATEGY -> {
                // fromId throws for an unknown stance id. The return then skips the reply, so the
                // client keeps its last State.
                try {
                    CombatService.setUnitStance(player, mob, CombatStance.fromId(action.value()));
                } catch (IllegalArgumentException unknown) {
                    return;
                }
            }
            case LEAVE_VEHICLE -> MountService.leaveVehicle(player, mob);
        }
        // This reply has open set to false, which marks it as a refresh after the action rather
        // than a request to open the menu.
        reply(player, mob, false);
    }

    private static void reply(ServerPlayer player, Mob mob, boolean open) {
        if (player instanceof FakePlayer) return;
        // "" stands for no custom name, because the encoder writes a string for every field.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new State(open, mob.m_20148_(), mob.m_19879_(),
                mob.m_8077_() ? mob.m_7770_().getString() : "", MovementService.isFollowing(mob),
                CombatService.stance(mob).id(), mob.m_20159_()));
    }
}
