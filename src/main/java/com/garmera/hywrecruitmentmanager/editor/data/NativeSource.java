/*
 * Validated pointer to a native unit: its category goes through UnitCategory.fromId, and the
 * constructor rejects levels outside 0–65535.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;

public record NativeSource(String category, String unitTypeId, int level) {
    public NativeSource {
        UnitCategory.fromId(category);
        unitTypeId = UnitTemplate.text(unitTypeId, 160);
        if (level < 0 || level > 65_535) throw new IllegalArgumentException("Invalid native level");
    }
}
