// Stand-in for Brigadier's Suggestions (not the real class): the completions offered for one position.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    private final StringRange range;
    private final List<Suggestion> list;

    public Suggestions(StringRange range, List<Suggestion> list) {
        this.range = range;
        // Copies the list into an unmodifiable one that refuses null elements, unlike Brigadier,
        // which keeps the list it is given.
        this.list = List.copyOf(list);
    }

    public StringRange getRange() {
        return range;
    }

    public List<Suggestion> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    public static Suggestions merge(String command, Collection<Suggestions> input) {
        List<Suggestion> all = new ArrayList<>();
        for (Suggestions suggestions : input) all.addAll(suggestions.list);
        return create(command, all);
    }

    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) return EMPTY;
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (Suggestion suggestion : suggestions) {
            start = Math.min(start, suggestion.getRange().getStart());
            end = Math.max(end, suggestion.getRange().getEnd());
        }
        StringRange range = StringRange.between(start, end);
        LinkedHashSet<Suggestion> widened = new LinkedHashSet<>();
        for (Suggestion suggestion : suggestions) {
            String text = command.substring(range.getStart(), suggestion.getRange().getStart()) + suggestion.getText()
                    + command.substring(suggestion.getRange().getEnd(), range.getEnd());
            widened.add(new Suggestion(range, text));
        }
        List<Suggestion> sorted = new ArrayList<>(widened);
        // Sorts case-sensitively by text, unlike Brigadier, which ignores case, so "Zebra" comes
        // before "apple" here.
        sorted.sort(null);
        return new Suggestions(range, sorted);
    }

    @Override
    public String toString() {
        return "Suggestions" + list;
    }
}
