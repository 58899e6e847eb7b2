// Stand-in for the Hundred Years War mod's RecruitmentMaterialHelper (not the real class): the item ids recruitment costs may name.
package ydmsama.hundred_years_war.main.recruitment;

import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public final class RecruitmentMaterialHelper {
    public static final String ANY_LOG = "hundred_years_war:any_log";
    private static final Set<String> MATERIALS = Set.of(ANY_LOG, "minecraft:gold_ingot", "minecraft:iron_ingot",
            "minecraft:diamond", "minecraft:netherite_ingot");

    private RecruitmentMaterialHelper() {
    }

    /** Lower case with a namespace ("minecraft" when none is given). */
    public static String normalizeCostId(String id) {
        if (id == null) {
            return "";
        }
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty() || normalized.contains(":") ? normalized : "minecraft:" + normalized;
    }

    public static boolean isSupportedRecruitmentMaterial(String id) {
        return MATERIALS.contains(normalizeCostId(id));
    }

    /** The item a cost id names; any log shows as an oak log; unknown ids give air. */
    public static Item resolveItem(String id) {
        String normalized = ANY_LOG.equals(normalizeCostId(id)) ? "minecraft:oak_log" : normalizeCostId(id);
        ResourceLocation key = ResourceLocation.m_135820_(normalized);
        Item item = key == null ? null : ForgeRegistries.ITEMS.getValue(key);
        return item == null ? Items.f_41852_ : item;
    }
}
