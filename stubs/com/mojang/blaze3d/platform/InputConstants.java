// Stand-in for Blaze3D's InputConstants (not the real class): GLFW key codes as named keys; no device is read.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final int KEY_K = 75;
    public static final int KEY_L = 76;
    private static final Map<Integer, String> KEY_NAMES = new HashMap<>();

    static {
        String[][] named = {{"32", "space"}, {"39", "apostrophe"}, {"44", "comma"}, {"45", "minus"}, {"46", "period"},
            {"47", "slash"}, {"59", "semicolon"}, {"61", "equal"}, {"91", "left.bracket"}, {"92", "backslash"},
            {"93", "right.bracket"}, {"96", "grave.accent"}, {"256", "escape"}, {"257", "enter"}, {"258", "tab"},
            {"259", "backspace"}, {"260", "insert"}, {"261", "delete"}, {"262", "right"}, {"263", "left"},
            {"264", "down"}, {"265", "up"}, {"266", "page.up"}, {"267", "page.down"}, {"268", "home"},
            {"269", "end"}, {"280", "caps.lock"}, {"281", "scroll.lock"}, {"282", "num.lock"},
            {"283", "print.screen"}, {"284", "pause"}, {"330", "keypad.decimal"}, {"331", "keypad.divide"},
            {"332", "keypad.multiply"}, {"333", "keypad.subtract"}, {"334", "keypad.add"}, {"335", "keypad.enter"},
            {"336", "keypad.equal"}, {"340", "left.shift"}, {"341", "left.control"}, {"342", "left.alt"},
            {"343", "left.win"}, {"344", "right.shift"}, {"345", "right.control"}, {"346", "right.alt"},
            {"347", "right.win"}, {"348", "menu"}};
        for (String[] entry : named) {
            KEY_NAMES.put(Integer.parseInt(entry[0]), entry[1]);
        }
        for (int c = '0'; c <= '9'; c++) {
            KEY_NAMES.put(c, Character.toString(c));
        }
        for (int c = 'A'; c <= 'Z'; c++) {
            KEY_NAMES.put(c, Character.toString(Character.toLowerCase(c)));
        }
        for (int f = 1; f <= 25; f++) {
            KEY_NAMES.put(289 + f, "f" + f);
        }
        for (int n = 0; n <= 9; n++) {
            KEY_NAMES.put(320 + n, "keypad." + n);
        }
    }

    public static final Key f_84822_ = Type.KEYSYM.m_84895_(-1);

    private InputConstants() {
    }

    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.m_84895_(scanCode) : Type.KEYSYM.m_84895_(keyCode);
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> byValue = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key m_84895_(int value) {
            Key key = byValue.get(value);
            if (key == null) {
                key = new Key(keyName(value), this, value);
                byValue.put(value, key);
            }
            return key;
        }

        private String keyName(int value) {
            if (this == MOUSE) {
                return prefix + "." + switch (value) {
                    case 0 -> "left";
                    case 1 -> "right";
                    case 2 -> "middle";
                    default -> Integer.toString(value + 1);
                };
            }
            if (this == KEYSYM) {
                // For a key code with no entry this stub names it "key.keyboard.unknown", whereas
                // the game names it after the number, for example "key.keyboard.500".
                return prefix + "." + KEY_NAMES.getOrDefault(value, "unknown");
            }
            return prefix + "." + value;
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() {
            return type;
        }

        public int m_84873_() {
            return value;
        }

        public String m_84874_() {
            return name;
        }

        /** A readable key name, e.g. "K", "F7", "Left Shift", "Button 4". */
        public Component m_84875_() {
            if (type == Type.MOUSE) {
                return Component.m_237113_(switch (value) {
                    case 0 -> "Left Button";
                    case 1 -> "Right Button";
                    case 2 -> "Middle Button";
                    default -> "Button " + (value + 1);
                });
            }
            String plain = name.substring(name.lastIndexOf(type.prefix) + type.prefix.length() + 1);
            StringBuilder shown = new StringBuilder();
            for (String word : plain.split("\\.")) {
                if (!shown.isEmpty()) {
                    shown.append(' ');
                }
                shown.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
            }
            return Component.m_237113_(shown.toString());
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
