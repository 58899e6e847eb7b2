// Stand-in for Minecraft's KeyMapping (not the real class): a named key binding counting its clicks; pressed by the stand-in keyboard.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private final IKeyConflictContext conflictContext;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Type type, int keyCode,
            String category) {
        this.name = name;
        this.defaultKey = type.m_84895_(keyCode);
        this.key = defaultKey;
        this.category = category;
        this.conflictContext = conflictContext;
        ALL.put(name, this);
    }

    /** Clicks every mapping bound to key once, as a key press does. */
    public static void m_90835_(InputConstants.Key key) {
        for (KeyMapping mapping : boundTo(key)) {
            mapping.clickCount++;
        }
    }

    /** Holds or releases every mapping bound to key. */
    public static void m_90837_(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : boundTo(key)) {
            mapping.m_7249_(down);
        }
    }

    public static void m_90847_() {
        for (KeyMapping mapping : ALL.values()) {
            mapping.m_90866_();
        }
    }

    private static List<KeyMapping> boundTo(InputConstants.Key key) {
        List<KeyMapping> bound = new ArrayList<>();
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key == key) {
                bound.add(mapping);
            }
        }
        return bound;
    }

    public boolean m_90857_() {
        // Checks only the conflict context, unlike Forge, which also requires the key modifier to
        // be active.
        return isDown && conflictContext.isActive();
    }

    public void m_7249_(boolean down) {
        this.isDown = down;
    }

    private void m_90866_() {
        clickCount = 0;
        m_7249_(false);
    }

    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public String m_90860_() {
        return name;
    }


    public InputConstants.Key getKey() {
        return key;
    }

    public boolean m_90862_() {
        return key == InputConstants.f_84822_;
    }

    public Component m_90863_() {
        return key.m_84875_();
    }

    /**
     * Orders categories and names by their raw strings, unlike Minecraft, which ranks categories
     * by a fixed order of the built-in ones and names by their translated text.
     */
    @Override
    public int compareTo(KeyMapping other) {
        int byCategory = category.compareTo(other.category);
        return byCategory != 0 ? byCategory : name.compareTo(other.name);
    }
}
