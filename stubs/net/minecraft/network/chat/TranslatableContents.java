// Stand-in for Minecraft's TranslatableContents (not the real class): a translation key and its arguments, resolved through Language.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String m_237508_() {
        return key;
    }

    public Object[] m_237523_() {
        return args;
    }

    @Override
    public String text() {
        // The format is looked up and expanded on every call, and component arguments are
        // flattened to plain text, unlike Minecraft, which caches the parts per language and keeps
        // argument styles.
        Language language = Language.m_128107_();
        String format = fallback == null ? language.m_6834_(key) : language.m_118919_(key, fallback);
        StringBuilder out = new StringBuilder();
        Matcher matcher = FORMAT.matcher(format);
        int last = 0;
        int next = 0;
        while (matcher.find()) {
            out.append(format, last, matcher.start());
            last = matcher.end();
            String type = matcher.group(2);
            if (type.equals("%")) {
                out.append('%');
            } else if (type.equals("s")) {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                if (index < 0 || index >= args.length) return format;
                out.append(argumentText(args[index]));
            } else {
                return format;
            }
        }
        return out.append(format.substring(last)).toString();
    }

    private static String argumentText(Object arg) {
        if (arg instanceof Component component) return component.getString();
        return String.valueOf(arg);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TranslatableContents t && t.key.equals(key) && java.util.Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
