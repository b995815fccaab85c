// Stand-in for the command library's Suggestions: an ordered list of completions without duplicates.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = List.copyOf(list);
    }

    @Override
    public String toString() {
        return "Suggestions" + list.stream().map(Suggestion::text).toList();
    }
}
