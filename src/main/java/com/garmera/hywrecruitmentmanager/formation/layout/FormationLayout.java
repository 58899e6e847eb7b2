/*
 * Turns a list of members into target slots around an anchor. plan validates its input, then
 * returns an empty plan, hands drag layouts to DragFormationLayout, stacks groups of differing
 * footprint through mixedDimensions, or places every member on offsets spaced one pitch apart.
 * Those offsets are centred on their mean, rotated by the yaw and moved to the anchor. Members are
 * then matched to slots greedily by distance from their current positions, limited to the matching
 * category when categories are in use. dragAnchor reruns plan to shift a start point.
 */
package com.garmera.hywrecruitmentmanager.formation.layout;

import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public final class FormationLayout {
    /**
     * MAX_MEMBERS is enforced by both plan and Plan; MAX_WIDTH caps member width and, doubled,
     * member height.
     */
    public static final int MAX_MEMBERS = 256;
    public static final double MAX_WIDTH = 64.0D;

    private FormationLayout() {
    }

    /** Shifts the start so the formation's outermost front slot lands on it; drag layouts use the start as is. */
    public static Vec3 dragAnchor(Vec3 start, FormationSpec spec, List<Member> members) {
        if (spec.dragFrontage() > 0.0D) {
            return start;
        }
        // Plans the same members at yaw 0, so the slots are laid out unrotated.
        Plan local = plan(Vec3.f_82478_, new FormationSpec(spec.shape(), spec.columns(), spec.gap(), 0.0F), members);
        // The largest x and the largest z are taken separately, so together they mark the front
        // corner of the bounding box, which need not be a single slot.
        double edge = local.slots().stream().mapToDouble(slot -> slot.target().f_82479_).max().orElse(0.0D);
        double front = local.slots().stream().mapToDouble(slot -> slot.target().f_82481_).max().orElse(0.0D);
        double radians = Math.toRadians(spec.yaw());
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        // The corner is rotated by yaw with the formula plan applies to its offsets, then
        // subtracted from start.
        return start.m_82546_(new Vec3(edge * cos - front * sin, 0.0D, edge * sin + front * cos));
    }

    /**
     * The shorter constructors default desiredDistance to 1; the three-argument one also uses
     * GENERIC and a height equal to the width.
     */
    public record Member(UUID id, double width, Vec3 current, UnitCategory category, double height,
                         double desiredDistance) {
        public Member(UUID id, double width, Vec3 current, UnitCategory category, double height) {
            this(id, width, current, category, height, 1.0D);
        }

        public Member(UUID id, double width, Vec3 current) {
            this(id, width, current, UnitCategory.GENERIC, width);
        }

        public Member {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(category, "category");
            // Unusable distances fall back to the default spacing instead of failing.
            if (!Double.isFinite(desiredDistance) || desiredDistance <= 0.0D) {
                desiredDistance = 1.0D;
            }
            // Null or non-finite positions are rejected, as are widths outside (0, 64] and heights
            // outside (0, 128].
            requireFinite(current, "Member position");
            if (!Double.isFinite(width) || width <= 0.0D || width > MAX_WIDTH) {
                throw new IllegalArgumentException("Member width must be finite, positive and at most " + MAX_WIDTH);
            }
            if (!Double.isFinite(height) || height <= 0.0D || height > MAX_WIDTH * 2.0D) {
                throw new IllegalArgumentException("Member height must be finite, positive and at most " + MAX_WIDTH * 2.0D);
            }
        }
    }

    public record Slot(UUID memberId, Vec3 target, float yaw) {
        public Slot {
            Objects.requireNonNull(memberId, "memberId");
            requireFinite(target, "Slot target");
            if (!Float.isFinite(yaw)) {
                throw new IllegalArgumentException("Slot yaw must be finite");
            }
        }
    }

    public record Plan(List<Slot> slots, double pitch) {
        public Plan {
            // These checks repeat those in plan, so plans from DragFormationLayout and
            // mixedDimensions obey the same size and unique-id rules.
            slots = List.copyOf(slots);
            if (slots.size() > MAX_MEMBERS || !Double.isFinite(pitch) || pitch < 0.0D) {
                throw new IllegalArgumentException("Invalid formation plan size or pitch");
            }
            HashSet<UUID> ids = new HashSet<>();
            for (Slot slot : slots) {
                if (!ids.add(slot.memberId())) {
                    throw new IllegalArgumentException("Duplicate formation member");
                }
            }
        }
    }

    public static Plan plan(Vec3 anchor, FormationSpec spec, List<Member> members) {
        requireFinite(anchor, "Formation anchor");
        Objects.requireNonNull(spec, "spec");
        members = List.copyOf(members);
        if (members.size() > MAX_MEMBERS) {
            throw new IllegalArgumentException("Too many formation members");
        }
        // Duplicate ids are rejected before any layout path is chosen, including the drag layout.
        HashSet<UUID> ids = new HashSet<>();
        double largestWidth = 0.0D;
        for (Member member : members) {
            if (!ids.add(member.id())) {
                throw new IllegalArgumentException("Duplicate formation member");
            }
            largestWidth = Math.max(largestWidth, member.width());
        }
        if (members.isEmpty()) {
            return new Plan(List.of(), 0.0D);
        }
        if (spec.dragFrontage() > 0.0D) {
            return DragFormationLayout.plan(anchor, spec, members).plan();
        }

        // Members that differ in category rank, or in width once that width is 1.5 blocks or more,
        // go to mixedDimensions.
        if (members.stream().map(FormationLayout::dimensions).distinct().count() > 1L) {
            return mixedDimensions(anchor, spec, members);
        }

        // The pitch covers the widest footprint's diagonal plus the gap, nudged up so neighbours never touch.
        double pitch = (largestWidth * Math.sqrt(2.0D) + spec.gap()) * 1.000000000001D;
        // A single non-GENERIC member switches on ranked offsets for grid, line and column, and
        // category-restricted matching for every shape.
        boolean categorized = members.stream()
                .anyMatch(candidate -> candidate.category() != UnitCategory.GENERIC);
        ArrayList<Member> orderedMembers = new ArrayList<>(members);
        orderedMembers.sort(Comparator
                .comparingInt((Member candidate) -> categoryOrder(candidate.category()))
                .thenComparing(candidate -> ranged(candidate.category()))
                .thenComparing(Member::id));
        // Categorized grids, lines and columns are laid out rank by rank;
        // other shapes use plain offsets and are matched by position below.
        List<Vec3> offsets = categorized
                && (spec.shape() == FormationShape.GRID || spec.shape() == FormationShape.LINE
                || spec.shape() == FormationShape.COLUMN)
                ? rankedOffsets(orderedMembers, spec, pitch)
                : offsets(spec.shape(), members.size(), spec.columns(), pitch);
        // Sorting front row first (largest z) and then left to right restores the order
        // rankedOffsets produced, so the i-th offset belongs to the run of the i-th ordered
        // member. For wedge and circle it puts front positions first, so leading categories take
        // the front.
        if (categorized) {
            offsets.sort(Comparator.comparingDouble((Vec3 point) -> point.f_82481_).reversed()
                    .thenComparingDouble(point -> point.f_82479_));
        }
        // Subtracting the mean offset centres the formation on the anchor; LINE offsets, for
        // instance, start at 0 and are only centred here.
        double centerX = offsets.stream().mapToDouble(point -> point.f_82479_).average().orElseThrow();
        double centerZ = offsets.stream().mapToDouble(point -> point.f_82481_).average().orElseThrow();
        double radians = Math.toRadians(spec.yaw());
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);

        ArrayList<Member> remaining = new ArrayList<>(members);
        remaining.sort(Comparator.comparing(Member::id));
        ArrayList<Slot> slots = new ArrayList<>(members.size());
        ArrayList<Member> assigned = new ArrayList<>(members.size());
        for (Vec3 offset : offsets) {
            double x = offset.f_82479_ - centerX;
            double z = offset.f_82481_ - centerZ;
            // Rotates the centred offset by yaw; the target keeps the anchor's height.
            Vec3 target = new Vec3(anchor.f_82479_ + x * cos - z * sin, anchor.f_82480_,
                    anchor.f_82481_ + x * sin + z * cos);
            requireFinite(target, "Formation target");
            // role is the ordered member at this slot's index; only members with its category rank
            // and ranged-ness may take the slot.
            Member role = categorized ? orderedMembers.get(slots.size()) : null;
            int nearestIndex = -1;
            double nearestDistance = Double.POSITIVE_INFINITY;
            // Each role's class has as many remaining members as remaining roles of that class, so
            // a match always exists and nearestIndex gets set. Distances ignore height. Ties keep
            // the lowest id, because remaining is sorted by id and only a strictly closer member
            // replaces the pick.
            for (int i = 0; i < remaining.size(); i++) {
                if (role != null && (categoryOrder(remaining.get(i).category()) != categoryOrder(role.category())
                        || ranged(remaining.get(i).category()) != ranged(role.category()))) {
                    continue;
                }
                double distance = horizontalDistance(remaining.get(i).current(), target);
                if (nearestIndex < 0 || distance < nearestDistance) {
                    nearestIndex = i;
                    nearestDistance = distance;
                }
            }
            Member member = remaining.remove(nearestIndex);
            // Pitch spacing keeps square footprints apart in exact arithmetic, so this test fails
            // only when rounding brings two targets within their half-width sum on both axes.
            for (int i = 0; i < slots.size(); i++) {
                double clearance = (member.width() + assigned.get(i).width()) / 2.0D;
                Vec3 prior = slots.get(i).target();
                if (Math.abs(target.f_82479_ - prior.f_82479_) < clearance
                        && Math.abs(target.f_82481_ - prior.f_82481_) < clearance) {
                    throw new IllegalArgumentException("Formation coordinates cannot represent separated slots");
                }
            }
            assigned.add(member);
            slots.add(new Slot(member.id(), target, spec.yaw()));
        }
        return new Plan(slots, pitch);
    }

    private record Dimensions(int category, double width) {
    }

    /**
     * Widths under 1.5 collapse to 0, so small units count as one size. Larger widths round up to
     * 1/16, so 2.0 and 2.03 become 2.0 and 2.0625.
     */
    private static Dimensions dimensions(Member member) {
        return new Dimensions(categoryOrder(member.category()),
                member.width() < 1.5D ? 0.0D : Math.ceil(member.width() * 16.0D - 1.0e-6D) / 16.0D);
    }

    /**
     * Lays out each group of equal dimensions as its own formation and stacks
     * the groups front to back, separated by the gap and the half-diagonals of
     * their widest members.
     */
    private static Plan mixedDimensions(Vec3 anchor, FormationSpec spec, List<Member> members) {
        // Groups fill in category rank, then widest and tallest first; that becomes their
        // front-to-back order.
        var groups = new LinkedHashMap<Dimensions, List<Member>>();
        members.stream()
                .sorted(Comparator.comparingInt((Member m) -> categoryOrder(m.category()))
                        .thenComparing(Comparator.comparingDouble(Member::width).reversed())
                        .thenComparing(Comparator.comparingDouble(Member::height).reversed())
                        .thenComparing(Member::id))
                .forEach(m -> groups.computeIfAbsent(dimensions(m), ignored -> new ArrayList<>()).add(m));
        ArrayList<Slot> local = new ArrayList<>();
        double rear = 0.0D, priorRadius = 0.0D, pitch = 0.0D;
        boolean first = true;
        for (var entry : groups.entrySet()) {
            // Each group has uniform dimensions, so this recursive call never comes back to
            // mixedDimensions; it yields an unrotated sub-formation.
            Plan part = plan(Vec3.f_82478_, new FormationSpec(spec.shape(), spec.columns(), spec.gap(), 0.0F),
                    entry.getValue());
            double front = part.slots().stream().mapToDouble(s -> s.target().f_82481_).max().orElse(0.0D);
            double back = part.slots().stream().mapToDouble(s -> s.target().f_82481_).min().orElse(0.0D);
            // This is the half-diagonal of the group's widest footprint, raised by a relative
            // 1e-10.
            double radius = entry.getValue().stream().mapToDouble(Member::width).max().orElse(1.0D)
                    * Math.sqrt(2.0D) / 2.0D * 1.0000000001D;
            // Places this group's front row behind the previous rear by both half-diagonals plus
            // the gap. For example, rear -3, prior width 2 (radius 1.414), width 1 (radius 0.707),
            // gap 1 and front 0 give a shift of -6.121.
            double shift = first ? 0.0D : rear - priorRadius - radius - spec.gap() - front;
            for (Slot slot : part.slots()) {
                local.add(new Slot(slot.memberId(), slot.target().m_82520_(0.0D, 0.0D, shift), spec.yaw()));
            }
            rear = back + shift;
            priorRadius = radius;
            first = false;
            pitch = Math.max(pitch, part.pitch());
        }
        // The stacked groups are re-centred on their combined mean before the yaw rotation, as in
        // the single-group path.
        double cx = local.stream().mapToDouble(s -> s.target().f_82479_).average().orElse(0.0D);
        double cz = local.stream().mapToDouble(s -> s.target().f_82481_).average().orElse(0.0D);
        double sin = Math.sin(Math.toRadians(spec.yaw()));
        double cos = Math.cos(Math.toRadians(spec.yaw()));
        ArrayList<Slot> result = new ArrayList<>();
        for (Slot slot : local) {
            double x = slot.target().f_82479_ - cx, z = slot.target().f_82481_ - cz;
            Vec3 target = anchor.m_82520_(x * cos - z * sin, 0.0D, x * sin + z * cos);
            // Two targets within 1e-6 blocks of each other count as the same point and are
            // rejected.
            if (result.stream().anyMatch(prior -> prior.target().m_82557_(target) < 1.0e-12D)) {
                throw new IllegalArgumentException("Formation coordinates cannot represent distinct slots");
            }
            result.add(new Slot(slot.memberId(), target, spec.yaw()));
        }
        return new Plan(result, pitch);
    }

    /**
     * Places each run of members sharing category and ranged-ness in its own
     * centred rows, one rank behind the previous run.
     */
    private static List<Vec3> rankedOffsets(List<Member> ordered, FormationSpec spec, double pitch) {
        ArrayList<Vec3> result = new ArrayList<>(ordered.size());
        double depth = 0.0D;
        for (int start = 0; start < ordered.size(); ) {
            int end = start + 1;
            Member first = ordered.get(start);
            while (end < ordered.size()
                    && categoryOrder(ordered.get(end).category()) == categoryOrder(first.category())
                    && ranged(ordered.get(end).category()) == ranged(first.category())) {
                end++;
            }
            // A LINE puts the whole run on one row, a COLUMN puts one member per row, and a GRID
            // uses spec.columns().
            int columns = spec.shape() == FormationShape.LINE ? end - start
                    : spec.shape() == FormationShape.COLUMN ? 1 : spec.columns();
            for (int rowStart = start; rowStart < end; rowStart += columns) {
                int count = Math.min(columns, end - rowStart);
                for (int column = 0; column < count; column++) {
                    // Rows are centred on x = 0, so a row of 3 gets -1, 0 and 1 times pitch; each
                    // row and each new run moves one pitch further back.
                    result.add(new Vec3((column - (count - 1) / 2.0D) * pitch, 0.0D, -depth));
                }
                depth += pitch;
            }
            start = end;
        }
        return result;
    }

    /**
     * Cavalry first, then infantry, siege and the rest, matching DragFormationLayout.category.
     */
    private static int categoryOrder(UnitCategory category) {
        return switch (category) {
            case MELEE_CAVALRY, RANGED_CAVALRY -> 0;
            case MELEE_INFANTRY, RANGED_INFANTRY -> 1;
            case SIEGE -> 2;
            default -> 3;
        };
    }

    private static boolean ranged(UnitCategory category) {
        return category == UnitCategory.RANGED_CAVALRY || category == UnitCategory.RANGED_INFANTRY;
    }

    /**
     * Produces unranked offsets with one pitch between neighbours; they are not centred here,
     * since plan subtracts their mean.
     */
    private static List<Vec3> offsets(FormationShape shape, int size, int columns, double pitch) {
        ArrayList<Vec3> result = new ArrayList<>(size);
        int gridColumns = Math.min(columns, size);
        // The radius makes each chord between neighbours equal pitch: 4 members give pitch/(2 sin
        // 45°), about 0.707 pitch, and a single member sits at the centre.
        double circleRadius = size > 1 ? pitch / (2.0D * Math.sin(Math.PI / size)) : 0.0D;
        for (int i = 0; i < size; i++) {
            double x = 0.0D;
            double z = 0.0D;
            switch (shape) {
                case LINE -> x = i * pitch;
                case COLUMN -> z = -i * pitch;
                case GRID -> {
                    int row = i / gridColumns;
                    int rowSize = Math.min(gridColumns, size - row * gridColumns);
                    x = ((i % gridColumns) - (rowSize - 1) / 2.0D) * pitch;
                    z = -row * pitch;
                }
                case WEDGE -> {
                    if (i != 0) {
                        // Index 0 is the tip; after that, odd indices go left and even ones right,
                        // one rank back per pair, so 1 and 2 sit at rank 1 and 3 and 4 at rank 2.
                        int rank = (i + 1) / 2;
                        x = (i % 2 == 1 ? -rank : rank) * pitch;
                        z = -rank * pitch;
                    }
                }
                case CIRCLE -> {
                    double angle = Math.PI * 2.0D * i / size;
                    x = circleRadius * Math.sin(angle);
                    z = circleRadius * Math.cos(angle);
                }
            }
            result.add(new Vec3(x, 0.0D, z));
        }
        return result;
    }

    private static double horizontalDistance(Vec3 first, Vec3 second) {
        return Math.hypot(first.f_82479_ - second.f_82479_, first.f_82481_ - second.f_82481_);
    }

    /**
     * A null point throws NullPointerException carrying the name; a NaN or infinite coordinate
     * throws IllegalArgumentException.
     */
    private static void requireFinite(Vec3 point, String name) {
        Objects.requireNonNull(point, name);
        if (!Double.isFinite(point.f_82479_) || !Double.isFinite(point.f_82480_) || !Double.isFinite(point.f_82481_)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }
}
