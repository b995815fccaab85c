// Stand-in for the command library's Suggestions: an ordered list of completions without duplicates.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = List.copyOf(list);
    }

    public List<Suggestion> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** Joins several suggestion lists, keeping the first occurrence of each text. */
    public static Suggestions merge(Collection<Suggestions> all) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        List<Suggestion> out = new ArrayList<>();
        for (Suggestions s : all) {
            for (Suggestion suggestion : s.list) {
                if (seen.add(suggestion.text())) out.add(suggestion);
            }
        }
        return new Suggestions(out);
    }

    @Override
    public String toString() {
        return "Suggestions" + list.stream().map(Suggestion::text).toList();
    }
}
