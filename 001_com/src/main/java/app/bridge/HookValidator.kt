/*
 * Checks whether the hooks declared by the loaded mods can coexist, and whether each resolved
 * conflict a mod declares matches hooks that really collide. validateHooks groups the unresolved
 * claims by hook key and applies rules by mechanism and behavior. It then checks patch ranges
 * against each other and against function-hook addresses in the same library. validateResolutions
 * applies similar collision rules to each declared mod pair, drops pairs touching already-resolved
 * hook ids and returns the rest grouped by owner pair. Every failure is raised through require as
 * an IllegalArgumentException.
 */
package app.bridge

object HookValidator {
    val gameLibs = setOf("libMBExpMobile.so", "libfmodex.so")
    val hookLibs = setOf("libmodlauncher.so", "libbytehook.so", "libshadowhook.so")
    val symbolPrefixes = listOf("gl", "egl", "__android_log_", "AConfiguration_get", "AInputEvent_get", "AKeyEvent_get", "AMotionEvent_get", "ANativeWindow_get")
    val libcSymbols = setOf("__aeabi_memcpy", "__aeabi_memmove", "__aeabi_memset", "acosf", "asinf", "atan2f", "atanf", "atoi", "calloc", "ceilf", "clock_gettime", "cosf", "difftime", "exp2f", "expf", "floorf", "fmodf", "free", "gettimeofday", "gmtime_r", "logf", "malloc", "memchr", "memcmp", "memcpy", "memmove", "memrchr", "memset", "powf", "pthread_cond_broadcast", "pthread_cond_signal", "pthread_cond_timedwait", "pthread_cond_wait", "pthread_mutex_lock", "pthread_mutex_trylock", "pthread_mutex_unlock", "realloc", "sinf", "snprintf", "sprintf", "sqrtf", "sscanf", "strcasecmp", "strcat", "strchr", "strcmp", "strcpy", "strdup", "strftime", "strlcat", "strlen", "strncasecmp", "strncat", "strncmp", "strncpy", "strrchr", "strstr", "strtod", "strtok", "strtok_r", "strtol", "strtoll", "strtoul", "tanf", "time", "tolower", "towlower", "towupper", "usleep", "vsnprintf", "vsprintf")

    /**
     * Ranges are half-open [offset, offset+length): offset 0x100 length 16 overlaps offset 0x10C
     * but not offset 0x110. A null offset or length throws from checkNotNull, and addExact throws
     * ArithmeticException on Long overflow.
     */
    fun rangesOverlap(a: HookDeclaration, b: HookDeclaration): Boolean { val aStart = checkNotNull(a.offset); val bStart = checkNotNull(b.offset); val aEnd = Math.addExact(aStart, checkNotNull(a.length).toLong()); return aStart < Math.addExact(bStart, checkNotNull(b.length).toLong()) && bStart < aEnd }

    // Breadth-first walk over the dependency edges; true when target can be reached from start.
    fun reaches(start: String, target: String, depends: Map<String, Set<String>>): Boolean {
        val queue = ArrayDeque<String>()
        val visited = linkedSetOf<String>()
        queue.addLast(start)
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            // The visited set keeps cycles from looping, so each id is expanded once; since start
            // is marked first, reaches(x, x) is always false.
            if (visited.add(id)) {
                if (id == target && id != start) return true
                // An id with no entry in depends has no outgoing edges.
                for (next in depends[id].orEmpty()) queue.addLast(next)
            }
        }
        return false
    }

    fun validateHooks(load: List<ModModuleRecord>, depends: Map<String, Set<String>>, resolvedHookIds: Set<String>) {
        val active = ArrayList<Claim>()
        for (mod in load) {
            // A hook is skipped when its "modId/hookId" string is in resolvedHookIds.
            active += mod.manifest.hooks.filterNot { "${mod.manifest.id}/${it.id}" in resolvedHookIds }.map { Claim(mod.manifest, it) }
        }
        val byKey = active.groupBy { it.hook.key() }
        // Only keys claimed by two or more hooks need checking.
        val collisions = byKey.values.filter { it.size > 1 }
        collisions.forEach { group ->
            val mechanism = group.first().hook.mechanism
            require(group.all { it.hook.mechanism == mechanism }) { "mixed hook target collision" }
            // A single non-CHAIN function hook on a shared key fails the whole group.
            if (mechanism == HookMechanism.FUNCTION) require(group.all { it.hook.behavior == HookBehavior.CHAIN }) { "function hook conflict at ${group.first().hook.key()}: ${group.joinToString { "${it.owner.id}/${it.hook.id}" }}" }
            if (mechanism == HookMechanism.IMPORT) {
                require(group.none { it.hook.behavior == HookBehavior.EXCLUSIVE }) { "exclusive import-hook conflict at ${group.first().hook.key()}" }
                if (group.any { it.hook.behavior == HookBehavior.REPLACE }) {
                    // With any REPLACE present, each pair needs a compatibility listing on at
                    // least one side plus a dependency path in either direction; for example, A
                    // lists B as compatible and B depends on A.
                    group.forEachIndexed { i, left -> group.drop(i + 1).forEach { right -> require((left.owner.id in right.owner.compatibility.compatible || right.owner.id in left.owner.compatibility.compatible) && (reaches(left.owner.id, right.owner.id, depends) || reaches(right.owner.id, left.owner.id, depends))) { "replacement hook conflict between ${left.owner.id} and ${right.owner.id}" } } }
                }
            }
        }
        // Each unordered pair is compared once, and patches in different libraries never conflict.
        val patches = active.filter { it.hook.mechanism == HookMechanism.PATCH }; patches.forEachIndexed { i, left -> patches.drop(i + 1).forEach { right -> require(left.hook.targetLibrary != right.hook.targetLibrary || !rangesOverlap(left.hook, right.hook)) { "overlapping patches from ${left.owner.id} and ${right.owner.id}" } } }
        val functions = active.filter { it.hook.mechanism == HookMechanism.FUNCTION && it.hook.offset != null }
        // A function address at or after a patch's start fails unless it lies at or past the patch
        // end: patch 0x200 length 8 rejects 0x204 and accepts 0x208.
        for (patch in patches) for (function in functions) { val addr = checkNotNull(function.hook.offset); if (patch.hook.targetLibrary == function.hook.targetLibrary && addr >= checkNotNull(patch.hook.offset)) require(addr >= Math.addExact(checkNotNull(patch.hook.offset), checkNotNull(patch.hook.length).toLong())) { "patch/function conflict between ${patch.owner.id} and ${function.owner.id}" } }
    }

    fun validateResolutions(load: List<ModModuleRecord>, depends: Map<String, Set<String>>, resolvedHookIds: Set<String>): List<ConflictOverride> {
        val enabled = load.mapTo(linkedSetOf()) { it.manifest.id }
        // Unlike validateHooks, this keeps every hook; resolved ids are filtered out only after
        // the emptiness check below.
        val claims = load.flatMap { mod -> mod.manifest.hooks.map { Claim(mod.manifest, it) } }
        // Resolved-conflict entries that name mods not in the load list are ignored.
        val pairs = load.flatMap { left -> left.manifest.resolvedConflicts.filter { it in enabled }.flatMap { right ->
            val conflicts = claims.filter { it.owner.id == left.manifest.id }.flatMap { leftClaim -> claims.filter { it.owner.id == right }.mapNotNull { rightClaim ->
                if (leftClaim.owner.id == rightClaim.owner.id) return@mapNotNull null
                val a = leftClaim.hook; val b = rightClaim.hook
                val rawCollision = when {
                    a.mechanism == HookMechanism.PATCH && b.mechanism == HookMechanism.PATCH -> a.targetLibrary == b.targetLibrary && rangesOverlap(a, b)
                    a.mechanism != b.mechanism -> {
                        // The patch is whichever claim uses PATCH, and the function is the other
                        // claim; if neither uses PATCH there is no collision.
                        val patch = if (a.mechanism == HookMechanism.PATCH) leftClaim else if (b.mechanism == HookMechanism.PATCH) rightClaim else null
                        val function = leftClaim.takeIf { patch === rightClaim } ?: rightClaim
                        val address = function.hook.offset
                        if (patch == null || function.hook.mechanism != HookMechanism.FUNCTION || address == null || patch.hook.targetLibrary != function.hook.targetLibrary) false
                        else { val start = checkNotNull(patch.hook.offset); address in start..<Math.addExact(start, checkNotNull(patch.hook.length).toLong()) }
                    }
                    // From here both claims share a mechanism, so differing keys cannot collide.
                    a.key() != b.key() -> false
                    a.mechanism == HookMechanism.FUNCTION -> !(a.behavior == HookBehavior.CHAIN && b.behavior == HookBehavior.CHAIN)
                    a.mechanism == HookMechanism.IMPORT -> a.behavior == HookBehavior.EXCLUSIVE || b.behavior == HookBehavior.EXCLUSIVE || ((a.behavior == HookBehavior.REPLACE || b.behavior == HookBehavior.REPLACE) && !((rightClaim.owner.id in leftClaim.owner.compatibility.compatible || leftClaim.owner.id in rightClaim.owner.compatibility.compatible) && (reaches(leftClaim.owner.id, rightClaim.owner.id, depends) || reaches(rightClaim.owner.id, leftClaim.owner.id, depends))))
                    else -> true
                }
                if (rawCollision) leftClaim to rightClaim else null
            } }
            // This runs before the resolvedHookIds filter, so a declaration whose collisions are
            // all resolved still passes here.
            require(conflicts.isNotEmpty()) { "${left.manifest.id} declares $right as resolved, but their hooks do not conflict" }
            conflicts
        } }.filterNot { (a, b) -> a.key in resolvedHookIds || b.key in resolvedHookIds }
        // Rejects any claim key that appears both as an overriding first and an overridden second,
        // as in pairs (x, y) and (y, z) sharing y.
        require(pairs.map(Pair<Claim, Claim>::first).map(Claim::key).toMutableSet().apply { retainAll(pairs.map(Pair<Claim, Claim>::second).map(Claim::key).toSet()) }.isEmpty()) { "resolved-conflict chains or cycles are not supported: ${pairs.map(Pair<Claim, Claim>::first).map(Claim::key).toMutableSet().apply { retainAll(pairs.map(Pair<Claim, Claim>::second).map(Claim::key).toSet()) }.sorted().joinToString()}" }
        // One override is made per ordered (declaring mod, other mod) pair, listing the distinct
        // ids of the other mod's colliding hooks.
        return pairs.groupBy { it.first.owner.id to it.second.owner.id }.map { (owners, conflicts) -> ConflictOverride(owners.first, owners.second, conflicts.map { it.second.hook.id }.distinct()) }
    }
}
