/*
 * Stores a mob's custom skin as JSON inside its persistent data and parses it on demand. Reads go
 * first to a render-scope value, then to a per-mob cache that is reused while the stored string is
 * unchanged. Writes drop that cache and invalidate render state, so the next read parses again.
 * Mobs listed by NativeHywEntities always read the default skin and may not be given a custom one.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import com.garmera.hywrecruitmentmanager.compat.NativeHywEntities;
import com.garmera.hywrecruitmentmanager.editor.data.SkinSpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;

/**
 * Reads and stores custom skin settings in a mob's persistent data.
 */
public final class CustomSkinRuntime {
    private CustomSkinRuntime() {
    }

    private record Cached(String json, SkinSpec skin) {
    }

    /**
     * Weak keys let unloaded mobs drop out; each entry pairs the raw JSON with its parsed result
     * so a string is parsed only once until it changes.
     */
    private static final Map<Mob, Cached> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    public static boolean allowed(Mob mob) {
        return mob != null && !NativeHywEntities.contains(mob);
    }

    public static SkinSpec skin(Mob mob) {
        if (!allowed(mob)) return SkinSpec.DEFAULT;
        NativeTemplateSettings.RenderScope scope = NativeTemplateSettings.renderScope(mob);
        // A skin already resolved for the current render scope is reused without touching
        // persistent data.
        if (scope != null && scope.skin != null) return scope.skin;

        SkinSpec result = readSkin(mob);
        if (scope != null) scope.skin = result;
        return result;
    }

    private static SkinSpec readSkin(Mob mob) {
        CompoundTag settings = mob.getPersistentData()
                .m_128469_("hyw_recruitment_manager:native_settings");
        String json = settings.m_128461_("skin");
        // Empty or oversized strings give the default and are not cached.
        if (json.isEmpty() || json.length() > SkinSpec.MAX_JSON) return SkinSpec.DEFAULT;

        Cached cached = CACHE.get(mob);
        if (cached != null && cached.json.equals(json)) return cached.skin;

        SkinSpec parsed;
        try {
            parsed = TemplateCodec.GSON.fromJson(json, SkinSpec.class);
        } catch (RuntimeException invalid) {
            // Malformed JSON falls back to the default, and that fallback is cached so the same
            // bad string is not parsed again.
            parsed = SkinSpec.DEFAULT;
        }
        // Gson can return null, for example for the literal null, so null is mapped to the default
        // too.
        if (parsed == null) parsed = SkinSpec.DEFAULT;
        CACHE.put(mob, new Cached(json, parsed));
        return parsed;
    }

    public static void set(Mob mob, SkinSpec skin) {
        // Only custom skins are refused for excluded mobs; a non-custom skin just removes the
        // stored key.
        if (skin.custom() && !allowed(mob)) {
            throw new IllegalArgumentException("Custom skins are unavailable for HYW units");
        }
        CompoundTag settings = mob.getPersistentData()
                .m_128469_("hyw_recruitment_manager:native_settings")
                .m_6426_();
        if (skin.custom()) settings.m_128359_("skin", TemplateCodec.GSON.toJson(skin));
        else settings.m_128473_("skin");
        mob.getPersistentData().m_128365_("hyw_recruitment_manager:native_settings", settings);
        // Both caches are dropped after the write so no stale parsed skin survives the change.
        CACHE.remove(mob);
        NativeTemplateSettings.invalidateRender(mob);
    }
}
