/*
 * Stores and recalls numbered squads, 0 to 9, in SelectionSystem's per-player squad lists, and
 * both paths first require the caller's revision to match the current snapshot. Creating
 * overwrites slot number with the current selection, padding missing slots with empty squads, and
 * returns the snapshot unchanged. Recalling filters the saved UUIDs to currently eligible ones and
 * replaces the selection through SelectionService.select, which also expands formation groups.
 */
package com.garmera.hywrecruitmentmanager.selection;

import com.garmera.hywrecruitmentmanager.selection.state.SelectionMode;
import com.garmera.hywrecruitmentmanager.selection.state.SelectionState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;

import ydmsama.hundred_years_war.main.selection.SelectionSystem;

public final class SquadService {
    private SquadService() {
    }

    public static SelectionSnapshot apply(ServerPlayer player, int number, boolean create, long revision) {
        if (number < 0 || number > 9) {
            throw new IllegalArgumentException("Invalid squad number");
        }
        SelectionSnapshot before = SelectionService.snapshot(player);
        if (before.state().revision() != revision) {
            throw new IllegalArgumentException("Selection changed; try again");
        }
        List<SelectionSystem.Squad> squads = SelectionSystem.getSquads()
                .computeIfAbsent(player.m_20148_(), ignored -> new ArrayList<>());
        if (create) {
            if (before.state().selected().isEmpty()) {
                throw new IllegalArgumentException("Select units before creating a squad");
            }
            // Pads with empty squads so that set(number) is in range: with 2 squads and number 5,
            // slots 2 to 5 are added, then slot 5 is overwritten.
            while (squads.size() <= number) {
                squads.add(new SelectionSystem.Squad(new ArrayList<>()));
            }
            squads.set(number, new SelectionSystem.Squad(
                    new ArrayList<>(before.state().selected())));
            return before;
        }
        Set<UUID> valid = before.eligible().stream()
                .map(SelectionSnapshot.Entry::entityUuid)
                .collect(Collectors.toSet());
        // A missing or null slot recalls nothing; filtering to eligible UUIDs, removing repeats
        // and capping at MAX_SELECTED keep select from rejecting the list.
        List<UUID> selected = number < squads.size() && squads.get(number) != null
                ? squads.get(number).getEntityUUIDs().stream()
                .filter(valid::contains)
                .distinct()
                .limit(SelectionState.MAX_SELECTED)
                .toList()
                : List.of();
        return SelectionService.select(player, before.dimension(), revision, SelectionMode.REPLACE, selected);
    }
}
