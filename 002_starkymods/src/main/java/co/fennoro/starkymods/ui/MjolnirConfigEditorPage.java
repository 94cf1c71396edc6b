package co.fennoro.starkymods.ui;

import co.fennoro.starkymods.StarkyMjolnir;
import co.fennoro.starkymods.config.ConfigManager;
import co.fennoro.starkymods.config.MjolnirConfig;
import co.fennoro.starkymods.config.MjolnirControls;
import co.fennoro.starkymods.config.MjolnirCraft;
import co.fennoro.starkymods.config.MjolnirDamages;
import co.fennoro.starkymods.damage.MjolnirDamageAssetGenerator;
import co.fennoro.starkymods.recipe.MjolnirRecipeOverrideManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomPage;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The Mjolnir config page: the main toggles, the attack toggles, the control bindings, the
 * damages and the craft settings, one row each, named by section and file key (for example
 * "Main.Allow Mjolnir Crafting" or "Craft.Mjolnir Recipe.Input.1.Quantity"). The settings page
 * edits them and writes each changed file on save; the viewer shows the same rows read-only.
 *
 * <p>Edits are kept on copies of the configs until save. Saving marks each write as the plugin's
 * own before making it, so the hot-reload services do not apply it a second time, then applies
 * what the file feeds: the craft block, weather bonus and runes for the main config, the damage
 * assets for the damages, the recipe (and the damage assets when the durability changed) for the
 * craft. The bindings are read on every interaction and need nothing more.</p>
 */
public class MjolnirConfigEditorPage extends CustomPage {

    private static final String VIEW_PATH = "UI/MjolnirConfigEditor.ui";
    /**
     * The same key names as ConfigManager writes: the craft file's ingredients are named by the
     * upper camel case policy, every other key by its label.
     */
    private static final Gson GSON = new Gson();
    private static final Gson CRAFT_GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();

    private static final String MAIN = "Main";
    private static final String ATTACKS = "Attacks";
    private static final String CONTROLS = "Controls";
    private static final String DAMAGES = "Damages";
    private static final String CRAFT = "Craft";

    /**
     * The main config's general toggles; its other toggles switch single attacks on or off.
     */
    private static final List<String> GENERAL_TOGGLES = List.of(
            "Allow Mjolnir Crafting",
            "Mjolnir keeps Signature Energy when swapped",
            "Weather Bonus for Mjolnir",
            "Placed Mjolnir Healing",
            "Bifrost Teleports Nearby Players",
            "Allow PowerSwing to break blocks",
            "Updates Check Message");

    private final boolean editable;
    private JsonObject mainTree;
    private JsonObject controlsTree;
    private JsonObject damagesTree;
    private JsonObject craftTree;
    /**
     * Row name to the place in a tree that holds its value, in the order shown.
     */
    private final Map<String, Row> rows = new LinkedHashMap<>();
    /**
     * The trees edited since the last save.
     */
    private final Set<JsonObject> changed = Collections.newSetFromMap(new IdentityHashMap<>());

    private MjolnirConfigEditorPage(PlayerRef playerRef, boolean editable) {
        super(playerRef, VIEW_PATH);
        this.editable = editable;
        load();
    }

    public static MjolnirConfigEditorPage createSettingsPage(PlayerRef playerRef) {
        return new MjolnirConfigEditorPage(playerRef, true);
    }

    public static MjolnirConfigEditorPage createViewerPage(PlayerRef playerRef) {
        return new MjolnirConfigEditorPage(playerRef, false);
    }

    @Override
    public Map<String, String> getValues() {
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, Row> row : rows.entrySet()) {
            values.put(row.getKey(), row.getValue().value().getAsString());
        }
        return Collections.unmodifiableMap(values);
    }

    /**
     * The value must fit the row: true or false for a toggle, one of the binding options for a
     * control, a number for a number (a whole one where the row holds a whole number).
     */
    @Override
    public void set(String key, String value) {
        if (!editable) {
            tell("This page is read-only.");
            return;
        }
        Row row = rows.get(key);
        if (row == null) {
            tell("There is no setting " + key + ".");
            return;
        }
        JsonPrimitive parsed = parse(row, value);
        if (parsed == null) {
            tell(key + " must be " + describe(row) + ".");
            return;
        }
        row.put(parsed);
        changed.add(row.tree());
    }

    @Override
    public void save() {
        if (!editable) {
            tell("This page is read-only.");
            return;
        }
        if (changed.isEmpty()) {
            tell("Nothing to save.");
            return;
        }
        StarkyMjolnir plugin = StarkyMjolnir.getInstance();
        if (changed.contains(mainTree)) {
            plugin.markInternalMainConfigWrite();
            copyFields(GSON.fromJson(mainTree, MjolnirConfig.class), ConfigManager.getMainConfig());
            ConfigManager.saveMainConfig();
            plugin.syncOriginalBlockedFromConfig();
            plugin.syncWeatherBonusFromConfig();
            MjolnirDamageAssetGenerator.reloadRunes();
        }
        if (changed.contains(controlsTree)) {
            plugin.markInternalControlsConfigWrite();
            copyFields(GSON.fromJson(controlsTree, MjolnirControls.class), ConfigManager.getControls());
            ConfigManager.saveControls();
        }
        boolean regenerate = false;
        if (changed.contains(damagesTree)) {
            copyFields(GSON.fromJson(damagesTree, MjolnirDamages.class), ConfigManager.getDamageConfig());
            ConfigManager.saveDamages();
            regenerate = true;
        }
        if (changed.contains(craftTree)) {
            Integer durabilityBefore = maxDurabilityOf(ConfigManager.getConfig());
            plugin.markInternalCraftConfigWrite();
            ConfigManager.saveCraftFromUi(CRAFT_GSON.fromJson(craftTree, MjolnirCraft.class));
            ConfigManager.reloadCraftIfValid();
            MjolnirRecipeOverrideManager.applyConfiguredRecipe();
            regenerate |= !Objects.equals(durabilityBefore, maxDurabilityOf(ConfigManager.getConfig()));
        }
        if (regenerate) {
            MjolnirDamageAssetGenerator.generateAndReload();
        }
        System.out.println("[Mjolnir] " + getPlayerRef().getUsername() + " saved the Mjolnir settings.");
        tell("Mjolnir settings saved.");
        load();
    }

    /**
     * Reads the four configs into trees of their file keys and lists their rows. Text that only
     * explains the file (comments, notes) is not shown.
     */
    private void load() {
        mainTree = treeOf(ConfigManager.getMainConfig(), GSON);
        controlsTree = treeOf(ConfigManager.getControls(), GSON);
        damagesTree = treeOf(ConfigManager.getDamageConfig(), GSON);
        craftTree = treeOf(ConfigManager.getConfig(), CRAFT_GSON);
        rows.clear();
        changed.clear();
        for (Map.Entry<String, JsonElement> entry : mainTree.entrySet()) {
            addRows(GENERAL_TOGGLES.contains(entry.getKey()) ? MAIN : ATTACKS, mainTree, mainTree, entry.getKey(), false);
        }
        for (Map.Entry<String, JsonElement> entry : controlsTree.entrySet()) {
            addRows(CONTROLS, controlsTree, controlsTree, entry.getKey(), false);
        }
        // The damage table's keys are shown under the section itself, like the values beside it.
        JsonElement damageTable = damagesTree.get("damages");
        if (damageTable != null && damageTable.isJsonObject()) {
            for (String damageKey : damageTable.getAsJsonObject().keySet()) {
                addRows(DAMAGES, damagesTree, damageTable.getAsJsonObject(), damageKey, false);
            }
        }
        for (Map.Entry<String, JsonElement> entry : damagesTree.entrySet()) {
            if (entry.getValue() != damageTable) {
                addRows(DAMAGES, damagesTree, damagesTree, entry.getKey(), false);
            }
        }
        for (Map.Entry<String, JsonElement> entry : craftTree.entrySet()) {
            addRows(CRAFT, craftTree, craftTree, entry.getKey(), true);
        }
    }

    /**
     * Adds the row for one value of a tree, or the rows inside it when it is an object or a list
     * (list entries are counted from 1).
     */
    private void addRows(String prefix, JsonObject tree, JsonElement parent, Object member, boolean showText) {
        JsonElement element = parent.isJsonObject()
                ? parent.getAsJsonObject().get((String) member)
                : parent.getAsJsonArray().get((Integer) member);
        String name = prefix + "." + (member instanceof Integer index ? String.valueOf(index + 1) : member);
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonObject()) {
            for (String key : element.getAsJsonObject().keySet()) {
                addRows(name, tree, element, key, showText);
            }
        } else if (element.isJsonArray()) {
            for (int index = 0; index < element.getAsJsonArray().size(); index++) {
                addRows(name, tree, element, index, showText);
            }
        } else if (showText || !element.getAsJsonPrimitive().isString() || tree == controlsTree) {
            rows.put(name, new Row(tree, parent, member));
        }
    }

    private JsonPrimitive parse(Row row, String value) {
        JsonPrimitive current = row.value();
        if (row.tree() == controlsTree) {
            for (String option : MjolnirControls.getBindingOptions()) {
                if (option.equalsIgnoreCase(value)) {
                    return new JsonPrimitive(option);
                }
            }
            return null;
        }
        if (current.isBoolean()) {
            return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")
                    ? new JsonPrimitive(Boolean.parseBoolean(value.toLowerCase()))
                    : null;
        }
        if (current.isNumber()) {
            try {
                return isWholeNumber(current)
                        ? new JsonPrimitive(Integer.parseInt(value))
                        : new JsonPrimitive(Double.parseDouble(value));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return value.isEmpty() ? null : new JsonPrimitive(value);
    }

    private String describe(Row row) {
        JsonPrimitive current = row.value();
        if (row.tree() == controlsTree) {
            return "one of " + String.join(", ", MjolnirControls.getBindingOptions());
        }
        if (current.isBoolean()) {
            return "true or false";
        }
        if (current.isNumber()) {
            return isWholeNumber(current) ? "a whole number" : "a number";
        }
        return "some text";
    }

    private static boolean isWholeNumber(JsonPrimitive number) {
        String text = number.getAsString();
        return !text.contains(".") && !text.contains("E");
    }

    private static JsonObject treeOf(Object config, Gson gson) {
        return config == null ? new JsonObject() : gson.toJsonTree(config).getAsJsonObject();
    }

    /**
     * The loaded config object stays the one that readers hold; the edited values are put into it
     * before it is saved. Nothing is put when no config is loaded.
     */
    private static void copyFields(Object edited, Object loaded) {
        if (loaded == null) {
            return;
        }
        for (Field field : edited.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                field.set(loaded, field.get(edited));
            } catch (IllegalAccessException e) {
                System.out.println("[Mjolnir] Could not set " + field.getName() + ": " + e.getMessage());
            }
        }
    }

    private static Integer maxDurabilityOf(MjolnirCraft craft) {
        return craft != null ? craft.weaponMaxDurability : null;
    }

    private void tell(String message) {
        if (getPlayerRef() != null) {
            getPlayerRef().sendMessage(Message.raw(message));
        }
    }

    /**
     * Where a row's value lives: the member of an object, or the entry of a list, inside one of
     * the page's trees.
     */
    private record Row(JsonObject tree, JsonElement parent, Object member) {
        JsonPrimitive value() {
            return parent.isJsonObject()
                    ? parent.getAsJsonObject().getAsJsonPrimitive((String) member)
                    : parent.getAsJsonArray().get((Integer) member).getAsJsonPrimitive();
        }

        void put(JsonPrimitive value) {
            if (parent.isJsonObject()) {
                parent.getAsJsonObject().add((String) member, value);
            } else {
                parent.getAsJsonArray().set((Integer) member, value);
            }
        }
    }
}
