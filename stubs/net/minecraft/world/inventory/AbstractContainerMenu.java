// Stand-in for Minecraft's AbstractContainerMenu (not the real class): an open menu with its id; changes need no syncing here.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int f_38840_;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    public abstract ItemStack m_7648_(Player player, int slot);

    public abstract boolean m_6875_(Player player);

    // Sends changed slots to the client; a stand-in menu has no client to tell.
    public void m_38946_() {
    }
}
