// Stand-in for Minecraft's WalkNodeEvaluator (not the real class): walking nodes that step up one block and drop a few.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WalkNodeEvaluator extends NodeEvaluator {
    private static final int MAX_DROP = 3;

    @Override
    public Node m_7171_() {
        BlockPos feet = f_77313_.m_20183_();
        // Only floating mobs are moved, up through water; Minecraft also drops an airborne mob's
        // start to the ground and tries the corners of its box when the start is forbidden.
        if (m_77361_()) {
            while (f_77312_.m_6425_(feet).m_205070_(FluidTags.f_13131_) && feet.m_123342_() < f_77312_.m_151558_()) feet = feet.m_7494_();
        }
        Node start = m_5676_(feet.m_123341_(), feet.m_123342_(), feet.m_123343_());
        start.f_77282_ = m_7209_(f_77312_, start.f_77271_, start.f_77272_, start.f_77273_, f_77313_);
        start.f_77281_ = f_77313_.m_21439_(start.f_77282_);
        return start;
    }

    @Override
    public Target m_7568_(double x, double y, double z) {
        return new Target((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    @Override
    public int m_6065_(Node[] neighbors, Node node) {
        int count = 0;
        // Only the four horizontal neighbours are offered; Minecraft also adds diagonal moves when
        // both adjoining sides are valid.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            Node next = accepted(node.f_77271_ + direction.m_122429_(), node.f_77272_, node.f_77273_ + direction.m_122431_());
            if (m_77626_(next, node) && count < neighbors.length) neighbors[count++] = next;
        }
        return count;
    }

    // The node a walker reaches moving into this column: the same height, one step up, or the floor a short drop below.
    private Node accepted(int x, int y, int z) {
        // Step-up is fixed at one block and the drop at MAX_DROP; Minecraft takes both from the
        // mob, its step height and its maximum fall distance.
        for (int up = 0; up <= 1; up++) {
            Node node = typed(x, y + up, z);
            if (node == null) continue;
            if (node.f_77282_ != BlockPathTypes.OPEN) return node;
            for (int drop = 1; drop <= MAX_DROP; drop++) {
                Node below = typed(x, y + up - drop, z);
                if (below == null) return null;
                if (below.f_77282_ != BlockPathTypes.OPEN) return below;
            }
            return null;
        }
        return null;
    }

    private Node typed(int x, int y, int z) {
        BlockPathTypes type = m_7209_(f_77312_, x, y, z, f_77313_);
        float malus = f_77313_.m_21439_(type);
        if (malus < 0.0F) return null;
        Node node = m_5676_(x, y, z);
        node.f_77282_ = type;
        node.f_77281_ = Math.max(node.f_77281_, malus);
        return node;
    }

    protected boolean m_77626_(Node neighbor, Node node) {
        return neighbor != null && !neighbor.f_77279_ && (neighbor.f_77281_ >= 0.0F || node.f_77281_ < 0.0F);
    }

    // The mob's footprint: the feet column decides the type, any blocked body block blocks the node.
    @Override
    public BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob) {
        // Width here is the ceiling of the box width, so a mob 1.0 wide covers one column;
        // Minecraft uses floor(width + 1), two columns. It also returns FENCE for any fence in the
        // footprint, then any type the mob cannot enter, else the type with the highest malus,
        // rather than this blocked list.
        int width = Math.max(1, (int) Math.ceil(mob.m_20205_()));
        int height = Math.max(1, (int) Math.ceil(mob.m_20206_()));
        BlockPathTypes feet = doors(m_8086_(level, x, y, z));
        for (int dx = 0; dx < width; dx++) {
            for (int dz = 0; dz < width; dz++) {
                for (int dy = 0; dy < height; dy++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    BlockPathTypes body = doors(m_77604_(level, new BlockPos(x + dx, y + dy, z + dz).m_122032_()));
                    if (body == BlockPathTypes.BLOCKED || body == BlockPathTypes.FENCE || body == BlockPathTypes.LEAVES
                            || body == BlockPathTypes.DOOR_IRON_CLOSED || body == BlockPathTypes.DOOR_WOOD_CLOSED) {
                        return BlockPathTypes.BLOCKED;
                    }
                    if (body == BlockPathTypes.LAVA || body == BlockPathTypes.DAMAGE_FIRE) feet = body;
                }
            }
        }
        return feet;
    }

    private BlockPathTypes doors(BlockPathTypes type) {
        if (type == BlockPathTypes.DOOR_WOOD_CLOSED && m_77356_() && m_77357_()) return BlockPathTypes.WALKABLE_DOOR;
        if (type == BlockPathTypes.DOOR_OPEN && !m_77357_()) return BlockPathTypes.BLOCKED;
        return type;
    }

    @Override
    public BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z) {
        return m_77604_(level, new BlockPos(x, y, z).m_122032_());
    }

    // A free block over solid ground is walkable; otherwise the block's own type.
    public static BlockPathTypes m_77604_(BlockGetter level, BlockPos.MutableBlockPos pos) {
        BlockPathTypes type = raw(level, pos);
        if (type != BlockPathTypes.OPEN || pos.m_123342_() <= level.m_141937_()) return type;
        BlockPathTypes below = raw(level, pos.m_7495_());
        return switch (below) {
            case OPEN, WATER, LAVA -> BlockPathTypes.OPEN;
            case DAMAGE_FIRE -> BlockPathTypes.DAMAGE_FIRE;
            case POWDER_SNOW -> BlockPathTypes.DANGER_POWDER_SNOW;
            default -> BlockPathTypes.WALKABLE;
        };
    }

    private static BlockPathTypes raw(BlockGetter level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return BlockPathTypes.OPEN;
        FluidState fluid = state.m_60819_();
        if (fluid.m_205070_(FluidTags.f_13132_)) return BlockPathTypes.LAVA;
        if (fluid.m_205070_(FluidTags.f_13131_)) return BlockPathTypes.WATER;
        if (state.m_60713_(Blocks.f_152499_)) return BlockPathTypes.POWDER_SNOW;
        if (state.m_204336_(BlockTags.f_13076_) || state.m_60713_(Blocks.f_50450_) || CampfireBlock.m_51319_(state)) {
            return BlockPathTypes.DAMAGE_FIRE;
        }
        if (state.m_60734_() instanceof DoorBlock) {
            if (state.m_61143_(DoorBlock.f_52727_)) return BlockPathTypes.DOOR_OPEN;
            return state.m_204336_(BlockTags.f_13095_) ? BlockPathTypes.DOOR_WOOD_CLOSED : BlockPathTypes.DOOR_IRON_CLOSED;
        }
        if (state.m_60734_() instanceof TrapDoorBlock) return BlockPathTypes.TRAPDOOR;
        if (state.m_60734_() instanceof FenceGateBlock) {
            return state.m_61143_(FenceGateBlock.f_53341_) ? BlockPathTypes.OPEN : BlockPathTypes.FENCE;
        }
        if (state.m_60734_() instanceof LeavesBlock) return BlockPathTypes.LEAVES;
        return state.m_60812_(level, pos).m_83281_() ? BlockPathTypes.OPEN : BlockPathTypes.BLOCKED;
    }

    // Height an entity stands at in this block: the top of the collision shape below it.
    public static double m_77611_(BlockGetter level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        VoxelShape shape = level.m_8055_(below).m_60812_(level, below);
        return below.m_123342_() + (shape.m_83281_() ? 0.0 : shape.m_83297_(Direction.Axis.Y));
    }

    protected double m_142213_(BlockPos pos) {
        if (m_77361_() && f_77312_.m_6425_(pos).m_205070_(FluidTags.f_13131_)) return pos.m_123342_() + 0.5;
        return m_77611_(f_77312_, pos);
    }
}
