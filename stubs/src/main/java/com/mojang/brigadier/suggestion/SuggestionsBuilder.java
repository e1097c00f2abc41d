// Stand-in for Brigadier's SuggestionsBuilder: collects completions for the text typed after a start position
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String remaining;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.remaining = input.substring(start);
    }

    public String getRemaining() {
        return remaining;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        // The list keeps the order and any duplicates as suggested, while Brigadier's build sorts
        // the suggestions and merges duplicates.
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(result)));
    }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(remaining)) {
            result.add(new Suggestion(text));
        }
        return this;
    }
}
