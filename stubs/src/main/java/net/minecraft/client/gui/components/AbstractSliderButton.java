// Stand-in for the game's AbstractSliderButton: a value 0..1 set by clicking or dragging along the widget.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    private static final int HANDLE_WIDTH = 8;
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** Clamps to 0..1; applies and relabels when the value changes. */
    public void setValue(double newValue) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, newValue));
        if (old != value) {
            applyValue();
        }
        updateMessage();
    }

    /** Sets the value from a GUI x coordinate, as a click or drag at that x would. */
    public void setValueFromMouse(double mouseX) {
        setValue((mouseX - (x + HANDLE_WIDTH / 2.0)) / (width - HANDLE_WIDTH));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        setValueFromMouse(event.x());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !visible || !isFocused()) {
            return false;
        }
        // The game moves the value with the arrow keys only after Enter or Space has toggled the
        // slider into adjust mode, but this stub lets the arrows move it whenever it is focused.
        if (event.key() == 263 || event.key() == 262) {
            double step = 1.0 / Math.max(1, width - HANDLE_WIDTH);
            setValue(value + (event.key() == 263 ? -step : step));
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, active ? 0xFF3A3A3A : 0xFF262626);
        int handleX = x + (int) (value * (width - HANDLE_WIDTH));
        int handle = !active ? 0xFF4A4A4A : isHovered ? 0xFFC8C8E8 : 0xFF9A9A9A;
        graphics.fill(handleX, y, handleX + HANDLE_WIDTH, y + height, 0xFF000000);
        graphics.fill(handleX + 1, y + 1, handleX + HANDLE_WIDTH - 1, y + height - 1, handle);
        extractCenteredMessage(graphics, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
