/*
 * Describes one named way to pay: up to 32 item costs, no item listed twice, each checked when
 * built.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import java.util.List;

public record CostOption(String name, List<ItemCost> items) {
    public CostOption {
        name = UnitTemplate.text(name, 64);
        items = List.copyOf(items);
        // Item IDs are compared after EntitySpec.resource; List.copyOf throws on a null list.
        if (items.size() > 32 || items.stream().map(ItemCost::itemId).distinct().count() != items.size()) {
            throw new IllegalArgumentException("Invalid cost option");
        }
    }

    public record ItemCost(String itemId, int count) {
        public ItemCost {
            itemId = EntitySpec.resource(itemId);
            if (count < 1 || count > 65536) {
                throw new IllegalArgumentException("Invalid item count");
            }
        }
    }
}
