// Stand-in for the game's InteractionResult: the outcome of using an item or block.
package net.minecraft.world;

public interface InteractionResult {
    Success SUCCESS = new Success("success");
    Pass PASS = new Pass();

    default boolean consumesAction() {
        return false;
    }

    record Success(String kind) implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    record Pass() implements InteractionResult {
    }
}
