// Stand-in for Minecraft's Inventory (not the real class): main, armor and offhand stacks of a player.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final List<ItemStack> f_35974_ = emptyStacks(36);
    public final List<ItemStack> f_35975_ = emptyStacks(4);
    public final List<ItemStack> f_35976_ = emptyStacks(1);
    private final List<List<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    private static List<ItemStack> emptyStacks(int size) {
        ItemStack[] stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.f_41583_);
        return Arrays.asList(stacks);
    }

    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    public int m_36050_() {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) return i;
        }
        return -1;
    }

    /**
     * Unlike Minecraft's Inventory, this add does not prefer the selected or offhand slot, treat
     * damaged items apart or use creative mode, and returns false whenever anything is left over
     * even after a partial transfer, where Minecraft returns true if some items moved.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack held = f_35974_.get(i);
            if (held.m_41619_() || !ItemStack.m_150942_(held, stack)) continue;
            int moved = Math.min(stack.m_41613_(), held.m_41741_() - held.m_41613_());
            if (moved <= 0) continue;
            held.m_41764_(held.m_41613_() + moved);
            stack.m_41774_(moved);
        }
        while (!stack.m_41619_()) {
            int free = m_36050_();
            if (free < 0) return false;
            f_35974_.set(free, stack.m_41777_());
            stack.m_41764_(0);
        }
        return true;
    }

    @Override
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        for (List<ItemStack> list : compartments) {
            if (slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        for (List<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    @Override
    public void m_6596_() {
    }

}
