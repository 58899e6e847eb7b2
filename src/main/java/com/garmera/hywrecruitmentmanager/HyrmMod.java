/*
 * Entry point that wires the mod into Forge when the mod is constructed. The constructor registers
 * mod-bus content and the server config, registers every subsystem's network channel, and then
 * attaches listeners to the game event bus. Those listeners cover commands, entity and player
 * lifecycle, and server start and stop. Nothing is registered later, so every subsystem must be
 * reachable from here. The two server hooks are the only per-server state transitions: start
 * prepares the roster and compatibility data, and stop tears down the services and networks.
 */
package com.garmera.hywrecruitmentmanager;

import com.garmera.hywrecruitmentmanager.abilities.HeldItemProjectiles;
import com.garmera.hywrecruitmentmanager.abilities.SkillNetwork;
import com.garmera.hywrecruitmentmanager.breaking.DigNetwork;
import com.garmera.hywrecruitmentmanager.combat.CombatLifecycle;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.compat.ManagedCombatCompat;
import com.garmera.hywrecruitmentmanager.combat.network.CombatNetwork;
import com.garmera.hywrecruitmentmanager.command.CombatCommands;
import com.garmera.hywrecruitmentmanager.command.CompatibilityCommands;
import com.garmera.hywrecruitmentmanager.command.FormationCommands;
import com.garmera.hywrecruitmentmanager.command.MountCommands;
import com.garmera.hywrecruitmentmanager.command.MovementCommands;
import com.garmera.hywrecruitmentmanager.command.SelectionCommands;
import com.garmera.hywrecruitmentmanager.command.UnitCommands;
import com.garmera.hywrecruitmentmanager.compat.HywCompatibility;
import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.editor.network.CustomSkinNetwork;
import com.garmera.hywrecruitmentmanager.editor.network.EditorNetwork;
import com.garmera.hywrecruitmentmanager.editor.network.ScrollCountNetwork;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;
import com.garmera.hywrecruitmentmanager.formation.FormationService;
import com.garmera.hywrecruitmentmanager.formation.network.FormationNetwork;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewNetwork;
import com.garmera.hywrecruitmentmanager.mounts.MountLifecycle;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.network.MountNetwork;
import com.garmera.hywrecruitmentmanager.mounts.network.MountSeatNetwork;
import com.garmera.hywrecruitmentmanager.movement.MovementLifecycle;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.movement.network.LocomotionNetwork;
import com.garmera.hywrecruitmentmanager.movement.network.MovementNetwork;
import com.garmera.hywrecruitmentmanager.movement.network.WalkRunNetwork;
import com.garmera.hywrecruitmentmanager.movement.network.WaterDepthNetwork;
import com.garmera.hywrecruitmentmanager.natural.NaturalNetwork;
import com.garmera.hywrecruitmentmanager.selection.SelectionLifecycle;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.selection.network.SelectionNetwork;
import com.garmera.hywrecruitmentmanager.spawnpoint.SpawnPointNetwork;
import com.garmera.hywrecruitmentmanager.unit.HyrmAttributes;
import com.garmera.hywrecruitmentmanager.unit.UnitLifecycle;
import com.garmera.hywrecruitmentmanager.unit.menu.UnitControlMenu;
import com.garmera.hywrecruitmentmanager.unit.roster.UnitRoster;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Forge finds this class through the annotation and constructs it once during mod loading, so the
 * constructor is the only place these registrations happen.
 */
@Mod(HyrmMod.MOD_ID)
public final class HyrmMod {
    /**
     * Also the prefix for persistent-data keys such as AbilityRuntime.COOLDOWNS_KEY, so changing
     * it makes previously saved entity data unreadable under the new key.
     */
    public static final String MOD_ID = "hyw_recruitment_manager";

    /**
     * Shared by other classes through the static field; used here for the startup compatibility
     * summary and catalog warnings.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    public HyrmMod() {
        // The mod event bus carries loading-time registration events, unlike
        // MinecraftForge.EVENT_BUS below, which carries in-game events.
        var modBus = FMLJavaModLoadingContext.get().getModEventBus();
        HeldItemProjectiles.register(modBus);
        HyrmAttributes.register(modBus);
        // SERVER type means the values in HyrmConfig.SPEC are loaded with each server.
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, HyrmConfig.SPEC);

        // Each subsystem's network registration runs exactly once, here, before any player can
        // connect and send packets.
        SelectionNetwork.register();
        SpawnPointNetwork.register();
        DigNetwork.register();
        MovementNetwork.register();
        WalkRunNetwork.register();
        WaterDepthNetwork.register();
        LocomotionNetwork.register();
        FormationNetwork.register();
        CombatNetwork.register();
        ManagedCombatCompat.register();
        SkillNetwork.register();
        MagePreviewNetwork.register();
        MountNetwork.register();
        MountSeatNetwork.register();
        EditorNetwork.register();
        ScrollCountNetwork.register();
        NaturalNetwork.register();
        UnitControlMenu.register();
        CustomSkinNetwork.register();
        ScaleRuntime.register();

        // addListener infers the event type from each method's parameter, so every referenced
        // method must take exactly one Forge event argument.
        MinecraftForge.EVENT_BUS.addListener(ScaleRuntime::size);
        MinecraftForge.EVENT_BUS.addListener(ScaleRuntime::tracking);
        MinecraftForge.EVENT_BUS.addListener(ScaleRuntime::joined);
        MinecraftForge.EVENT_BUS.addListener(EditorNetwork::login);
        MinecraftForge.EVENT_BUS.addListener(EditorNetwork::logout);
        MinecraftForge.EVENT_BUS.addListener(this::editorCommand);
        MinecraftForge.EVENT_BUS.addListener(MountCommands::register);
        MinecraftForge.EVENT_BUS.addListener(MountLifecycle::tracking);
        // LOWEST priority makes these interaction handlers run after listeners at higher
        // priorities have handled the same event.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, MountLifecycle::interact);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, MountLifecycle::interactAt);
        MinecraftForge.EVENT_BUS.addListener(CombatCommands::register);
        MinecraftForge.EVENT_BUS.addListener(CombatLifecycle::livingTick);
        MinecraftForge.EVENT_BUS.addListener(CombatLifecycle::attacked);
        MinecraftForge.EVENT_BUS.addListener(CombatLifecycle::projectileDamage);
        // Death handling also runs at LOWEST, after other listeners have seen the death event.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, CombatLifecycle::death);
        MinecraftForge.EVENT_BUS.addListener(CompatibilityCommands::register);
        MinecraftForge.EVENT_BUS.addListener(UnitCommands::register);
        MinecraftForge.EVENT_BUS.addListener(SelectionCommands::register);
        MinecraftForge.EVENT_BUS.addListener(MovementCommands::register);
        MinecraftForge.EVENT_BUS.addListener(FormationCommands::register);
        // Movement and selection each register tick, logout, dimension-change and death handlers,
        // so per-player state is updated on every one of these transitions.
        MinecraftForge.EVENT_BUS.addListener(MovementLifecycle::tick);
        MinecraftForge.EVENT_BUS.addListener(MovementLifecycle::loggedOut);
        MinecraftForge.EVENT_BUS.addListener(MovementLifecycle::changedDimension);
        MinecraftForge.EVENT_BUS.addListener(MovementLifecycle::died);
        MinecraftForge.EVENT_BUS.addListener(SelectionLifecycle::tick);
        // Selection has two tick listeners: the lifecycle tick and a separate network tick.
        MinecraftForge.EVENT_BUS.addListener(SelectionNetwork::tick);
        MinecraftForge.EVENT_BUS.addListener(SelectionLifecycle::loggedIn);
        MinecraftForge.EVENT_BUS.addListener(SelectionLifecycle::loggedOut);
        MinecraftForge.EVENT_BUS.addListener(SelectionLifecycle::changedDimension);
        MinecraftForge.EVENT_BUS.addListener(SelectionLifecycle::respawned);
        MinecraftForge.EVENT_BUS.addListener(SelectionLifecycle::died);
        // UnitLifecycle listens for entities joining, leaving and being converted.
        MinecraftForge.EVENT_BUS.addListener(UnitLifecycle::joined);
        MinecraftForge.EVENT_BUS.addListener(UnitLifecycle::left);
        MinecraftForge.EVENT_BUS.addListener(UnitLifecycle::converted);
        // Server start and stop are handled by instance methods of this class rather than by the
        // subsystems themselves.
        MinecraftForge.EVENT_BUS.addListener(this::serverStarted);
        MinecraftForge.EVENT_BUS.addListener(this::serverStopped);
    }

    /**
     * Runs once per server start; UnitRoster.get is called only for its effect, because its return
     * value is discarded.
     */
    private void serverStarted(ServerStartedEvent e) {
        UnitRoster.get(e.getServer());
        HywCompatibility.start(e.getServer());
        // Capture follows start, so the report reflects the compatibility state that was just
        // started.
        var report = HywCompatibility.capture(e.getServer());
        LOGGER.info("HYRM compatibility ready: HYW {}, {} categories, {} factions, {} unit types, {} registered entity types",
                report.hywVersion(), report.recruitment().categories().size(), report.recruitment().factions().size(),
                report.recruitment().unitCount(), report.registries().entities().size());
        // Each catalog issue gets its own warning line with its code, location and message; an
        // empty issue list logs nothing beyond the summary.
        for (var issue : report.recruitment().issues())
            LOGGER.warn("HYRM recruitment catalog: {} at {}: {}", issue.code(), issue.location(), issue.message());
    }

    /**
     * Stops the editor and mount networks first, then each service before its matching network,
     * then selection, and HywCompatibility last.
     */
    private void serverStopped(ServerStoppedEvent e) {
        EditorNetwork.stop();
        MountNetwork.stop();
        MountSeatNetwork.stop();
        MountService.stop(e.getServer());
        CombatService.stop(e.getServer());
        CombatNetwork.stop();
        FormationService.stop(e.getServer());
        FormationNetwork.stop();
        MovementService.stop(e.getServer());
        MovementNetwork.stop();
        SelectionService.stop(e.getServer());
        SelectionLifecycle.stop();
        HywCompatibility.stop(e.getServer());
    }

    /**
     * Registers the hyrmeditor command; its requires predicate combines m_6761_(2) with a check
     * that m_81373_() on the source is a ServerPlayer.
     */
    private void editorCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("hyrmeditor")
                .requires(source -> source.m_6761_(2) && source.m_81373_() instanceof ServerPlayer)
                .executes(context -> {
                    // The catalog goes to the player who ran the command, with the flag passed as
                    // true.
                    EditorNetwork.sendCatalog(context.getSource().m_81375_(), true);
                    // A Brigadier command returns an int result, and 1 is returned on every run.
                    return 1;
                }));
    }
}
