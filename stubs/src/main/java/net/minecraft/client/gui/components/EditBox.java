// Stand-in for the game's EditBox: a one-line text field with cursor, max length, responder and editable flag.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int displayPos;
    private boolean editable = true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        String filtered = text == null ? "" : text;
        // The game first tests the text against the box's filter and ignores rejected text, but
        // this stub has no filter.
        value = filtered.length() > maxLength ? filtered.substring(0, maxLength) : filtered;
        cursorPos = value.length();
        onValueChange();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursorPos = Math.min(cursorPos, value.length());
            onValueChange();
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setCursorPosition(int position) {
        cursorPos = Math.max(0, Math.min(value.length(), position));
    }

    /** Inserts text at the cursor, dropping control characters and section signs, up to the max length. */
    public void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        text.codePoints().filter(EditBox::isAllowedChar).forEach(clean::appendCodePoint);
        int room = maxLength - value.length();
        if (room <= 0 || clean.isEmpty()) {
            return;
        }
        // No text selection exists here, so inserted text never replaces a highlighted range as it
        // does in the game.
        String insert = clean.length() > room ? clean.substring(0, room) : clean.toString();
        value = value.substring(0, cursorPos) + insert + value.substring(cursorPos);
        cursorPos += insert.length();
        onValueChange();
    }

    public void deleteChars(int count) {
        if (value.isEmpty() || count == 0) {
            return;
        }
        int from = count < 0 ? Math.max(0, cursorPos + count) : cursorPos;
        int to = count < 0 ? cursorPos : Math.min(value.length(), cursorPos + count);
        if (from >= to) {
            return;
        }
        value = value.substring(0, from) + value.substring(to);
        cursorPos = from;
        onValueChange();
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    private boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    static boolean isAllowedChar(int codepoint) {
        return codepoint != '\u00a7' && codepoint >= ' ' && codepoint != 127;
    }

    @Override
    public boolean acceptsTextFocus() {
        return visible && active;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) {
            return false;
        }
        if (isAllowedChar(event.codepoint())) {
            insertText(Character.toString(event.codepoint()));
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!visible || !isFocused()) {
            return false;
        }
        // Only single-character moves, Home and End are handled here; the game also supports Shift
        // selection, Ctrl word moves and the Ctrl+A/C/V/X clipboard shortcuts.
        switch (event.key()) {
            case 259 -> {
                if (editable) {
                    deleteChars(-1);
                }
                return true;
            }
            case 261 -> {
                if (editable) {
                    deleteChars(1);
                }
                return true;
            }
            case 263 -> {
                setCursorPosition(cursorPos - 1);
                return true;
            }
            case 262 -> {
                setCursorPosition(cursorPos + 1);
                return true;
            }
            case 268 -> {
                setCursorPosition(0);
                return true;
            }
            case 269 -> {
                setCursorPosition(value.length());
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Columns come from a fixed Font.CHAR_WIDTH per character, whereas the game measures real
        // glyph widths through the font.
        int column = (int) Math.floor((event.x() - x - 4) / Font.CHAR_WIDTH + 0.5) + displayPos;
        setCursorPosition(column);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        int visibleChars = Math.max(1, (width - 8) / Font.CHAR_WIDTH);
        if (cursorPos < displayPos) {
            displayPos = cursorPos;
        } else if (cursorPos > displayPos + visibleChars) {
            displayPos = cursorPos - visibleChars;
        }
        displayPos = Math.max(0, Math.min(displayPos, value.length()));
        String shown = value.substring(displayPos, Math.min(value.length(), displayPos + visibleChars));
        int textY = y + (height - 8) / 2;
        graphics.text(font, shown, x + 4, textY, editable ? 0xFFE0E0E0 : 0xFF707070, true);
        if (isFocused() && editable) {
            int cursorX = x + 4 + (cursorPos - displayPos) * Font.CHAR_WIDTH;
            graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}
