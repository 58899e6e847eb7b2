/*
 * Checks BehaviorExtensions' swimming speed multiplier and its bow pose modes. The `with` helper
 * builds each variant by serialising the default to JSON, overwriting one property with a string,
 * and reading it back through the codec's Gson. Because of that, a bad value surfaces while the
 * object is being read.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class BehaviorExtensionsTest {
    /**
     * Every value is written as a JSON string, so this helper also relies on the codec accepting
     * numbers and booleans given as strings. A value the type refuses throws from this call
     * itself.
     */
    private static BehaviorExtensions with(String key, Object value) {
        JsonObject json = TemplateCodec.GSON.toJsonTree(BehaviorExtensions.DEFAULT).getAsJsonObject();
        json.addProperty(key, String.valueOf(value));
        return TemplateCodec.GSON.fromJson(json, BehaviorExtensions.class);
    }

    @Test
    void swimmingMultiplierAppliesOnlyWhenEnabled() {
        assertEquals(0.2, BehaviorExtensions.DEFAULT.effectiveSwimmingSpeedMultiplier());
        // With the flag off, the effective multiplier is 1.0 whatever multiplier is stored; here
        // the stored one is the default's.
        assertEquals(1.0, with("swimmingSpeedMultiplierEnabled", false).effectiveSwimmingSpeedMultiplier());
        // A multiplier of 9 is refused while the object is read, so the failure comes from `with`
        // before any getter runs.
        assertThrows(IllegalArgumentException.class, () -> with("swimmingSpeedMultiplier", 9));
    }

    @Test
    void bowPoseModes() {
        assertFalse(BehaviorExtensions.BowPoseMode.OFF.active(true));
        assertTrue(BehaviorExtensions.BowPoseMode.ALWAYS.active(false));
        assertTrue(BehaviorExtensions.BowPoseMode.WHEN_TARGETING.active(true));
        assertFalse(BehaviorExtensions.BowPoseMode.WHEN_TARGETING.active(false));
    }
}
