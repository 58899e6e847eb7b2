/*
 * Exercises TemplateCodec's two round trips against one fixed guard template: JSON text through
 * json/parse, and a CompoundTag through encode/decode. It also checks that numbers given as JSON
 * strings are read, that a SIEGE category picks up the default transport, and that the underlying
 * exception type reaches the caller rather than a wrapper.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class TemplateCodecTest {
    private static final UnitTemplate TEMPLATE = new UnitTemplate("hyw_recruitment_manager:guard", "Guard",
            UnitCategory.MELEE_INFANTRY, "mercenary", EntitySpec.defaults("minecraft:zombie"), null, SeatSpec.AUTO,
            List.of(new CostOption("Coins", List.of(new CostOption.ItemCost("minecraft:emerald", 3)))), 5, 10,
            UnitRank.NORMAL, null);

    /**
     * Produces JSON text with xpCost replaced by the given string and the nested unit scale set to
     * the string "2". One parse therefore covers both a top-level and a nested numeric field.
     */
    private static String withXpCost(String value) {
        JsonObject json = TemplateCodec.GSON.toJsonTree(TEMPLATE).getAsJsonObject();
        json.addProperty("xpCost", value);
        json.getAsJsonObject("unit").addProperty("scale", "2");
        return json.toString();
    }

    @Test
    void roundTripsAndAcceptsNumbersGivenAsStrings() {
        assertEquals(TEMPLATE, TemplateCodec.parse(TemplateCodec.json(TEMPLATE)));
        assertEquals(TEMPLATE, TemplateCodec.decode(TemplateCodec.encode(TEMPLATE)));
        UnitTemplate parsed = TemplateCodec.parse(withXpCost("12"));
        // The strings "12" and "2" come back as the numbers 12 and 2.0.
        assertEquals(12, parsed.xpCost());
        assertEquals(2.0, parsed.unit().scale());
    }

    @Test
    void siegeUnitReadFromJsonGetsTheSiegeTransport() {
        JsonObject json = TemplateCodec.GSON.toJsonTree(TEMPLATE).getAsJsonObject();
        // Only the category is swapped to SIEGE, so the transport seen after parsing is filled in
        // by the codec from that category.
        json.add("category", TemplateCodec.GSON.toJsonTree(UnitCategory.SIEGE));
        assertEquals(TransportSpec.DEFAULT, TemplateCodec.parse(json.toString()).unit().behavior().transport());
    }

    @Test
    void surfacesTheUnderlyingError() {
        // A non-numeric string fails as NumberFormatException and a negative cost as
        // IllegalArgumentException, so bad syntax and an out-of-range value stay distinguishable.
        assertThrows(NumberFormatException.class, () -> TemplateCodec.parse(withXpCost("many")));
        assertThrows(IllegalArgumentException.class, () -> TemplateCodec.parse(withXpCost("-1")));
        // An empty tag has none of the template's fields and is refused instead of decoded.
        assertThrows(IllegalArgumentException.class, () -> TemplateCodec.decode(new CompoundTag()));
    }
}
