/*
 * Immutable holder for a whole touch control configuration: the controls, their settings, the
 * actions and conditions a control may be given, label and icon maps, and presentation key
 * bindings. equals compares all eight fields in declaration order, and hashCode folds them in the
 * same order with factor 31, so two layouts match only when every collection matches. Collections
 * are kept by reference as passed, so mutating one afterwards changes the layout's equality and
 * hash.
 */
package com.telbeno.mbwarband.game;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TouchControlsLayout {
    public final ArrayList<TouchControl> controls;
    public final TouchControlSettings settings;
    public final ArrayList<String> assignableActions;
    /**
     * LinkedHashMap keeps insertion order when iterated, but map equality ignores order.
     */
    public final LinkedHashMap<String, String> assignableConditions;
    public final Map<String, String> keyLabels;
    public final Map<String, String> actionTitles;
    public final Map<String, String> labelIcons;
    public final ArrayList<KeyBinding> presentationKeys;

    public TouchControlsLayout(ArrayList<TouchControl> controlsList, TouchControlSettings touchSettings,
                               ArrayList<String> actionList, LinkedHashMap<String, String> conditionMap,
                               Map<String, String> keyLabelMap, Map<String, String> titleMap,
                               Map<String, String> iconMap, ArrayList<KeyBinding> presKeys) {
        this.controls = controlsList;
        this.settings = touchSettings;
        this.assignableActions = actionList;
        this.assignableConditions = conditionMap;
        this.keyLabels = keyLabelMap;
        this.actionTitles = titleMap;
        this.labelIcons = iconMap;
        this.presentationKeys = presKeys;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31 and then adds, wrapping silently on int overflow. All eight
        // fields must be non-null or this throws NullPointerException.
        int result = controls.hashCode();
        result = result * 31 + settings.hashCode();
        result = result * 31 + assignableActions.hashCode();
        result = result * 31 + assignableConditions.hashCode();
        result = result * 31 + keyLabels.hashCode();
        result = result * 31 + actionTitles.hashCode();
        result = result * 31 + labelIcons.hashCode();
        result = result * 31 + presentationKeys.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also rejects null.
        if (!(obj instanceof TouchControlsLayout)) {
            return false;
        }
        TouchControlsLayout other = (TouchControlsLayout) obj;
        // The list fields compare order-sensitively, while the map fields compare by their entries
        // regardless of order.
        if (!controls.equals(other.controls)) {
            return false;
        }
        if (!settings.equals(other.settings)) {
            return false;
        }
        if (!assignableActions.equals(other.assignableActions)) {
            return false;
        }
        if (!assignableConditions.equals(other.assignableConditions)) {
            return false;
        }
        if (!keyLabels.equals(other.keyLabels)) {
            return false;
        }
        if (!actionTitles.equals(other.actionTitles)) {
            return false;
        }
        if (!labelIcons.equals(other.labelIcons)) {
            return false;
        }
        return presentationKeys.equals(other.presentationKeys);
    }

    @Override
    public String toString() {
        // Prints every collection in full, which can be long for large layouts.
        return "TouchControlsLayout(controls=" + controls
                + ", settings=" + settings
                + ", assignableActions=" + assignableActions
                + ", assignableConditions=" + assignableConditions
                + ", keyLabels=" + keyLabels
                + ", actionTitles=" + actionTitles
                + ", labelIcons=" + labelIcons
                + ", presentationKeys=" + presentationKeys + ")";
    }
}
