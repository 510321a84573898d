/*
 * Immutable triple of file, patched and kept counts with value equality. toString prints it under
 * the shorter name Result.
 */
package com.telbeno.mbwarband.game;

import app.diagnostics.StringHelper;

public final class PatchResult {
    public final int fileCount;
    public final int patchedCount;
    public final int keptCount;

    public PatchResult(int fileCount, int patchedCount, int keptCount) {
        this.fileCount = fileCount;
        this.patchedCount = patchedCount;
        this.keptCount = keptCount;
    }

    @Override
    public int hashCode() {
        // Integers hash to themselves, so fileCount 2 contributes 62 here. patchedCount is then
        // combined through StringHelper, and keptCount's hash is added last.
        int hashCode = Integer.hashCode(fileCount) * 31;
        hashCode = StringHelper.INSTANCE.hashCombineInt(patchedCount, hashCode, 31);
        return Integer.hashCode(keptCount) + hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PatchResult)) {
            return false;
        }
        PatchResult result = (PatchResult) obj;
        if (fileCount != result.fileCount) {
            return false;
        }
        if (patchedCount != result.patchedCount) {
            return false;
        }
        return keptCount == result.keptCount;
    }

    @Override
    public String toString() {
        // The labels files, patched and kept differ from the field names, so searching logs by
        // field name will not match.
        return "Result(files=" + fileCount
                + ", patched=" + patchedCount
                + ", kept=" + keptCount + ")";
    }
}
