/*
 * Plans drag formations, used when a positive frontage is given. Members are sorted and split into
 * groups that share a category, a quantized footprint and a spacing. Each group is cut into rows
 * that fit the frontage, and the groups are stacked one behind another from the start. Every row
 * is centred on one axis taken from the widest row, and each slot snaps to a block centre. When
 * groups mix widths, a group is spread out or pushed back until its slots clear each other and
 * every earlier slot.
 */
package com.garmera.hywrecruitmentmanager.formation.layout;

import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Block-aligned drag layouts that keep unit footprints apart. */
public final class DragFormationLayout {
    private record Key(int category, double width, double height, int spacing) {}
    private record Group(Key key, List<List<FormationLayout.Member>> rows) {}
    public record Result(FormationLayout.Plan plan, Vec3 axisCenter) {}

    /**
     * Cavalry is 0, infantry 1, siege 2 and anything else 3; this is the same ranking as
     * FormationLayout.categoryOrder.
     */
    private static int category(UnitCategory category) {
        return switch (category) {
            case MELEE_CAVALRY, RANGED_CAVALRY -> 0;
            case MELEE_INFANTRY, RANGED_INFANTRY -> 1;
            case SIEGE -> 2;
            default -> 3;
        };
    }

    private static boolean ranged(FormationLayout.Member member) {
        return member.category() == UnitCategory.RANGED_CAVALRY
                || member.category() == UnitCategory.RANGED_INFANTRY;
    }

    /** Rounds up to the next 1/16 block, never below 1/16. */
    private static double quantize(double value) {
        // The small tolerance keeps values already on the 1/16 grid from growing a step.
        return Math.max(1.0D, Math.ceil(value * 16.0D - 1.0e-6D)) / 16.0D;
    }

    /** Partition key grouping members by category, quantized size and spacing. */
    private static Key key(FormationLayout.Member member) {
        double width = quantize(member.width());
        double diagonal = width >= 1.5D ? width * Math.sqrt(2.0D) : width;
        // Spacing is a whole number of blocks. Width 2 has a diagonal of about 2.83; adding 0.25
        // gives 3.08, which rounds up to 4 unless desiredDistance is larger. Width 0.625 with the
        // default distance of 1 gives 1.
        int spacing = Math.max(1, (int) Math.ceil(Math.max(member.desiredDistance(), diagonal + 0.25D)));
        return new Key(category(member.category()), width, quantize(member.height()), spacing);
    }

    public static Result plan(Vec3 start, FormationSpec spec, List<FormationLayout.Member> members) {
        // The gap sets a spacing multiplier of 1 below 1, 2 from 1 and 4 from 2; it scales row
        // steps and group separations.
        int multiplier = spec.gap() >= 2.0D ? 4 : spec.gap() >= 1.0D ? 2 : 1;
        ArrayList<FormationLayout.Member> ordered = new ArrayList<>(members);
        // Members sort by category rank, then larger width, height and spacing first, then melee
        // before ranged because false sorts first, then id. This leaves each key's members
        // contiguous.
        ordered.sort(Comparator
                .comparingInt((FormationLayout.Member m) -> key(m).category)
                .thenComparing(Comparator.comparingDouble((FormationLayout.Member m) -> key(m).width).reversed())
                .thenComparing(Comparator.comparingDouble((FormationLayout.Member m) -> key(m).height).reversed())
                .thenComparing(Comparator.comparingInt((FormationLayout.Member m) -> key(m).spacing).reversed())
                .thenComparing(DragFormationLayout::ranged)
                .thenComparing(FormationLayout.Member::id));

        // Insertion order keeps the groups in sorted order, which is also the front-to-back
        // stacking order.
        LinkedHashMap<Key, List<FormationLayout.Member>> partition = new LinkedHashMap<>();
        ordered.forEach(member -> partition.computeIfAbsent(key(member), ignored -> new ArrayList<>()).add(member));
        ArrayList<Group> groups = new ArrayList<>();
        // These are shared by all groups: axis becomes half the centre span of the row with the
        // widest outer extent, so every group is centred on one line.
        double widest = -1.0D;
        double axis = 0.0D;
        for (var entry : partition.entrySet()) {
            List<FormationLayout.Member> units = entry.getValue();
            Key key = entry.getKey();
            // Frontage 10, spacing 1 and multiplier 2 give floor(10/2)+1 = 6 columns, capped by
            // the group size and never below 1.
            int columns = Math.max(1, Math.min(units.size(),
                    (int) Math.floor(spec.dragFrontage() / (key.spacing * multiplier)) + 1));
            ArrayList<List<FormationLayout.Member>> rows = new ArrayList<>();
            int end;
            // Each pass cuts one run of equal ranged-ness into rows, so a row never mixes melee
            // and ranged members.
            for (int first = 0; first < units.size(); first = end) {
                for (end = first + 1; end < units.size()
                        && ranged(units.get(end)) == ranged(units.get(first)); end++) {
                    // Ranged and melee members are consecutive inside their sorted group.
                }
                for (int i = first; i < end; i += columns) {
                    List<FormationLayout.Member> row = List.copyOf(units.subList(i, Math.min(i + columns, end)));
                    rows.add(row);
                    double span = (row.size() - 1) * key.spacing * multiplier;
                    if (span + key.width > widest) {
                        widest = span + key.width;
                        axis = span / 2.0D;
                    }
                }
            }
            groups.add(new Group(key, rows));
        }

        Vec3 lateral = lateral(spec);
        // This is a quarter turn of lateral in the horizontal plane; rank subtracts it, so a
        // greater depth sets rows further back.
        Vec3 forward = new Vec3(lateral.f_82481_, 0.0D, -lateral.f_82479_);
        ArrayList<FormationLayout.Slot> slots = new ArrayList<>();
        double depth = 0.0D;
        double pitch = 0.0D;
        HashMap<UUID, Double> widths = new HashMap<>();
        members.forEach(member -> widths.put(member.id(), member.width()));
        // Overlap repair runs only when groups differ in quantized width, and its tests use each
        // member's raw width.
        boolean mixedWidths = partition.keySet().stream()
                .map(Key::width).distinct().count() > 1L;
        for (int g = 0; g < groups.size(); g++) {
            Group group = groups.get(g);
            double spacing = group.key.spacing * multiplier;
            List<FormationLayout.Slot> rank = rank(start, spec, lateral, forward, axis, depth, spacing, group);
            if (mixedWidths) {
                // Widen this group's spacing until its own slots clear each other, then
                // push it back until it clears the earlier groups; give up after a bound.
                int spacingAttempts = 0;
                int depthAttempts = 0;
                while (true) {
                    if (overlap(rank, rank, widths, true)) {
                        spacing += 1.0D;
                        if (++spacingAttempts > 128) {
                            throw new IllegalArgumentException("Unrepresentable drag rank");
                        }
                        rank = rank(start, spec, lateral, forward, axis, depth, spacing, group);
                        continue;
                    }
                    // After each depth step the loop restarts at the self test, so an accepted
                    // rank passes both checks.
                    if (overlap(rank, slots, widths, false)) {
                        depth += 1.0D;
                        if (++depthAttempts > 256) {
                            throw new IllegalArgumentException("Unrepresentable drag groups");
                        }
                        rank = rank(start, spec, lateral, forward, axis, depth, spacing, group);
                        continue;
                    }
                    break;
                }
            }
            slots.addAll(rank);
            pitch = Math.max(pitch, spacing);
            if (g + 1 < groups.size()) {
                Group next = groups.get(g + 1);
                // Two width-1 groups at multiplier 1 get 0.5 + 0.5 + 0.75 = 1.75; a two-row group
                // at spacing 1 then advances depth by 1 + 1.75.
                double separation = group.key.width / 2.0D + next.key.width / 2.0D
                        + Math.max(0.75D, Math.max(group.key.width, next.key.width) * 0.5D) * multiplier;
                depth += (group.rows.size() - 1) * spacing + separation;
            }
        }
        return new Result(new FormationLayout.Plan(slots, pitch),
                start.m_82549_(lateral.m_82490_(axis)));
    }

    private static List<FormationLayout.Slot> rank(Vec3 start, FormationSpec spec, Vec3 lateral,
            Vec3 forward, double axis, double depth, double spacing, Group group) {
        ArrayList<FormationLayout.Slot> result = new ArrayList<>();
        for (int row = 0; row < group.rows.size(); row++) {
            List<FormationLayout.Member> units = group.rows.get(row);
            // Rows are centred on axis: three slots at spacing 2 around axis 5 sit at 3, 5 and 7.
            double offset = axis - (units.size() - 1) * spacing / 2.0D;
            for (int col = 0; col < units.size(); col++) {
                Vec3 raw = start.m_82549_(lateral.m_82490_(offset + col * spacing))
                        .m_82546_(forward.m_82490_(depth + row * spacing));
                // Snapping to block centres can move a slot up to half a block on each horizontal
                // axis; the height comes from start.
                result.add(new FormationLayout.Slot(units.get(col).id(), new Vec3(
                                Math.floor(raw.f_82479_) + 0.5D, start.f_82480_, Math.floor(raw.f_82481_) + 0.5D),
                        spec.yaw()));
            }
        }
        return result;
    }

    /**
     * Footprints are treated as axis-aligned squares. Two slots overlap when both horizontal
     * distances are under the half-width sum less 1e-5, so widths 1 and 3 clash at 1 block apart.
     * With self, each pair within first is tested once.
     */
    private static boolean overlap(List<FormationLayout.Slot> first,
                                   List<FormationLayout.Slot> second,
                                   Map<UUID, Double> widths,
                                   boolean self) {
        for (int i = 0; i < first.size(); i++) {
            for (int j = 0; j < (self ? i : second.size()); j++) {
                FormationLayout.Slot a = first.get(i);
                FormationLayout.Slot b = second.get(j);
                double clearance = (widths.get(a.memberId()) + widths.get(b.memberId())) / 2.0D - 1.0e-5D;
                if (Math.abs(a.target().f_82479_ - b.target().f_82479_) < clearance
                        && Math.abs(a.target().f_82481_ - b.target().f_82481_) < clearance) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * At yaw 90, rounding removes the tiny residue of cos, and the block vector (0, 0, -10) of
     * length 10 replaces the continuous one. At yaw 45 with frontage 10, the rounded (-7, 0, -7)
     * is about 9.9 long, so the continuous direction stays.
     */
    private static Vec3 lateral(FormationSpec spec) {
        double radians = Math.toRadians(spec.yaw());
        Vec3 continuous = new Vec3(-Math.cos(radians), 0.0D, -Math.sin(radians));
        Vec3 grid = new Vec3(Math.round(continuous.f_82479_ * spec.dragFrontage()), 0.0D,
                Math.round(continuous.f_82481_ * spec.dragFrontage()));
        // Use the whole-block direction only when it keeps the exact frontage length
        // and points the same way as the yaw.
        if (grid.m_82556_() > 0.0D
                && Math.abs(grid.m_82553_() - spec.dragFrontage()) < 1.0e-6D
                && grid.m_82541_().m_82526_(continuous) > 0.9999999999D) {
            return grid.m_82541_();
        }
        return continuous;
    }
}
