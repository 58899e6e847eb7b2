// Stand-in for Minecraft's Commands (not the real class): the server's command dispatcher and the builders for its nodes.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    /**
     * Runs a command line (a leading '/' is dropped). Syntax errors and unexpected exceptions are reported to the
     * source as failures; the command's result, or 0, is returned.
     */
    public int m_230957_(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            // Unlike Forge's Commands, no CommandEvent is posted first, and failures are plain
            // literal text, not translated.
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                String shown = (cursor > CommandSyntaxException.CONTEXT_AMOUNT ? "..." : "") + e.getInput().substring(Math.max(0, cursor - CommandSyntaxException.CONTEXT_AMOUNT), cursor);
                source.m_81352_(Component.m_237113_(shown + e.getInput().substring(cursor)).m_130946_("<--[HERE]"));
            }
            return 0;
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }
}
