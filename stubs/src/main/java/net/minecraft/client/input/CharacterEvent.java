// Stand-in for the game's CharacterEvent: one typed character (code point) with modifier bits.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
