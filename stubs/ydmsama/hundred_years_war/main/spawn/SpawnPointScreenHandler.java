// Stand-in for the Hundred Years War mod's SpawnPointScreenHandler (not the real class): the menu behind the spawn point screen.
package ydmsama.hundred_years_war.main.spawn;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class SpawnPointScreenHandler extends AbstractContainerMenu {
    private final SpawnPointBlockEntity blockEntity;
    private final BlockPos blockPos;

    public SpawnPointScreenHandler(MenuType<?> type, int containerId, SpawnPointBlockEntity blockEntity, BlockPos blockPos) {
        super(type, containerId);
        this.blockEntity = blockEntity;
        this.blockPos = blockPos;
    }

    /** The spawn point itself; null on a client that has not loaded it. */
    public SpawnPointBlockEntity getBlockEntity() {
        return blockEntity;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    @Override
    public ItemStack m_7648_(Player player, int slot) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return player.m_20238_(Vec3.m_82512_(blockPos)) <= 64.0D;
    }
}
