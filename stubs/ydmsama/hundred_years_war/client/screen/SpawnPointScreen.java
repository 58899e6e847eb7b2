// Stand-in for the Hundred Years War mod's SpawnPointScreen (not the real class): the spawn point's entry list over its menu.
package ydmsama.hundred_years_war.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.registries.ForgeRegistries;

import ydmsama.hundred_years_war.main.spawn.SpawnPointScreenHandler;

public class SpawnPointScreen extends AbstractContainerScreen<SpawnPointScreenHandler> {
    public SpawnPointScreen(SpawnPointScreenHandler menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /** The entity type's display name, or the id itself when no such type exists. */
    protected String getEntityName(ResourceLocation id) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        return type == null ? id.toString() : type.m_20676_().getString();
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }
}
