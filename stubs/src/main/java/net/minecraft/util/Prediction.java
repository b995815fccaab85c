// Stand-in for the game's Prediction: whether an action is also predicted on the client.
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY
}
