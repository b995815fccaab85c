// Stand-in for the game's RecipeManager: loads crafting recipes from data/<ns>/recipe/*.json on the classpath and crafts from a player's inventory.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.conditions.ICondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);
    public static final String CONDITIONS_KEY = "neoforge:conditions";

    /** One ingredient slot: any of these items matches. */
    public record Ingredient(List<Item> items) {
        public boolean test(ItemStack stack) {
            return !stack.isEmpty() && items.contains(stack.getItem());
        }

        @Override
        public String toString() {
            return String.join("|", items.stream().map(Item::toString).toList());
        }
    }

    /** A crafting recipe reduced to what crafting here needs: one ingredient per filled grid cell, and the result. */
    public record Recipe(Identifier id, String type, List<Ingredient> ingredients, Item result, int count) {
        public ItemStack resultStack() {
            return new ItemStack(result, count);
        }
    }

    private final Map<String, Recipe> recipes;

    private RecipeManager(Map<String, Recipe> recipes) {
        this.recipes = recipes;
    }

    /** Reads every data/<ns>/recipe/**.json on the classpath, keeping those whose conditions pass. */
    public static RecipeManager load(MinecraftServer server) {
        Map<String, Recipe> loaded = new TreeMap<>();
        for (Path dataRoot : findDataRoots()) {
            try (Stream<Path> namespaces = Files.list(dataRoot)) {
                for (Path namespaceDir : namespaces.filter(Files::isDirectory).toList()) {
                    String namespace = fileName(namespaceDir);
                    Path recipeDir = namespaceDir.resolve("recipe");
                    if (!Files.isDirectory(recipeDir)) continue;
                    try (Stream<Path> files = Files.walk(recipeDir)) {
                        for (Path file : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                            String relative = recipeDir.relativize(file).toString().replace('\\', '/');
                            String path = relative.substring(0, relative.length() - ".json".length());
                            Identifier id = Identifier.tryParse(namespace + ":" + path);
                            if (id == null || loaded.containsKey(id.toString())) continue;
                            Recipe recipe = readRecipe(id, file);
                            if (recipe != null) loaded.put(id.toString(), recipe);
                        }
                    }
                }
            } catch (IOException e) {
                LOGGER.warn("Could not read recipes under {}: {}", dataRoot, e.toString());
            }
        }
        LOGGER.info("Loaded {} recipes", loaded.size());
        return new RecipeManager(loaded);
    }

    /** The first recipe (by id) whose result is {@code result}. */
    public Optional<Recipe> byResult(Item result) {
        for (Recipe recipe : recipes.values()) if (recipe.result() == result) return Optional.of(recipe);
        return Optional.empty();
    }

    /**
     * Crafts {@code result} for the player: takes one matching item per ingredient from the inventory (slots 0-35 and
     * the offhand), calls {@link Item#onCraftedBy}, then gives the stack (inventory, else dropped). Returns a copy of
     * the crafted stack. Throws IllegalStateException with the reason when there is no recipe or ingredients are missing.
     */
    public ItemStack craft(ServerPlayer player, Item result) {
        // The recipe is chosen only by its result: the first one in id order that makes the item.
        // The game instead matches recipes against what is placed in the crafting grid.
        Recipe recipe = byResult(result).orElseThrow(() -> new IllegalStateException("No recipe makes " + result));
        Inventory inventory = player.getInventory();
        int[] reserved = new int[inventory.getContainerSize()];
        Map<String, Integer> missing = new LinkedHashMap<>();
        for (Ingredient ingredient : recipe.ingredients()) {
            int found = -1;
            for (int slot : candidateSlots()) {
                ItemStack stack = inventory.getItem(slot);
                if (ingredient.test(stack) && stack.getCount() - reserved[slot] > 0) {
                    found = slot;
                    break;
                }
            }
            if (found < 0) missing.merge(ingredient.toString(), 1, Integer::sum);
            else reserved[found]++;
        }
        if (!missing.isEmpty()) {
            List<String> parts = new ArrayList<>();
            missing.forEach((name, count) -> parts.add(count + " x " + name));
            throw new IllegalStateException("Missing ingredients for " + recipe.id() + ": " + String.join(", ", parts));
        }
        for (int slot = 0; slot < reserved.length; slot++) {
            if (reserved[slot] > 0) inventory.removeItem(slot, reserved[slot]);
        }
        ItemStack stack = recipe.resultStack();
        stack.getItem().onCraftedBy(stack, player);
        ItemStack crafted = stack.copy();
        inventory.add(stack);
        if (!stack.isEmpty()) player.drop(stack, false, Prediction.SERVER_ONLY);
        inventory.setChanged();
        return crafted;
    }

    private static int[] candidateSlots() {
        int[] slots = new int[Inventory.MAIN_SIZE + 1];
        for (int i = 0; i < Inventory.MAIN_SIZE; i++) slots[i] = i;
        slots[Inventory.MAIN_SIZE] = Inventory.SLOT_OFFHAND;
        return slots;
    }

    // ---- reading ----

    private static Recipe readRecipe(Identifier id, Path file) {
        JsonObject json;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            if (!element.isJsonObject()) throw new IllegalArgumentException("not a JSON object");
            json = element.getAsJsonObject();
        } catch (Exception e) {
            LOGGER.error("Couldn't parse recipe {}: {}", id, e.toString());
            return null;
        }
        try {
            if (json.has(CONDITIONS_KEY) && !ICondition.conditionsMatch(json.get(CONDITIONS_KEY), ICondition.IContext.EMPTY)) {
                LOGGER.debug("Skipping recipe {}: conditions not met", id);
                return null;
            }
            String type = json.has("type") ? json.get("type").getAsString() : "";
            List<Ingredient> ingredients = new ArrayList<>();
            switch (type) {
                // Only the filled cells of the pattern are kept, as a flat list of ingredients, so
                // the layout is lost and crafting here ignores where items sit, unlike a shaped
                // recipe in the game, which must match its grid pattern.
                case "minecraft:crafting_shaped" -> {
                    JsonObject key = json.getAsJsonObject("key");
                    for (JsonElement row : json.getAsJsonArray("pattern")) {
                        for (char c : row.getAsString().toCharArray()) {
                            if (c == ' ') continue;
                            JsonElement entry = key.get(String.valueOf(c));
                            if (entry == null) throw new IllegalArgumentException("pattern uses '" + c + "' which the key does not define");
                            ingredients.add(readIngredient(entry));
                        }
                    }
                }
                case "minecraft:crafting_shapeless" -> {
                    for (JsonElement entry : json.getAsJsonArray("ingredients")) ingredients.add(readIngredient(entry));
                }
                // Every type but shaped and shapeless crafting is skipped here, unlike the game,
                // which also loads recipe types such as smelting.
                default -> {
                    LOGGER.debug("Skipping recipe {} of unsupported type '{}'", id, type);
                    return null;
                }
            }
            if (ingredients.isEmpty()) throw new IllegalArgumentException("no ingredients");
            JsonObject resultJson = json.getAsJsonObject("result");
            String resultId = resultJson.has("id") ? resultJson.get("id").getAsString() : resultJson.get("item").getAsString();
            Item result = item(resultId);
            int count = resultJson.has("count") ? resultJson.get("count").getAsInt() : 1;
            return new Recipe(id, type, List.copyOf(ingredients), result, count);
        } catch (RuntimeException e) {
            LOGGER.error("Parsing error loading recipe {}: {}", id, e.getMessage() == null ? e.toString() : e.getMessage());
            return null;
        }
    }

    private static Ingredient readIngredient(JsonElement element) {
        List<Item> items = new ArrayList<>();
        if (element.isJsonArray()) {
            for (JsonElement alternative : (JsonArray) element) items.addAll(readIngredient(alternative).items());
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("item")) items.add(item(object.get("item").getAsString()));
            else throw new IllegalArgumentException("unsupported ingredient " + object);
        } else {
            String text = element.getAsString();
            // An ingredient written as an item tag ("#" prefix) throws, so its whole recipe is
            // skipped here, unlike the game, whose recipes accept tag ingredients.
            if (text.startsWith("#")) throw new IllegalArgumentException("item tags are not supported: " + text);
            items.add(item(text));
        }
        if (items.isEmpty()) throw new IllegalArgumentException("empty ingredient");
        return new Ingredient(List.copyOf(items));
    }

    private static Item item(String id) {
        Identifier identifier = Identifier.tryParse(id);
        Item item = identifier == null ? null : BuiltInRegistries.ITEM.getValue(identifier);
        if (item == null || item == Items.AIR) throw new IllegalArgumentException("Unknown item '" + id + "'");
        return item;
    }

    // ---- classpath scanning ----

    /** Every "data" folder on the classpath: from ClassLoader.getResources("data") and the class path entries. */
    private static List<Path> findDataRoots() {
        Set<Path> roots = new LinkedHashSet<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = RecipeManager.class.getClassLoader();
        try {
            Enumeration<URL> urls = loader.getResources("data");
            while (urls.hasMoreElements()) {
                Path path = toPath(urls.nextElement().toURI());
                if (path != null && Files.isDirectory(path)) roots.add(normalize(path));
            }
        } catch (Exception e) {
            LOGGER.warn("Could not list data folders: {}", e.toString());
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isBlank()) continue;
            try {
                Path base = Path.of(entry);
                Path data = null;
                if (Files.isDirectory(base)) data = base.resolve("data");
                else if (Files.isRegularFile(base) && entry.endsWith(".jar")) data = jarRoot(base.toUri()).resolve("data");
                if (data != null && Files.isDirectory(data)) roots.add(normalize(data));
            } catch (Exception e) {
                // not a readable class path entry
            }
        }
        return new ArrayList<>(roots);
    }

    private static Path normalize(Path path) {
        return path.toAbsolutePath().normalize();
    }

    private static Path toPath(URI uri) throws IOException {
        if ("file".equals(uri.getScheme())) return Path.of(uri);
        if ("jar".equals(uri.getScheme())) {
            String text = uri.toString();
            int separator = text.indexOf("!/");
            FileSystem fs = jarFileSystem(URI.create(text.substring(0, separator)));
            return fs.getPath(text.substring(separator + 1));
        }
        return null;
    }

    private static Path jarRoot(URI fileUri) throws IOException {
        return jarFileSystem(URI.create("jar:" + fileUri)).getPath("/");
    }

    private static FileSystem jarFileSystem(URI jarUri) throws IOException {
        try {
            return FileSystems.newFileSystem(jarUri, Map.of());
        } catch (FileSystemAlreadyExistsException e) {
            return FileSystems.getFileSystem(jarUri);
        }
    }

    private static String fileName(Path path) {
        String name = path.getFileName().toString();
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }
}
