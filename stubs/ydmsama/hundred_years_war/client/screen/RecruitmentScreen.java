// Stand-in for the Hundred Years War mod's RecruitmentScreen (not the real class): the unit levels of one category with a cart of quantities, sent as a recruitment order.
package ydmsama.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import ydmsama.hundred_years_war.main.network.ServerPacketHandler;
import ydmsama.hundred_years_war.main.network.packets.RecruitmentOrderPacket;
import ydmsama.hundred_years_war.main.recruitment.RecruitmentCategory;
import ydmsama.hundred_years_war.main.recruitment.data.RecruitmentConfig;

public class RecruitmentScreen extends Screen {
    private static final int MAX_UNITS = 256;

    /** A cart line's identity: one level of one unit of a category. */
    private record EntryKey(String categoryId, String unitTypeId, int level) {
    }

    private record Entry(EntryKey key, RecruitmentConfig.UnitTypeConfig unit, RecruitmentConfig.ArmyLevelConfig levelConfig) {
    }

    private final RecruitmentCategory category;
    private final List<Entry> entries = new ArrayList<>();
    private final Map<Object, Integer> cart = new LinkedHashMap<>();
    private EntryKey selectedEntryKey;
    private LivingEntity previewEntity;

    public RecruitmentScreen(RecruitmentCategory category, List<RecruitmentConfig.UnitTypeConfig> units) {
        super(Component.m_237115_(category.getTranslationKey()));
        this.category = category;
        for (RecruitmentConfig.UnitTypeConfig unit : units) {
            if (unit.getLevels() == null) {
                continue;
            }
            for (RecruitmentConfig.ArmyLevelConfig level : unit.getLevels()) {
                entries.add(new Entry(new EntryKey(category.getId(), unit.getId(), level.getLevel()), unit, level));
            }
        }
    }

    public RecruitmentCategory getCategory() {
        return category;
    }

    private List<Entry> getVisibleEntries() {
        return List.copyOf(entries);
    }

    private Entry findEntry(Object key) {
        return entries.stream().filter(entry -> entry.key().equals(key)).findFirst().orElse(null);
    }

    /** Selects the line by unit id and level; false when there is no such line. */
    public boolean select(String unitTypeId, int level) {
        Entry entry = findEntry(new EntryKey(category.getId(), unitTypeId, level));
        if (entry != null) {
            selectEntry(entry);
        }
        return entry != null;
    }

    private void selectEntry(Entry entry) {
        selectedEntryKey = entry.key();
        refreshPreviewEntity();
    }

    private boolean canIncreaseQuantity(Entry entry) {
        return cart.values().stream().mapToInt(Integer::intValue).sum() < MAX_UNITS;
    }

    /** Adds one of the selected line to the cart. */
    public boolean increaseSelected() {
        Entry entry = selectedEntryKey == null ? null : findEntry(selectedEntryKey);
        if (entry == null || !canIncreaseQuantity(entry)) {
            return false;
        }
        cart.merge(entry.key(), 1, Integer::sum);
        return true;
    }

    public Map<Object, Integer> getCart() {
        return cart;
    }

    public LivingEntity getPreviewEntity() {
        return previewEntity;
    }

    /** The first unit the selected level spawns, made in the client level for the preview. */
    private void refreshPreviewEntity() {
        previewEntity = null;
        Entry entry = selectedEntryKey == null ? null : findEntry(selectedEntryKey);
        Minecraft mc = Minecraft.m_91087_();
        if (entry == null || mc.f_91073_ == null || entry.levelConfig().getUnits() == null
                || entry.levelConfig().getUnits().isEmpty()) {
            return;
        }
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                new ResourceLocation(entry.levelConfig().getUnits().get(0).getEntityType()));
        Entity created = type == null ? null : type.m_20615_(mc.f_91073_);
        previewEntity = created instanceof LivingEntity living ? living : null;
    }

    /** Sends the cart as an order and empties it. */
    public void submit() {
        List<RecruitmentOrderPacket.RecruitmentEntry> lines = new ArrayList<>();
        cart.forEach((key, quantity) -> {
            EntryKey line = (EntryKey) key;
            lines.add(new RecruitmentOrderPacket.RecruitmentEntry(line.categoryId(), line.unitTypeId(), line.level(),
                    quantity));
        });
        if (!lines.isEmpty()) {
            ServerPacketHandler.sendToServer(new RecruitmentOrderPacket(lines));
        }
        cart.clear();
    }
}
