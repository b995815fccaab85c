/*
 * Registers the in-game admin commands that read and change the per-world map rules, under two
 * root literals that share one identical command tree. Each setter reads the current values from
 * MapamundiServerConfig, replaces only the one being changed, and writes all six rules back
 * through saveAllRules. Fuel-mode, fuel-item and ping changes then call ServerRulesSync.broadcast,
 * while module-policy changes call ServerDataReload.reload instead. A success ends in changed,
 * which reports the key and new value and returns 1. A rejected input sends a failure message and
 * returns 0 without saving anything.
 */
package com.brinovan.mapamundi.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.brinovan.mapamundi.config.MapamundiServerConfig;
import com.brinovan.mapamundi.config.ServerDataReload;
import com.brinovan.mapamundi.config.ServerRulesSync;
import com.brinovan.mapamundi.module.MapModule;
import com.brinovan.mapamundi.module.ModulePolicy;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "mapamundi")
public final class MapamundiCommands {
    private MapamundiCommands(){}

    /**
     * Runs on RegisterCommandsEvent; both roots go through registerRoot, so they expose exactly
     * the same subcommands.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        registerRoot(event.getDispatcher(), "brinovanMap");
        registerRoot(event.getDispatcher(), "tepoxmap");
    }

    private static void registerRoot(CommandDispatcher<CommandSourceStack> dispatcher, String rootName) {
        // The gamemaster permission check sits on the root, so it gates every subcommand beneath
        // it. Suggestions for mode and policy are lowercase enum names and for module are
        // serializedName values; they only hint, since word arguments accept any text and the
        // handlers validate it. customFuelItem uses greedyString so the id takes the rest of the
        // line. The ping range is bounded by Brigadier to 1..MAX_TEMPORARY_PING_RANGE_CHUNKS
        // before setTemporaryPingRange runs.
        dispatcher.register(Commands.literal(rootName)
            .requires(Commands.hasPermission(new PermissionCheck.Require(Permissions.COMMANDS_GAMEMASTER)))
            .then(Commands.literal("config")
                .then(Commands.literal("show").executes(MapamundiCommands::show))
                .then(Commands.literal("explorationMode")
                    .then(Commands.argument("mode", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(Arrays.stream(MapamundiServerConfig.ExplorationFuelMode.values()).map(value -> value.name().toLowerCase(Locale.ROOT)), builder))
                        .executes(MapamundiCommands::setMode)))
                .then(Commands.literal("customFuelItem")
                    .then(Commands.argument("itemId", StringArgumentType.greedyString())
                        .executes(MapamundiCommands::setCustomFuel)))
                .then(Commands.literal("modulePolicy")
                    .then(Commands.argument("module", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(Arrays.stream(MapModule.values()).map(MapModule::serializedName), builder))
                        .then(Commands.argument("policy", StringArgumentType.word())
                            .suggests((context, builder) -> SharedSuggestionProvider.suggest(Arrays.stream(ModulePolicy.values()).map(value -> value.name().toLowerCase(Locale.ROOT)), builder))
                            .executes(MapamundiCommands::setModulePolicy))))
                .then(Commands.literal("requireDimensionModules")
                    .then(Commands.argument("value", BoolArgumentType.bool()).executes(MapamundiCommands::setDimensionModules)))
                .then(Commands.literal("temporaryPings")
                    .then(Commands.argument("value", BoolArgumentType.bool()).executes(MapamundiCommands::setTemporaryPings)))
                .then(Commands.literal("temporaryPingRange")
                    .then(Commands.argument("chunks", IntegerArgumentType.integer(1, MapamundiServerConfig.MAX_TEMPORARY_PING_RANGE_CHUNKS)).executes(MapamundiCommands::setTemporaryPingRange)))
                .then(Commands.literal("temporaryPingTeamOnly")
                    .then(Commands.argument("value", BoolArgumentType.bool()).executes(MapamundiCommands::setTemporaryPingTeamOnly)))));
    }

    /**
     * Sends one summary line with the fuel mode, fuel item, dimension-module flag and the three
     * ping settings, then one line per MapModule with its translated item name and policy display
     * name; the false flag keeps these replies to the caller only.
     */
    private static int show(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().sendSuccess(() -> Component.translatable("command.mapamundi.config.show",
            MapamundiServerConfig.fuelMode().name(), MapamundiServerConfig.customFuelItemId(), MapamundiServerConfig.requiresDimensionModules(),
            MapamundiServerConfig.temporaryPingsEnabled(), MapamundiServerConfig.temporaryPingRangeChunks(), MapamundiServerConfig.temporaryPingsTeamOnly()), false);
        for (MapModule module : MapModule.values()) {
            ctx.getSource().sendSuccess(() -> Component.translatable("command.mapamundi.config.show_module",
                Component.translatable(module.itemTranslationKey()), MapamundiServerConfig.modulePolicy(module).displayName()), false);
        }
        return 1;
    }

    private static int setMode(CommandContext<CommandSourceStack> ctx) {
        String raw = StringArgumentType.getString(ctx, "mode");
        MapamundiServerConfig.ExplorationFuelMode mode;
        // Upper-casing before valueOf makes the match case-insensitive, so "unlimited" becomes
        // UNLIMITED; an unknown word throws IllegalArgumentException, which turns into a failure
        // message and result 0 before anything is saved.
        try { mode = MapamundiServerConfig.ExplorationFuelMode.valueOf(raw.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ex) { ctx.getSource().sendFailure(Component.translatable("command.mapamundi.config.invalid_mode")); return 0; }
        // Every other rule is passed back at its current value, so only the fuel mode changes.
        saveAllRules(mode, MapamundiServerConfig.customFuelItemId(), MapamundiServerConfig.modulePolicies(), MapamundiServerConfig.temporaryPingsEnabled(), MapamundiServerConfig.temporaryPingRangeChunks(), MapamundiServerConfig.temporaryPingsTeamOnly());
        ServerRulesSync.broadcast(ctx.getSource().getServer());
        // The reported value is the enum name, not the raw text that was typed.
        return changed(ctx, "exploration_fuel_mode", mode.name());
    }

    private static int setCustomFuel(CommandContext<CommandSourceStack> ctx) {
        String itemId = StringArgumentType.getString(ctx, "itemId");
        // Unknown ids are rejected here, so the stored item id is left untouched and the command
        // returns 0.
        if (!MapamundiServerConfig.isKnownItemId(itemId)) {
            ctx.getSource().sendFailure(Component.translatable("command.mapamundi.config.invalid_item", itemId));
            return 0;
        }
        saveAllRules(MapamundiServerConfig.fuelMode(), itemId, MapamundiServerConfig.modulePolicies(), MapamundiServerConfig.temporaryPingsEnabled(), MapamundiServerConfig.temporaryPingRangeChunks(), MapamundiServerConfig.temporaryPingsTeamOnly());
        ServerRulesSync.broadcast(ctx.getSource().getServer());
        return changed(ctx, "custom_fuel_item_id", itemId);
    }

    private static int setModulePolicy(CommandContext<CommandSourceStack> ctx) {
        String moduleName = StringArgumentType.getString(ctx, "module");
        String policyName = StringArgumentType.getString(ctx, "policy");
        // byName yields null for an unrecognised name, which is turned into a failure just below.
        MapModule module = MapModule.byName(moduleName);
        if (module == null) {
            ctx.getSource().sendFailure(Component.translatable("command.mapamundi.config.invalid_module", moduleName));
            return 0;
        }
        final ModulePolicy policy;
        try {
            // Same case-insensitive lookup as setMode; a bad name is reported with the text as
            // typed.
            policy = ModulePolicy.valueOf(policyName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            ctx.getSource().sendFailure(Component.translatable("command.mapamundi.config.invalid_policy", policyName));
            return 0;
        }
        // Copies the current policies into a mutable EnumMap so one entry can be replaced without
        // touching the map returned by modulePolicies.
        EnumMap<MapModule, ModulePolicy> policies = new EnumMap<>(MapamundiServerConfig.modulePolicies());
        policies.put(module, policy);
        saveAllRules(MapamundiServerConfig.fuelMode(), MapamundiServerConfig.customFuelItemId(), policies, MapamundiServerConfig.temporaryPingsEnabled(), MapamundiServerConfig.temporaryPingRangeChunks(), MapamundiServerConfig.temporaryPingsTeamOnly());
        // Policy changes call ServerDataReload.reload here rather than ServerRulesSync.broadcast.
        ServerDataReload.reload(ctx.getSource().getServer());
        return changed(ctx, "modules." + module.serializedName(), policy.name());
    }

    /**
     * Sets NETHER and END together, true giving REQUIRED and false giving BUILT_IN, while all
     * other modules keep their current policy.
     */
    private static int setDimensionModules(CommandContext<CommandSourceStack> ctx) {
        boolean value = BoolArgumentType.getBool(ctx, "value");
        EnumMap<MapModule, ModulePolicy> policies = new EnumMap<>(MapamundiServerConfig.modulePolicies());
        ModulePolicy policy = value ? ModulePolicy.REQUIRED : ModulePolicy.BUILT_IN;
        policies.put(MapModule.NETHER, policy);
        policies.put(MapModule.END, policy);
        saveAllRules(MapamundiServerConfig.fuelMode(), MapamundiServerConfig.customFuelItemId(), policies, MapamundiServerConfig.temporaryPingsEnabled(), MapamundiServerConfig.temporaryPingRangeChunks(), MapamundiServerConfig.temporaryPingsTeamOnly());
        ServerDataReload.reload(ctx.getSource().getServer());
        return changed(ctx, "require_dimension_modules", Boolean.toString(value));
    }

    /**
     * The three ping setters share savePingRules and differ only in which of its three arguments
     * comes from the command.
     */
    private static int setTemporaryPings(CommandContext<CommandSourceStack> ctx) {
        boolean value = BoolArgumentType.getBool(ctx, "value");
        savePingRules(value, MapamundiServerConfig.temporaryPingRangeChunks(), MapamundiServerConfig.temporaryPingsTeamOnly());
        ServerRulesSync.broadcast(ctx.getSource().getServer());
        return changed(ctx, "temporary_pings_enabled", Boolean.toString(value));
    }

    private static int setTemporaryPingRange(CommandContext<CommandSourceStack> ctx) {
        int chunks = IntegerArgumentType.getInteger(ctx, "chunks");
        savePingRules(MapamundiServerConfig.temporaryPingsEnabled(), chunks, MapamundiServerConfig.temporaryPingsTeamOnly());
        ServerRulesSync.broadcast(ctx.getSource().getServer());
        return changed(ctx, "temporary_ping_range_chunks", Integer.toString(chunks));
    }

    private static int setTemporaryPingTeamOnly(CommandContext<CommandSourceStack> ctx) {
        boolean value = BoolArgumentType.getBool(ctx, "value");
        savePingRules(MapamundiServerConfig.temporaryPingsEnabled(), MapamundiServerConfig.temporaryPingRangeChunks(), value);
        ServerRulesSync.broadcast(ctx.getSource().getServer());
        return changed(ctx, "temporary_pings_team_only", Boolean.toString(value));
    }

    /**
     * Keeps fuel mode, custom item and module policies at their current values while writing the
     * three ping settings.
     */
    private static void savePingRules(boolean enabled, int rangeChunks, boolean teamOnly) {
        saveAllRules(MapamundiServerConfig.fuelMode(), MapamundiServerConfig.customFuelItemId(), MapamundiServerConfig.modulePolicies(), enabled, rangeChunks, teamOnly);
    }

    /**
     * Single funnel through which every command writes, always handing
     * MapamundiServerConfig.updateAndSave the complete set of rules.
     */
    private static void saveAllRules(MapamundiServerConfig.ExplorationFuelMode mode, String customItemId,
                                     Map<MapModule, ModulePolicy> policies, boolean pingsEnabled, int pingRangeChunks, boolean teamOnly) {
        MapamundiServerConfig.updateAndSave(mode, customItemId, policies, pingsEnabled, pingRangeChunks, teamOnly);
    }

    /**
     * The true flag marks the reply as admin feedback, which vanilla relays to other operators and
     * the server log as well as the caller.
     */
    private static int changed(CommandContext<CommandSourceStack> ctx, String key, String value) {
        ctx.getSource().sendSuccess(() -> Component.translatable("command.mapamundi.config.changed", key, value), true);
        return 1;
    }
}
