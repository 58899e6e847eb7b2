/*
 * Stores a running flag in each mob's persistent data under KEY, lets a player switch it for a
 * selection of units, and sends the value to clients. setSelected redirects each selected unit to
 * the mob that drives its command unit before writing. It then refreshes command and formation
 * speeds. tracking resends the value when a player starts tracking a managed mob.
 */
package com.garmera.hywrecruitmentmanager.movement;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.formation.FormationService;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;
import com.garmera.hywrecruitmentmanager.movement.network.WalkRunNetwork;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Persistent per-mob walking/running choice. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class WalkRunMode {
    public static final String KEY = "hyw_recruitment_manager:running";

    private WalkRunMode() {
    }

    public static boolean allowed(Mob mob) {
        return NativeTemplateSettings.behavior(mob).extensions().walkRunEnabled();
    }

    public static boolean running(Mob mob) {
        // When the template stops allowing walk/run, running reports false, but the stored flag is
        // kept and counts again if the template allows it later.
        return mob.getPersistentData().m_128471_(KEY) && allowed(mob);
    }

    public static int setSelected(ServerPlayer player, List<UUID> ids, boolean run) {
        int changed = 0;
        Set<UUID> updated = new HashSet<>();
        Set<UUID> canonical = new HashSet<>();

        // Ids that do not resolve in the player's m_284548_(), or that name units the player
        // cannot control or that disallow walk/run, are skipped silently.
        for (UUID id : ids) {
            Entity entity = player.m_284548_().m_8791_(id);
            if (!(entity instanceof Mob selected)
                    || !allowed(selected)
                    || !UnitService.resolve(selected).map(unit -> unit.canControl(player.m_20148_())).orElse(false)) {
                continue;
            }

            // Two selected units that resolve to the same driving mob are written and counted
            // once. Control and permission are checked again because the redirected mob can differ
            // from the selected one.
            Mob mob = MountService.drivingMob(MountService.commandUnit(selected));
            if (!canonical.add(mob.m_20148_())
                    || !UnitService.resolve(mob).map(unit -> unit.canControl(player.m_20148_())).orElse(false)
                    || !allowed(mob)) continue;

            mob.getPersistentData().m_128379_(KEY, run);
            updated.add(mob.m_20148_());
            // After the flag changes, the command speed is refreshed and the value is synced with
            // a null player argument.
            NavigationController.refreshCommandSpeed(mob);
            WalkRunNetwork.sync(mob, null);
            changed++;
        }

        // Walk/run changes movement speed, so the formation speeds of the updated units are rebuilt.
        FormationService.refreshMovementSpeeds(player, updated);
        // The result counts distinct mobs changed, which can be fewer than the ids given.
        return changed;
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof Mob mob
                && NativeTemplateSettings.managed(mob)) {
            // Only the player who just started tracking is sent the value.
            WalkRunNetwork.sync(mob, player);
        }
    }
}
