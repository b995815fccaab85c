// Stand-in for the command library's Suggestion: one completion text and where it starts in the input.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {
}
