// Stand-in for the game's Style: colour and emphasis of a component (unset values inherit).
package net.minecraft.network.chat;

import java.util.Objects;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null);

    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;

    private Style(Integer color, Boolean bold, Boolean italic, Boolean underlined) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
    }

    /** The RGB colour, or null when unset. */
    public Integer getColor() {
        // Gives a bare Integer here, whereas the game returns a TextColor.
        return color;
    }

    public boolean isEmpty() {
        return this.equals(EMPTY);
    }

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, bold, italic, underlined);
    }

    public Style withBold(Boolean value) {
        return new Style(color, value, italic, underlined);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, bold, value, underlined);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, bold, italic, value);
    }

    Boolean boldOrNull() {
        return bold;
    }

    Boolean italicOrNull() {
        return italic;
    }

    Boolean underlinedOrNull() {
        return underlined;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined);
    }

    @Override
    public String toString() {
        return "Style{color=" + (color == null ? "null" : String.format("#%06X", color)) + ", bold=" + bold
                + ", italic=" + italic + ", underlined=" + underlined + "}";
    }
}
