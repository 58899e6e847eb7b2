/*
 * Turns the PNG bytes of custom skins into registered dynamic textures. They are cached by PNG
 * string in an access-ordered map capped at 128 entries, and the least recently used texture is
 * released once the cap is passed. The mob-level lookup asks CustomSkinRuntime whether the mob may
 * use a custom skin and which one it has; null means the default texture. Each cache entry also
 * records, once at load time, whether the image paints the outer body layer.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.SkinSpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.CustomSkinRuntime;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

/** Client-only texture cache for custom skin PNGs. */
public final class CustomSkinTextures {
    private CustomSkinTextures() {}

    private record Texture(ResourceLocation location, boolean bodyOverlay) {}
    /**
     * The true flag orders entries by access, so get moves an entry to the end and the iterator's
     * first entry is the least recently used.
     */
    private static final Map<String, Texture> TEXTURES = new LinkedHashMap<>(16, .75f, true);
    /** Render counts per mob, tracked only when the hyrm.skin135 debug property is set. */
    private static final Map<Mob, Integer> FRAMES = Boolean.getBoolean("hyrm.skin135")
            ? new WeakHashMap<>() : null;

    public static void rendered(Mob mob) {
        // Does nothing unless the debug map exists. Weak keys let counted mobs still be collected.
        if (FRAMES != null) FRAMES.merge(mob, 1, Integer::sum);
    }

    public static int frames(Mob mob) { return FRAMES == null ? 0 : FRAMES.getOrDefault(mob, 0); }

    public static boolean supported(Mob mob) {
        // Requires both the runtime permission and a living-entity renderer for this mob.
        return CustomSkinRuntime.allowed(mob) && Minecraft.m_91087_().m_91290_()
                .m_114382_(mob) instanceof LivingEntityRenderer<?, ?>;
    }

    public static ResourceLocation texture(Mob mob) {
        if (!CustomSkinRuntime.allowed(mob)) return null;
        SkinSpec skin = CustomSkinRuntime.skin(mob);
        if (!skin.custom()) return null;
        return texture(skin);
    }

    /** Loads and caches the texture of a custom skin; null if the PNG cannot be decoded. */
    public static ResourceLocation texture(SkinSpec skin) {
        if (!skin.custom()) return null;
        // Keyed by the PNG string, so specs with identical PNG data share one texture.
        String key = skin.png();
        Texture cached = TEXTURES.get(key);
        if (cached != null) return cached.location();
        try {
            // Any decoding failure is caught below and yields null. Nothing is cached then, so the
            // same bytes are decoded again on the next call.
            NativeImage image = NativeImage.m_85058_(new ByteArrayInputStream(skin.bytes()));
            boolean outer = bodyOverlay(image);
            DynamicTexture texture = new DynamicTexture(image);
            ResourceLocation location = Minecraft.m_91087_().m_91097_()
                    .m_118490_("hyrm_custom_skin", texture);
            TEXTURES.put(key, new Texture(location, outer));
            // Right after the insert the map can hold 129 entries. The oldest one is released from
            // the texture manager before it is removed, so its registered texture goes with it.
            if (TEXTURES.size() > 128) {
                Iterator<Map.Entry<String, Texture>> first = TEXTURES.entrySet().iterator();
                var old = first.next(); Minecraft.m_91087_().m_91097_().m_118513_(old.getValue().location());
                first.remove();
            }
            return location;
        } catch (IOException | RuntimeException invalid) {
            return null;
        }
    }

    public static boolean bodyOverlay(SkinSpec skin) {
        // Loading first makes sure the entry exists. Default skins and undecodable PNGs give
        // false.
        if (texture(skin) == null) return false;
        Texture cached = TEXTURES.get(skin.png());
        return cached != null && cached.bodyOverlay();
    }

    /** Whether any outer-layer region of a square skin of at least 64 pixels has a non-transparent pixel. */
    private static boolean bodyOverlay(NativeImage image) {
        int width = image.m_84982_();
        if (width != image.m_85084_() || width < 64) return false;
        // Bounds are given on a 64-pixel grid and scaled to the real width, with each end rounded
        // up. At width 128 the first region spans x 32..80 and y 64..96. Alpha is the top 8 bits
        // of each pixel.
        int[][] overlay = {{16, 32, 40, 48}, {40, 32, 56, 48}, {0, 32, 16, 48},
                {48, 48, 64, 64}, {0, 48, 16, 64}};
        for (var region : overlay) for (int y = region[1] * width / 64; y < (region[3] * width + 63) / 64; y++)
            for (int x = region[0] * width / 64; x < (region[2] * width + 63) / 64; x++)
                if ((image.m_84985_(x, y) >>> 24) != 0) return true;
        return false;
    }
}
