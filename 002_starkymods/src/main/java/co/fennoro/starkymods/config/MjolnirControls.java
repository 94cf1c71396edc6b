/*
 * Describes the rebindable Mjolnir controls and holds one chosen binding per control. The static
 * part is a fixed list of binding labels plus four ControlDefinitions. Each definition links an
 * interaction id, a display name, a default binding and an execution root id. The instance part is
 * one Gson-mapped String field per control. getBindingForInteraction and setBindingForInteraction
 * translate an interaction id into its field, so DEFINITIONS and both switches must list the same
 * four ids. Adding a control means adding a definition, a field and a case in each switch.
 */
package co.fennoro.starkymods.config;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MjolnirControls {

    /**
     * These labels are the values stored in the binding fields and the choices in BINDING_OPTIONS.
     * UNBIND is one of these strings, not null.
     */
    public static final String ABILITY_1 = "Ability 1";
    public static final String HOLD_ABILITY_1 = "Hold Ability 1";
    public static final String HOLD_PRIMARY = "Hold Primary";
    public static final String HOLD_PRIMARY_SECONDARY = "Hold Primary + Secondary";
    public static final String UNBIND = "UNBIND";

    /**
     * The list is an unmodifiable view over a fixed-size list. getBindingOptions can therefore
     * return it directly, and add or set on it throws UnsupportedOperationException.
     */
    private static final List<String> BINDING_OPTIONS = Collections.unmodifiableList(Arrays.asList(
        ABILITY_1,
        HOLD_ABILITY_1,
        HOLD_PRIMARY,
        HOLD_PRIMARY_SECONDARY,
        UNBIND
    ));

    /**
     * getDefinitions returns the entries in this order. Each interactionId must match a case label
     * in the two switches exactly, character for character.
     */
    private static final List<ControlDefinition> DEFINITIONS = Collections.unmodifiableList(Arrays.asList(
        new ControlDefinition(
            "Mjolnir_Signature_Groundslam_OSC",
            "Thor Groundslam",
            ABILITY_1,
            "Root_Mjolnir_Control_Signature_Groundslam_OSC",
            BINDING_OPTIONS
        ),
        new ControlDefinition(
            "Mjolnir_Overcharged_Ready_Guard",
            "Overcharged Mode",
            HOLD_ABILITY_1,
            "Root_Mjolnir_Control_Overcharged_Ready_Guard",
            BINDING_OPTIONS
        ),
        new ControlDefinition(
            "Mjolnir_Primary_Launch_OSC",
            "Launcher",
            HOLD_PRIMARY,
            "Root_Mjolnir_Control_Primary_Launch_OSC",
            BINDING_OPTIONS
        ),
        new ControlDefinition(
            "Root_Mjolnir_Throw_Aim_Homing_Alt",
            "Throw",
            HOLD_PRIMARY_SECONDARY,
            "Root_Mjolnir_Control_Throw_Aim_Homing_Alt",
            BINDING_OPTIONS
        )
    ));

    /**
     * Each default here equals the matching definition's defaultBinding, so change both together.
     */
    @SerializedName("Thor Groundslam")
    public String thorGroundslam = ABILITY_1;

    @SerializedName("Overcharged Mode")
    public String overchargedMode = HOLD_ABILITY_1;

    @SerializedName("Launcher")
    public String launcher = HOLD_PRIMARY;

    @SerializedName("Throw")
    public String throwSkill = HOLD_PRIMARY_SECONDARY;

    public static List<String> getBindingOptions() {
        return BINDING_OPTIONS;
    }

    public static List<ControlDefinition> getDefinitions() {
        return DEFINITIONS;
    }

    /**
     * A null or blank id returns null without scanning. Otherwise the method scans the four
     * entries in order, so "Mjolnir_Primary_Launch_OSC" yields the Launcher definition and an
     * unknown id yields null.
     */
    public static ControlDefinition findDefinitionByInteractionId(String interactionId) {
        if (interactionId == null || interactionId.isBlank()) {
            return null;
        }

        for (ControlDefinition definition : DEFINITIONS) {
            if (definition.interactionId.equals(interactionId)) {
                return definition;
            }
        }

        return null;
    }

    /**
     * A null id throws NullPointerException here, because a String switch rejects null, whereas
     * findDefinitionByInteractionId returns null for it. An unknown id returns null.
     */
    public String getBindingForInteraction(String interactionId) {
        return switch (interactionId) {
            case "Mjolnir_Signature_Groundslam_OSC" -> this.thorGroundslam;
            case "Mjolnir_Overcharged_Ready_Guard" -> this.overchargedMode;
            case "Mjolnir_Primary_Launch_OSC" -> this.launcher;
            case "Root_Mjolnir_Throw_Aim_Homing_Alt" -> this.throwSkill;
            default -> null;
        };
    }

    /**
     * The binding is stored exactly as given, so callers must pass one of allowedBindings. An
     * unknown id changes nothing and raises no error.
     */
    public void setBindingForInteraction(String interactionId, String binding) {
        switch (interactionId) {
            case "Mjolnir_Signature_Groundslam_OSC" -> this.thorGroundslam = binding;
            case "Mjolnir_Overcharged_Ready_Guard" -> this.overchargedMode = binding;
            case "Mjolnir_Primary_Launch_OSC" -> this.launcher = binding;
            case "Root_Mjolnir_Throw_Aim_Homing_Alt" -> this.throwSkill = binding;
            default -> {
            }
        }
    }

    /**
     * Holds one control's fixed metadata. All the fields are final, but several definitions may
     * share the same allowedBindings list.
     */
    public static class ControlDefinition {
        public final String interactionId;
        public final String displayName;
        public final String defaultBinding;
        public final String executionRootId;
        public final List<String> allowedBindings;

        public ControlDefinition(
            String interactionId,
            String displayName,
            String defaultBinding,
            String executionRootId,
            List<String> allowedBindings
        ) {
            this.interactionId = interactionId;
            this.displayName = displayName;
            this.defaultBinding = defaultBinding;
            this.executionRootId = executionRootId;
            // A null list falls back to the shared BINDING_OPTIONS.
            this.allowedBindings = allowedBindings == null ? BINDING_OPTIONS : allowedBindings;
        }
    }
}
