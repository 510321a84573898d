/*
 * Immutable description of one module patch: a patch id, a module id, a description map, a patch
 * code object and two flags decoded from a bit mask. Equality and hashing use all six fields, so
 * two patches are equal only when every field matches. If any object field is null, equals and
 * hashCode throw NullPointerException.
 */
package com.telbeno.mbwarband.game;

import app.diagnostics.StringHelper;

import java.util.Map;

public final class ModulePatch {

    public final String patchId;
    public final String moduleId;
    public final Map description;
    public final PatchCode code;
    public final boolean suggested;
    public final boolean recoveryOnly;

    public ModulePatch(String patchId, String moduleId, Map description, PatchCode code, int flags) {
        // a cleared 0x10 / 0x20 bit turns the matching flag on
        boolean suggested = ((flags & 0x10) == 0);
        boolean recoveryOnly = ((flags & 0x20) == 0);
        this.patchId = patchId;
        this.moduleId = moduleId;
        this.description = description;
        this.code = code;
        this.suggested = suggested;
        this.recoveryOnly = recoveryOnly;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ModulePatch)) {
            return false;
        }
        ModulePatch modulePatch = (ModulePatch) other;
        if (!this.patchId.equals(modulePatch.patchId)) {
            return false;
        }
        if (!this.moduleId.equals(modulePatch.moduleId)) {
            return false;
        }
        if (!this.description.equals(modulePatch.description)) {
            return false;
        }
        if (!this.code.equals(modulePatch.code)) {
            return false;
        }
        if (this.suggested != modulePatch.suggested) {
            return false;
        }
        return this.recoveryOnly == modulePatch.recoveryOnly;
    }

    @Override
    public final int hashCode() {
        // The hash folds the fields in the same order equals checks them, multiplying the running
        // result by 31 between steps. The recoveryOnly hash is added last, with no multiplier
        // after it.
        int result = this.patchId.hashCode() * 31;
        result = StringHelper.INSTANCE.hashCombineString(this.moduleId, result, 31);
        result = (this.description.hashCode() + result) * 31;
        result = (this.code.hashCode() + result) * 31;
        result = StringHelper.INSTANCE.hashCombineBoolean(this.suggested, result, 31);
        return Boolean.hashCode(this.recoveryOnly) + result;
    }

    @Override
    public final String toString() {
        return "ModulePatch(id=" + this.patchId + ", moduleId=" + this.moduleId + ", description=" + this.description + ", code=" + this.code + ", suggested=" + this.suggested + ", recoveryOnly=" + this.recoveryOnly + ")";
    }
}
