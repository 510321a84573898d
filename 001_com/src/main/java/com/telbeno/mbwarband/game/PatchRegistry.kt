/*
 * Holds a fixed set of module patches and checks and applies their byte-level text replacements to
 * files inside a game module folder. findPatches picks entries for a module id; patchStatus and
 * checkPatchStatus locate the target file with findTargetFile and classify its contents with
 * getPatchStatus as APPLIED, AVAILABLE or NOT_APPLICABLE. applyPatch must see AVAILABLE from that
 * same check before editing, because it relies on every find string occurring exactly once. It
 * then splices the edits into the raw bytes and writes the result through a temporary file that is
 * renamed over the original. encodeInt and buildPatchPattern build the length-prefixed binary
 * strings that several entries search for inside .brf resource files.
 */
package com.telbeno.mbwarband.game

import java.io.File
import java.nio.charset.Charset

/**
 * The built-in patches, looked up by module id through [findPatches].
 */
object PatchRegistry {
    /**
     * Built once when the object is first used, in this order, which findPatches keeps. Entries
     * whose code is a StringReplace can be checked and applied; the PackUpdate entry always gets
     * NOT_APPLICABLE from patchStatus, so applyPatch throws for it. The trailing integer of each
     * entry is only passed to the ModulePatch constructor here.
     */
    val patches: List<ModulePatch> = listOf(
        // Restores the female hand LOD mesh names in Resource/body_meshes.brf.
        ModulePatch(
            "raw.restore-female-hand-lods",
            "",
            mapOf(
                "" to "Undo the female hand patch and restore the original hand meshes.",
                "" to "Deshace el parche de manos femeninas y restaura las mallas originales.",
                "" to "Отменяет патч женских кистей и восстанавливает исходные модели.",
            ),
            StringReplace(
                file = "Resource/body_meshes.brf",
                edits = listOf("f_handL", "f_handR").flatMap { handName ->
                    val costumesLodTag = encodeInt(0x00030000) + encodeInt("costumes_lod".length) + "costumes_lod"
                    (1..3).map { lod ->
                        val missingLod = handName + "" + lod
                        // The find pattern is a 4-byte little-endian length, then the name's
                        // chars, then the shared tag. The tag itself is encodeInt(0x00030000),
                        // then encodeInt(12) for the 12 chars of "costumes_lod" (chars 0x0C, 0, 0,
                        // 0), then the text.
                        val find = encodeInt(missingLod.length) + missingLod + costumesLodTag
                        // The replacement name goes through the same layout as the find name.
                        val originalLod = handName + "" + lod
                        // The length prefix is recomputed from the replacement name, so the prefix
                        // always matches the name that follows it, even if the two names differ in
                        // length.
                        val replace = encodeInt(originalLod.length) + originalLod + costumesLodTag
                        // One edit per hand and LOD level: flatMap over 2 hand names times map
                        // over 1..3 gives 6 edits in the file.
                        TextEdit(find, replace)
                    }
                }
            ),
            16
        ),
        // Makes the reports world map open on phones and adds a see-through sea.
        ModulePatch(
            "", "",
            mapOf(
                "" to "Makes the reports world map open on phones, with a see-through sea.",
                "" to "El mapa del mundo de los informes se abre en el móvil, con el mar transparente.",
                "" to "Карта мира в отчётах открывается на телефоне, море прозрачное.",
                "" to "ফোনে রিপোর্টের বিশ্ব মানচিত্র খোলে, সমুদ্র স্বচ্ছ দেখায়।",
                "" to "Mapa světa v přehledech se otevře na telefonu, moře je průhledné.",
                "" to "Die Weltkarte der Berichte öffnet sich auf dem Handy, das Meer ist durchsichtig.",
                "" to "Ο παγκόσμιος χάρτης των αναφορών ανοίγει στο κινητό, με διαφανή θάλασσα.",
                "" to "La carte du monde des rapports s'ouvre sur téléphone, avec une mer transparente.",
                "" to "रिपोर्ट वाला विश्व मानचित्र फ़ोन पर खुलता है, और समुद्र पारदर्शी दिखता है।",
                "" to "Peta dunia pada laporan dapat dibuka di ponsel, dengan laut yang transparan.",
                "" to "La mappa del mondo dei rapporti si apre sul telefono, con il mare trasparente.",
                "" to "報告の世界地図をスマホで開けるようになり、海が透けて見えます。",
                "" to "보고서의 세계 지도를 휴대폰에서 열 수 있고, 바다가 비쳐 보입니다.",
                "" to "Mapa świata w raportach otwiera się na telefonie, a morze jest przezroczyste.",
                "" to "O mapa-múndi dos relatórios abre no celular, com o mar transparente.",
                "" to "",
                "" to "Raporlardaki dünya haritası telefonda açılır, deniz saydam olur.",
                "" to "Bản đồ thế giới trong báo cáo mở được trên điện thoại, biển trong suốt.",
                "" to "报告中的世界地图可在手机上打开，海洋为半透明。",
                "" to "報告中的世界地圖可在手機上開啟，海洋為半透明。",
            ),
            StringReplace(
                file = "presentations.txt",
                edits = listOf(
                    TextEdit(
                        "",
                        ""
                    ),
                    TextEdit(
                        "",
                        ""
                    ),
                    TextEdit(
                        "",
                        ""
                    ),
                    TextEdit("", "")
                )
            ),
            48
        ),
        // Speeds up the lords-by-relation list.
        ModulePatch(
            "sott.lord-relations", "Shadow_of_twisted_time",
            mapOf(
                "" to "The lords-by-relation list opens and responds much faster.",
                "" to "La lista de señores por relación se abre y responde mucho más rápido.",
                "" to "Список лордов по отношениям открывается и откликается намного быстрее.",
                "" to "সম্পর্ক অনুযায়ী লর্ডদের তালিকা অনেক দ্রুত খোলে ও সাড়া দেয়।",
                "" to "",
                "" to "Die Liste der Lords nach Beziehung öffnet sich und reagiert viel schneller.",
                "" to "Η λίστα των αρχόντων κατά σχέση ανοίγει και ανταποκρίνεται πολύ πιο γρήγορα.",
                "" to "La liste des seigneurs par relation s'ouvre et réagit bien plus vite.",
                "" to "संबंध के अनुसार लॉर्ड्स की सूची बहुत तेज़ी से खुलती और प्रतिक्रिया देती है।",
                "" to "Daftar bangsawan menurut hubungan terbuka dan merespons jauh lebih cepat.",
                "" to "L'elenco dei signori per relazione si apre e risponde molto più velocemente.",
                "" to "関係順の領主一覧がずっと速く開き、操作にも素早く反応します。",
                "" to "관계순 영주 목록이 훨씬 빠르게 열리고 반응합니다.",
                "" to "Lista lordów według relacji otwiera się i reaguje znacznie szybciej.",
                "" to "A lista de lordes por relação abre e responde muito mais rápido.",
                "" to "",
                "" to "İlişkiye göre lordlar listesi çok daha hızlı açılır ve tepki verir.",
                "" to "Danh sách lãnh chúa theo quan hệ mở và phản hồi nhanh hơn nhiều.",
                "" to "按关系排列的领主列表打开和响应都快得多。",
                "" to "依關係排列的領主列表開啟和回應都快得多。",
            ),
            StringReplace(
                file = "scripts.txt",
                edits = listOf(
                    TextEdit(
                        "fill_relation_canditate_list_for_presentation -1\r\n 229 ",
                        "fill_relation_canditate_list_for_presentation -1\r\n 234 "
                    ),
                    TextEdit("", "")
                )
            ),
            48
        ),
        // Speeds up the faction relations report.
        ModulePatch(
            "sott.faction-relations", "Shadow_of_twisted_time",
            mapOf(
                "" to "The faction relations report opens faster.",
                "" to "El informe de relaciones entre facciones se abre más rápido.",
                "" to "Отчёт об отношениях фракций открывается быстрее.",
                "" to "দলগুলোর সম্পর্কের প্রতিবেদন দ্রুত খোলে।",
                "" to "",
                "" to "Der Bericht über die Beziehungen der Fraktionen öffnet sich schneller.",
                "" to "Η αναφορά σχέσεων των φατριών ανοίγει πιο γρήγορα.",
                "" to "Le rapport des relations entre factions s'ouvre plus vite.",
                "" to "गुटों के संबंधों की रिपोर्ट तेज़ी से खुलती है।",
                "" to "Laporan hubungan faksi terbuka lebih cepat.",
                "" to "Il rapporto sulle relazioni tra fazioni si apre più velocemente.",
                "" to "勢力関係の報告が速く開きます。",
                "" to "세력 관계 보고서가 더 빨리 열립니다.",
                "" to "",
                "" to "O relatório de relações entre facções abre mais rápido.",
                "" to "",
                "" to "Grup ilişkileri raporu daha hızlı açılır.",
                "" to "",
                "" to "派系关系报告打开得更快。",
                "" to "派系關係報告開啟得更快。",
            ),
            StringReplace(
                file = "presentations.txt",
                edits = listOf(
                    TextEdit(
                        "prsnt_jdoe_faction_relations_report 0 826 3\r\n-60.000000  401 ",
                        "prsnt_jdoe_faction_relations_report 0 826 3\r\n-60.000000  418 "
                    ),
                    TextEdit("", ""),
                    TextEdit("", "")
                )
            ),
            48
        ),
        // Stops tapping far away on the world map from turning the screen black.
        ModulePatch(
            "sott.map-top-panel", "Shadow_of_twisted_time",
            mapOf(
                "" to "Tapping far away on the world map no longer turns the screen black.",
                "" to "Tocar lejos en el mapa del mundo ya no pone la pantalla en negro.",
                "" to "Нажатие на дальнюю точку карты мира больше не делает экран чёрным.",
                "" to "বিশ্ব মানচিত্রে দূরে ট্যাপ করলে আর স্ক্রিন কালো হয় না।",
                "" to "",
                "" to "Ein Tippen in die Ferne auf der Weltkarte macht den Bildschirm nicht mehr schwarz.",
                "" to "Το πάτημα μακριά στον παγκόσμιο χάρτη δεν μαυρίζει πια την οθόνη.",
                "" to "Toucher au loin sur la carte du monde ne rend plus l'écran noir.",
                "" to "विश्व मानचित्र पर दूर टैप करने से अब स्क्रीन काली नहीं होती।",
                "" to "Mengetuk titik jauh di peta dunia tidak lagi membuat layar hitam.",
                "" to "Toccare lontano sulla mappa del mondo non rende più nero lo schermo.",
                "" to "ワールドマップの遠くをタップしても画面が黒くならなくなります。",
                "" to "월드맵의 먼 곳을 눌러도 더 이상 화면이 검게 변하지 않습니다.",
                "" to "Stuknięcie w odległy punkt mapy świata nie zaczernia już ekranu.",
                "" to "Tocar longe no mapa-múndi não deixa mais a tela preta.",
                "" to "",
                "" to "Dünya haritasında uzağa dokunmak artık ekranı karartmaz.",
                "" to "",
                "" to "点击世界地图远处不再导致黑屏。",
                "" to "點擊世界地圖遠處不再導致黑屏。",
            ),
            StringReplace(
                file = "triggers.txt",
                edits = listOf(
                    TextEdit(
                        "",
                        ""
                    )
                )
            ),
            48
        ),
        // Ends the opening village scene instead of running forever.
        ModulePatch(
            "sott.intro-end", "Shadow_of_twisted_time",
            mapOf(
                "" to "The opening village scene ends instead of running forever.",
                "" to "La escena inicial de la aldea termina en lugar de durar para siempre.",
                "" to "Вступительная сцена в деревне заканчивается, а не длится бесконечно.",
                "" to "শুরুর গ্রামের দৃশ্য আর অনন্তকাল চলে না, শেষ হয়।",
                "" to "Úvodní scéna ve vesnici skončí, místo aby běžela donekonečna.",
                "" to "Die Dorfszene zu Beginn endet, statt endlos weiterzulaufen.",
                "" to "Η αρχική σκηνή στο χωριό τελειώνει αντί να συνεχίζεται για πάντα.",
                "" to "La scène d'ouverture au village se termine au lieu de durer sans fin.",
                "" to "शुरुआती गाँव का दृश्य अब अंतहीन नहीं चलता, ख़त्म हो जाता है।",
                "" to "Adegan desa pembuka kini berakhir, tidak berjalan tanpa henti.",
                "" to "La scena iniziale del villaggio finisce invece di durare per sempre.",
                "" to "冒頭の村のシーンが終わらない問題を修正します。",
                "" to "시작 마을 장면이 끝없이 이어지지 않고 끝납니다.",
                "" to "",
                "" to "A cena inicial da aldeia termina em vez de durar para sempre.",
                "" to "",
                "" to "Açılıştaki köy sahnesi sonsuza dek sürmek yerine sona erer.",
                "" to "",
                "" to "开场村庄场景会正常结束，不再无限持续。",
                "" to "開場村莊場景會正常結束，不再無限持續。",
            ),
            StringReplace(
                file = "mission_templates.txt",
                edits = listOf(
                    TextEdit(
                        "",
                        ""
                    )
                )
            ),
            48
        ),
        // Fixes the world-map water materials in Resource/materials.brf.
        ModulePatch(
            "", "A_World_of_Ice_and_Fire",
            mapOf(
                "" to "Fixes the white world-map sea and the frozen pattern on rivers.",
                "" to "Corrige el mar blanco del mapa del mundo y el patrón congelado de los ríos.",
                "" to "Исправляет белое море на карте мира и застывший узор на реках.",
            ),
            StringReplace(
                file = "Resource/materials.brf",
                edits = listOf("map_bridge", "map_river", "map_ocean").map { meshName ->
                    val shader = if (meshName == "map_ocean") "map_water_new_high_shader" else "map_water_river_new_high_shader"
                    // All three map meshes share flag value 0x05002100. map_ocean takes the ocean
                    // shader and the other two the river shader. Find and replace differ only in
                    // the last texture name, krag_foam_2 versus ocean.
                    TextEdit(buildPatchPattern(meshName, 0x05002100, shader, "krag_foam_2"), buildPatchPattern(meshName, 0x05002100, shader, "ocean"))
                } + listOf("river", "river_mud", "water_river", "water_oma", "outer_terrain_water").map { meshName ->
                    val color = if (meshName == "outer_terrain_water") 0x0500012C else 0x05000124
                    // outer_terrain_water gets its own shader here, just as it gets its own color
                    // value above; the other four names share parallax_water.
                    val shader = if (meshName == "outer_terrain_water") "outer_terrain_water_shader" else "parallax_water"
                    // Only names starting with "water_" take the first branch. The chosen suffix
                    // is appended to every texture name in both the find and the replacement
                    // pattern.
                    val suffix = if (meshName.startsWith("water_")) "" else ""
                    // The two leading texture names are identical in find and replace. They are
                    // spread into buildPatchPattern ahead of the last name.
                    val streams = listOf("krag_waterbump", "krag_water_parallax_bump").map { "$it$suffix" }
                    // Only the final texture name changes, so each of the five meshes yields one
                    // edit; together with the three map meshes above, this patch has 8 edits.
                    TextEdit(
                        buildPatchPattern(meshName, color, shader, *streams.toTypedArray(), "krag_water_parallax_bump_2$suffix"),
                        buildPatchPattern(meshName, color, shader, *streams.toTypedArray(), "waterbump")
                    )
                }
            ),
            32
        ),
        // Fixes the "invalid party id" script error after battles.
        ModulePatch(
            "1860s.political-consequences", "1860sOldAmerica",
            mapOf("" to "Fixes the \"invalid party id\" script error after battles.", "" to "Corrige el error de script \"invalid party id\" tras las batallas.", "" to "Исправляет ошибку скрипта \"invalid party id\" после сражений."),
            StringReplace(file = "scripts.txt", edits = listOf(TextEdit("", ""))),
            32
        ),
        // Fixes the invalid troop ID error in the faction strength report.
        ModulePatch(
            "perisno.faction-strength", "Perisno",
            mapOf("" to "Fixes the invalid troop ID error in the faction strength report.", "" to "Corrige el error de identificador de tropa no válido en el informe de fuerza de la facción.", "" to "Исправляет ошибку недопустимого идентификатора бойца в отчёте о силе фракции."),
            StringReplace(file = "presentations.txt", edits = listOf(TextEdit("", ""), TextEdit("", ""))),
            32
        ),
        // Notice that the installed Russian translation pack is outdated.
        ModulePatch(
            "ru-native.update",
            "Native|Calradia",
            mapOf(
                "" to "The installed Russian translation pack is outdated. Install the updated one.",
                "" to "Установленный русский пакет перевода устарел. Установите обновлённый.",
            ),
            PackUpdate(),
            48
        )
    )

    /** The charset patch files are read in. */
    val charset: Charset = Charsets.UTF_8

    /**
     * Selects the patches whose module id has a part equal (ignoring case) to [moduleId];
     * none when [moduleId] is null.
     */
    fun findPatches(moduleId: String?): List<ModulePatch> {
        // A missing module id matches nothing rather than everything.
        if (moduleId == null) return emptyList()
        // The module id is split into parts, and a patch matches when any part equals the given id
        // ignoring case. Matches keep their order from patches.
        return patches.filter { patch ->
            patch.moduleId.split(*charArrayOf()).any { it.equals(moduleId, ignoreCase = true) }
        }
    }

    /**
     * Finds the [StringReplace]'s target file (located inside [moduleDir] by matching path
     * segments) and returns its status. Any error or missing file yields [PatchStatus.NOT_APPLICABLE]
     * rather than throwing.
     */
    fun checkPatchStatus(target: StringReplace, moduleDir: File): PatchStatus {
        // A target file that cannot be found is reported the same way as content that does not
        // match.
        val file = findTargetFile(target, moduleDir) ?: return PatchStatus.NOT_APPLICABLE
        // Both the read and the classification run inside runCatching, so any I/O or decoding
        // exception becomes NOT_APPLICABLE. The text is decoded with charset, which is the same
        // charset applyPatch uses to turn the edit strings into bytes.
        return runCatching { getPatchStatus(target, file.readBytes().toString(charset)) }.getOrDefault(PatchStatus.NOT_APPLICABLE)
    }

    /**
     * Classifies a file's [content] relative to [target]'s edits: APPLIED if every edit's replacement
     * string is present, AVAILABLE if each edit's find string occurs exactly once, else NOT_APPLICABLE.
     */
    fun getPatchStatus(target: StringReplace, content: String): PatchStatus {
        // Every edit targets the single file named in target, so all of them are checked against
        // the same content.
        val edits = target.edits
        // Nothing to replace counts as applied.
        if (edits.isEmpty()) {
            // With no edits there is nothing to do, and applyPatch returns early without touching
            // the file.
            return PatchStatus.APPLIED
        }
        // This is checked before the find counts, so an already patched file reports APPLIED even
        // if some find strings still occur in it.
        if (edits.all { content.contains(it.replace) }) return PatchStatus.APPLIED
        // Each find string has to occur exactly once; counting stops at two.
        for (edit in edits) {
            // Each find string is counted on its own; the first edit that fails decides the
            // result.
            val find = edit.find
            // indexOf gives -1 when the text is absent, which leaves found at 0 and rejects the
            // patch.
            var first = content.indexOf(find)
            // Counts occurrences of this find string, capped at 2 by the loop.
            var found = 0
            // The search resumes after the end of the previous match, so overlapping matches are
            // not counted. For find "aa" in "aaa": a match at 0 gives found = 1, the next search
            // from 2 finds nothing, and found stays 1. For "ab" in "abab": matches at 0 and 2 give
            // found = 2.
            while (first >= 0 && found < 2) { found++; first = content.indexOf(find, first + find.length) }
            // Zero matches means there is nothing to replace, and two or more means the target is
            // ambiguous; either way the patch is refused.
            if (found != 1) return PatchStatus.NOT_APPLICABLE
        }
        // Reaching here means each find string occurs exactly once, which is what lets applyPatch
        // use replaceFirst.
        return PatchStatus.AVAILABLE
    }

    /**
     * Walks [target]'s directory path under [moduleDir] without its last element, matching each
     * directory by name ignoring case, then lists the final directory for a file whose name equals
     * that last element and that is at most 64 MB. Returns null as soon as any path segment has no
     * matching child directory, or the final listing has no matching file.
     */
    fun findTargetFile(target: StringReplace, moduleDir: File): File? {
        // Path segments of the target file relative to the module folder; the last one is the file
        // name.
        val segments = target.file.split(*charArrayOf())
        // The walk starts at the module folder and moves down one matching directory per segment.
        var curr = moduleDir
        // Every segment except the last must name a directory.
        for (dir in segments.dropLast(1)) {
            // listFiles gives null when curr cannot be listed, and the safe call then ends the
            // walk with null.
            val children = curr.listFiles()
            // Takes the first directory whose name matches ignoring case, in listing order. If two
            // names differ only in case, the one listed first is used.
            curr = children?.firstOrNull { it.isDirectory && it.name.equals(dir, ignoreCase = true) } ?: return null
        }
        // The final directory is listed the same way, with null handled by the safe call below.
        val children = curr.listFiles()
        // Only a regular file matches, never a directory with the same name.
        return children?.firstOrNull {
            // The size cap is 64 × 1024 × 1024 = 67108864 bytes. It bounds the whole-file reads
            // done in checkPatchStatus and applyPatch, which both find the file through this
            // method.
            it.isFile && it.name.equals(segments.last(), ignoreCase = true) && it.length() <= 67108864L // files above 64 MB are skipped
        }
    }

    /** The status of [patch] for the module in [moduleDir]; only text replacements can apply. */
    fun patchStatus(patch: ModulePatch, moduleDir: File): PatchStatus =
        (patch.code as? StringReplace)?.let { checkPatchStatus(it, moduleDir) } ?: PatchStatus.NOT_APPLICABLE

    /**
     * Applies [patch] to the module in [moduleDir]: each find string, which occurs exactly once,
     * becomes its replacement. An applied patch is left as it is. The bytes around the edits are
     * kept as they are, so binary files stay intact.
     */
    fun applyPatch(patch: ModulePatch, moduleDir: File) {
        // The status is read fresh from disk on each call, so a file already changed by an earlier
        // call is seen as it is now.
        when (patchStatus(patch, moduleDir)) {
            // Applying an already applied patch does nothing, so repeated calls leave the file
            // unchanged.
            PatchStatus.APPLIED -> return
            // Missing files, ambiguous or absent find strings, and non-StringReplace codes all end
            // here with an exception.
            PatchStatus.NOT_APPLICABLE -> throw IllegalStateException("the patch does not apply to this module")
            // AVAILABLE is the only status that goes on to write the file.
            PatchStatus.AVAILABLE -> {}
        }
        // AVAILABLE can only come from a StringReplace, because patchStatus maps every other code
        // to NOT_APPLICABLE, so the cast holds here.
        val target = patch.code as StringReplace
        // The file is looked up again by the same path walk used in the status check. The !!
        // throws if the file is no longer found.
        val file = findTargetFile(target, moduleDir)!!
        // ISO-8859-1 maps each byte to one char, so the edits are spliced into the raw bytes.
        fun raw(text: String) = String(text.toByteArray(charset), Charsets.ISO_8859_1)
        // Each byte becomes one char from 0 to 255, so bytes that are not valid text round-trip
        // unchanged when written back.
        var content = String(file.readBytes(), Charsets.ISO_8859_1)
        // Edits run in list order, each on the result of the previous one, and replaceFirst
        // replaces the literal text. raw turns each edit into the same one-char-per-byte form, so
        // matching is byte by byte; a two-byte UTF-8 character in an edit becomes two chars here.
        for (edit in target.edits) content = content.replaceFirst(raw(edit.find), raw(edit.replace))
        // The new content goes to a sibling file first, so a failed write leaves the original file
        // as it was.
        val temp = File(file.path + ".tmp")
        // Encoding back with ISO-8859-1 turns each char into its original byte value.
        temp.writeBytes(content.toByteArray(Charsets.ISO_8859_1))
        // renameTo reports failure by returning false, which check turns into an
        // IllegalStateException naming the file.
        check(temp.renameTo(file)) { "could not write ${file.name}" }
    }

    /** Encodes [i] as four little-endian bytes, one char per byte. */
    fun encodeInt(i: Int): String = CharArray(4) { ((i ushr (8 * it)) and 0xFF).toChar() }.concatToString()

    /** Builds the binary pattern of a material entry from its name, flags, shader and texture names. */
    fun buildPatchPattern(meshId: String, flags: Int, shader: String, vararg bump: String): String {
        // Layout: name length, name, the flags as four raw bytes with no length prefix, then the
        // shader and each texture name, each with its own length prefix. Example: meshId "river"
        // with flags 0x05000124 gives chars 5, 0, 0, 0, then "river", then 0x24, 0x01, 0x00, 0x05,
        // then "parallax_water" with prefix 14, 0, 0, 0.
        return encodeInt(meshId.length) + meshId + encodeInt(flags) + listOf(shader).plus(bump).joinToString("") { "${encodeInt(it.length)}$it" }
    }

}
