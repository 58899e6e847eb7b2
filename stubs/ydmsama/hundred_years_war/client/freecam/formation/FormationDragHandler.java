// Stand-in for the Hundred Years War mod's FormationDragHandler (not the real class): the formation a player drags out with the mouse, as preview slots.
package ydmsama.hundred_years_war.client.freecam.formation;

import java.util.ArrayList;
import java.util.List;

import ydmsama.hundred_years_war.main.entity.utils.DraggedFormationLayout;

public final class FormationDragHandler {
    /** A slot of the preview with the block height it stands at. */
    public record PreviewSlot(DraggedFormationLayout.Slot slot, int y) {
    }

    private static boolean dragging;
    private static final List<PreviewSlot> PREVIEW = new ArrayList<>();

    private FormationDragHandler() {
    }

    public static boolean begin() {
        if (dragging) {
            return false;
        }
        dragging = true;
        PREVIEW.clear();
        return true;
    }

    public static void updatePreview(List<PreviewSlot> slots) {
        PREVIEW.clear();
        PREVIEW.addAll(slots);
    }

    public static List<PreviewSlot> getPreviewSlots() {
        return List.copyOf(PREVIEW);
    }

    public static boolean isDragging() {
        return dragging;
    }

    /** Ends the drag; true when there was a formation to place. */
    public static boolean finish() {
        boolean placed = dragging && !PREVIEW.isEmpty();
        cancel();
        return placed;
    }

    public static void cancel() {
        dragging = false;
        PREVIEW.clear();
    }
}
