// Stand-in for Minecraft's NodeEvaluator (not the real class): turns blocks into path nodes for one mob and search.
package net.minecraft.world.level.pathfinder;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;

public abstract class NodeEvaluator {
    protected PathNavigationRegion f_77312_;
    protected Mob f_77313_;
    private final Map<BlockPos, Node> nodes = new HashMap<>();
    private boolean canPassDoors;
    private boolean canOpenDoors;
    private boolean canFloat;

    /**
     * Only the region and mob are kept and the node cache cleared; Minecraft's prepare also stores
     * the mob's block width, height and depth for its subclasses.
     */
    public void m_6028_(PathNavigationRegion region, Mob mob) {
        this.f_77312_ = region;
        this.f_77313_ = mob;
        nodes.clear();
    }

    public void m_6802_() {
        this.f_77312_ = null;
        this.f_77313_ = null;
    }

    protected Node m_5676_(int x, int y, int z) {
        return nodes.computeIfAbsent(new BlockPos(x, y, z), pos -> new Node(x, y, z));
    }

    public abstract Node m_7171_();

    public abstract Target m_7568_(double x, double y, double z);

    public abstract int m_6065_(Node[] neighbors, Node node);

    public abstract BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob);

    public abstract BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z);

    public void m_77351_(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    public void m_77355_(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public void m_77358_(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean m_77357_() {
        return canPassDoors;
    }

    public boolean m_77356_() {
        return canOpenDoors;
    }

    public boolean m_77361_() {
        return canFloat;
    }
}
