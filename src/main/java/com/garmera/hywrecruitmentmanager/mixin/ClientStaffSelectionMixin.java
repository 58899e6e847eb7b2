/*
 * Keeps the selection in step with the command staff's team. The isEntityInTeam hook makes managed
 * entities whose IDs are in the staff's team count as members. On each clientTick, the team IDs
 * become the wanted set when the player holds a CommandStaffItem, and that set is passed to
 * ClientStaffInput.members. Eligible team entities are added to SelectionHandler's selection and
 * recorded in hyrm$temporary, so they can be dropped once they leave the wanted set. Only entities
 * recorded in hyrm$temporary are ever removed by this sync.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;
import com.garmera.hywrecruitmentmanager.selection.client.ClientStaffInput;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;
import ydmsama.hundred_years_war.client.item.CommandStaffHandler;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.item.CommandStaffItem;

@Mixin(value = CommandStaffHandler.class, remap = false)
public abstract class ClientStaffSelectionMixin {
    /**
     * Can only change the answer to true; a BaseCombatEntity, an entity not known as managed, or
     * an ID outside the team keeps the original result.
     */
    @Inject(method = "isEntityInTeam", at = @At("RETURN"), cancellable = true)
    private void hyrm$team(Entity entity, CallbackInfoReturnable<Boolean> callback) {
        if (entity instanceof BaseCombatEntity || !ClientSelection.isKnownManaged(entity)
                || !((CommandStaffHandler) (Object) this).getTeamEntityIds()
                .contains(entity.m_20148_())) return;
        callback.setReturnValue(true);
    }

    /** Entities this mixin added to the selection because the held staff's team contains them. */
    @Unique
    private final Set<UUID> hyrm$temporary = new HashSet<>();

    @Inject(method = "clientTick", at = @At("RETURN"))
    private void hyrm$sync(CallbackInfo callback) {
        var mc = Minecraft.m_91087_();
        // Without a player or level the tracking is cleared, so stale IDs are not carried into a
        // later selection.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            hyrm$temporary.clear();
            return;
        }
        // The team IDs are copied into a new set. Without a CommandStaffItem the set is empty,
        // which drops every temporary entry below.
        Set<UUID> wanted = mc.f_91074_.m_21205_().m_41720_() instanceof CommandStaffItem
                ? new HashSet<>(((CommandStaffHandler) (Object) this).getTeamEntityIds())
                : Set.of();
        ClientStaffInput.members(wanted);

        SelectionHandler handler = SelectionHandler.getInstance();
        ArrayList<Entity> selected = new ArrayList<>(handler.getSelectedEntities());
        // Removes only entities this sync added earlier that are no longer wanted; for example
        // temporary {A, B} with wanted {B} drops A from the selection and from hyrm$temporary.
        boolean changed = selected.removeIf(entity ->
                hyrm$temporary.contains(entity.m_20148_())
                        && !wanted.contains(entity.m_20148_()));
        hyrm$temporary.removeIf(id -> !wanted.contains(id));
        for (var entity : mc.f_91073_.m_104735_()) {
            // Adds only eligible, wanted entities that are not yet selected, so entities the
            // player already chose are never marked temporary.
            if (entity instanceof BaseCombatEntity || !wanted.contains(entity.m_20148_())
                    || !ClientSelection.isEligible(entity) || selected.contains(entity)) continue;
            selected.add(entity);
            hyrm$temporary.add(entity.m_20148_());
            changed = true;
        }
        // The selection is written back, and ClientSelection notified, only when something
        // changed, rather than on every tick.
        if (!changed) return;
        handler.setSelectedEntities(selected);
        ClientSelection.selectionFinished();
    }
}
