// Stand-in for the game's KeyEvent: a key press (GLFW key code, scancode, modifier bits).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
