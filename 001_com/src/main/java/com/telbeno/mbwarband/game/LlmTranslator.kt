/*
 * Translates game text lines through a chat-completions HTTP endpoint and appends accepted
 * translations to per-file key|value outputs in each batch's directory. translate drives the work:
 * it asks requestTranslation for a reply, which builds system and user prompts and posts them
 * through postChat with retries. translate then parses the reply as numbered text or as a JSON
 * object, cleans and checks each line, writes accepted lines and asks again for rejected ones, for
 * up to three rounds. Token, request, retry and failure counts build up in usage, which is saved
 * to statsFile after every attempt and reported by publishProgress. stopRequested is an atomic
 * flag and connection a volatile field, so other threads can read them while a request runs; a set
 * flag ends retries and rounds.
 */
package com.telbeno.mbwarband.game

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One translator serves a whole set of batches. usage, backedUpPaths, glossary and tokenLimitKey
 * persist across calls to translate, so later requests see earlier glossary entries and any
 * token-key switch.
 */
class LlmTranslator(
    internal val config: AiTranslationSettings,
    private val project: AiTranslationProgress,
    internal val batches: ArrayList<TranslationBatch>,
    private val statsFile: File,
    private val backupHandler: ModActionFunction
) {
    private val sourceLanguage: String = ModuleDataLoader.languageCode(project.source)
    private val targetLanguage: String = project.target
    private val responseFormat: ResponseFormat = config.mode
    internal val batchSize: Int = config.chunkSize
    /**
     * Key terms for every prompt come from the first batch whose enabled flag is false; when every
     * batch is enabled this is null and the prompt gets no key-term section.
     */
    private val firstBatch: TranslationBatch? = batches.firstOrNull { !it.enabled }
    /**
     * Checked before each HTTP post, after a failed attempt and at the end of each round; once
     * set, retries stop and no further rounds start.
     */
    val stopRequested = AtomicBoolean()

    /**
     * Volatile so a thread other than the posting one sees the current connection; it is set for
     * the life of one post and reset to null in postChat's finally block.
     */
    @Volatile
    var connection: HttpURLConnection? = null

    /**
     * Starts from the project's saved stats and is replaced by updated copies as tokens, requests,
     * retries and failures add up.
     */
    internal var usage: AiTranslationStats = project.stats
    /**
     * Paths already passed to backupHandler, so each output file is backed up at most once per
     * translator.
     */
    private val backedUpPaths = linkedSetOf<String>()
    /**
     * Supplies glossary pairs to the user prompt and receives every accepted translation, so lines
     * translated earlier steer later requests.
     */
    internal val glossary = ModSaveStore(0)
    /**
     * Name of the output-limit field in the request; postChat switches it to max_completion_tokens
     * after an HTTP 400 that mentions max_tokens, and it stays switched for all later requests.
     */
    private var tokenLimitKey = "max_tokens"

    /**
     * Builds the prompts and request for one group of lines, posts it up to three times and
     * returns the reply's message content, or an empty string when content is not a string.
     * previousErrors, keyed by entry key, adds last round's problems for lines that are asked
     * again.
     */
    private fun requestTranslation(
        entries: List<TextEntry>,
        previousErrors: Map<String, EntryResult>
    ): String {
        val systemPrompt = buildString {
            append(
                config.prePrompt
                    .replace("{source}", GameStorage.languageName(sourceLanguage))
                    .replace("{target}", GameStorage.languageName(targetLanguage))
            )
            append("\n\n")
            append(syntaxNotes)
            // Only the part before '-' is compared, so "ar-EG" counts as right to left through
            // "ar".
            if (targetLanguage.substringBefore('-') in rightToLeftLanguages) {
                append("\n- Right to left: type in reading order; never add direction marks (U+200E, U+200F, U+202A-U+202E, U+2066-U+2069).")
            }
            // Each entry text of that batch is paired with its stored option; entries with no
            // option are skipped.
            val keyTerms = firstBatch?.let { batch ->
                batch.entries.mapNotNull { entry ->
                    batch.options[entry.key]?.let { translation -> entry.text to translation }
                }
            }.orEmpty()
            if (keyTerms.isNotEmpty()) {
                append("\n\nKey terms (always translate these words this way, in the form the sentence needs):\n")
                keyTerms.forEach { (source, translation) ->
                    append(source).append(" = ").append(translation).append('\n')
                }
            }
            append("\n\n")
            append(
                when (responseFormat) {
                    ResponseFormat.SCHEMA -> "Answer with the JSON object asked for: under each line number repeat the original text unchanged as \"$sourceLanguage\", then give its translation as \"$targetLanguage\"."
                    ResponseFormat.TEXT -> "Answer one line per text line: number, dot, space, translation. Nothing else."
                }
            )
            // Notes that are blank after trimming add nothing.
            config.notes.trim().ifEmpty { null }?.let {
                append("\n\nNotes from the player:\n")
                append(it)
            }
        }

        val userPrompt = buildString {
            append("Text: ")
            // Only the first entry's lowercased label picks the description, so entries must not
            // be empty or first() throws; an unknown label falls back to "game text".
            append(
                when (entries.first().label.lowercase(Locale.ROOT)) {
                    "game_strings.csv" -> "game messages, notes and descriptions"
                    "quests.csv" -> "quest titles and descriptions (_text)"
                    "skills.csv" -> "skill names and their descriptions (_desc)"
                    "info_pages.csv" -> "encyclopedia page titles and texts (_text)"
                    "item_kinds.csv" -> "item names; _pl keys are plurals"
                    "item_modifiers.csv" -> "item quality words; %s is the item name"
                    "factions.csv" -> "faction names"
                    "parties.csv" -> "names of towns, castles, villages and parties"
                    "party_templates.csv" -> "names of party types"
                    "troops.csv" -> "names of characters and troop types; _pl keys are plurals"
                    "game_menus.csv" -> "game menu texts (menu_) and their options (mno_), shown as buttons; _door keys are entrance names"
                    "skins.csv" -> "face slider names in character creation"
                    "hints.csv" -> "tips shown while the game loads"
                    "quick_strings.csv" -> "short messages and labels"
                    "dialogs.csv" -> "conversation lines; a key is dlga_<state>:<next state> and tells who speaks and about what"
                    "launcher.csv" -> "texts of M&BTool, the game's companion app on Android: buttons, settings and their descriptions; M&BTool and mod names stay as they are"
                    "ui.csv", "ui_main_menu.csv" -> "the game's interface: buttons, labels and messages"
                    "uimain.csv" -> "the game's start screen and launcher texts"
                    "terms.csv" -> "key terms the whole translation will use: titles, feudal and game words, faction names. Give each one the usual word a player of a medieval game expects, in its base form"
                    else -> "game text"
                }
            )
            append('\n')

            // Keeps glossary pairs whose source appears as a whole word in any line, shortest
            // first and at most 60, so when more match, the longest ones are left out.
            val relevant = glossary.source.entries
                .filter { (source, _) ->
                    val content = entries.any { entry ->
                        containsWholeWord(entry.text, source)
                    }
                    entries.isNotEmpty() && content
                }
                .sortedBy { (source, _) -> source.length }
                .take(60)
                .map { (source, translation) -> source to translation }
            if (relevant.isNotEmpty()) {
                append("\nGlossary (use these translations):\n")
                for ((source, translation) in relevant) {
                    append(source).append(" = ").append(translation).append('\n')
                }
            }

            append("\nLines:\n")
            // Lines are numbered from 1 in list order, and replies are matched back by these
            // numbers; terms.csv lines are sent without the [key] prefix.
            entries.forEachIndexed { index, entry ->
                append(index + 1)
                append(". ")
                if (entry.label != "terms.csv") {
                    append('[')
                    append(entry.key)
                    append("] ")
                }
                append(entry.text)
                append('\n')
            }

            // Only lines listed in previousErrors get a note, under their number in this request.
            if (previousErrors.isNotEmpty()) {
                append("\nYour earlier translations of these lines were rejected. Translate them again and fix this:\n")
                entries.forEachIndexed { index, entry ->
                    previousErrors[entry.key]?.let { result ->
                        append(index + 1).append(": ").append(result.problems.joinToString("; ")).append('\n')
                    }
                }
            }
        }

        // Output budget: a fixed base, a share per line and twice the source length
        val sourceLength = entries.sumOf { it.text.length }
        // Example: 10 lines totalling 400 characters ask for 1024 + 320 + 800 = 2144 tokens.
        val requestTokens = 1024 + entries.size * 32 + sourceLength * 2
        val messages = JSONArray().put(
            JSONObject().put("role", "system").put("content", systemPrompt)
        ).put(
            JSONObject().put("role", "user").put("content", userPrompt)
        )
        val request = JSONObject()
            .put("model", config.model)
            .put("messages", messages)
            .put(tokenLimitKey, requestTokens)
        // In schema mode each line number "1" to "n" becomes a required object that holds the
        // source text as a constant and the translation as a free string, with no other keys
        // allowed, so a strict endpoint must echo each original and fill each translation.
        if (responseFormat == ResponseFormat.SCHEMA) {
            val translationProperties = JSONObject()
            entries.forEachIndexed { index, entry ->
                val languages = JSONObject()
                    .put(
                        sourceLanguage,
                        JSONObject().put("type", "string").put("const", entry.text)
                    )
                    .put(targetLanguage, JSONObject().put("type", "string"))
                translationProperties.put(
                    (index + 1).toString(),
                    JSONObject()
                        .put("type", "object")
                        .put("properties", languages)
                        .put("required", JSONArray().put(sourceLanguage).put(targetLanguage))
                        .put("additionalProperties", false)
                )
            }
            val translations = JSONObject()
                .put("type", "object")
                .put("properties", translationProperties)
                .put("required", JSONArray(entries.indices.map { (it + 1).toString() }))
                .put("additionalProperties", false)
            request.put(
                "response_format",
                JSONObject()
                    .put("type", "json_schema")
                    .put(
                        "json_schema",
                        JSONObject()
                            .put("name", "translations")
                            .put("strict", true)
                            .put("schema", translations)
                    )
            )
        }

        // Of the IOExceptions, only those that are not timeouts are retried, after waits of 5 s
        // and then 10 s; all other exceptions leave at once.
        for (attempt in 1..3) {
            try {
                val response = postChat(request)
                // Usage is recorded before the reply is checked, so tokens spent on cut-off or
                // refused replies still count.
                recordUsage(response.optJSONObject("usage"))
                val replyModel = response.optString("model")
                usage = usage.withModel(replyModel, true)
                val choice = response.getJSONArray("choices").getJSONObject(0)
                // A BatchTooLongException makes translate split the lines in half. It reaches the
                // caller only when a single line still does not fit.
                if (choice.optString("finish_reason") == "length") {
                    throw BatchTooLongException("the reply was cut off even for one line: the model's context or output limit is too small")
                }
                val message = choice.getJSONObject("message")
                (message.opt("refusal") as? String)?.takeIf { it.isNotBlank() }?.let {
                    throw IllegalStateException("the model refused: $it")
                }
                // A non-string content becomes "", which yields no numbered lines, so every line
                // is then rejected.
                return message.opt("content") as? String ?: ""
            } catch (error: SocketTimeoutException) {
                // A timeout is not retried. Unless a stop was requested, it becomes a
                // BatchTooLongException so translate splits the batch.
                throw if (stopRequested.get()) error
                else BatchTooLongException("the endpoint did not answer within 5 minutes, even for one line")
            } catch (error: IOException) {
                // The SocketTimeoutException catch must stay above this one: a timeout is also an
                // IOException and would otherwise be retried here.
                if (stopRequested.get() || attempt == 3) throw error
                Thread.sleep(5_000L * attempt)
            } finally {
                // Runs after every attempt, whether it returned or threw, so the stats file
                // follows each request.
                saveUsage()
            }
        }
        // Every attempt returns or throws by the third, so this line is never reached; it gives
        // the function a final statement.
        throw IllegalStateException("unreachable")
    }

    /**
     * Adds one reply's token counts to usage; a reply with no usage object changes nothing.
     */
    private fun recordUsage(value: JSONObject?) {
        if (value == null) {
            return
        }
        // Cached tokens come from prompt_tokens_details.cached_tokens when that object exists (0
        // if the field is missing), else from prompt_cache_hit_tokens; org.json's optLong gives 0
        // for absent keys.
        val cached = value.optJSONObject("prompt_tokens_details")?.optLong("cached_tokens")
            ?: value.optLong("prompt_cache_hit_tokens")
        usage = usage.copy(
            promptTokens = usage.promptTokens + value.optLong("prompt_tokens"),
            cachedTokens = usage.cachedTokens + cached,
            completionTokens = usage.completionTokens + value.optLong("completion_tokens")
        )
    }

    /**
     * Posts one JSON body and returns the parsed 2xx reply; other outcomes are sorted into
     * exception types that requestTranslation and translate handle differently.
     */
    @Throws(IOException::class, JSONException::class)
    private fun postChat(body: JSONObject): JSONObject {
        val base = config.endpoint.trim().trimEnd('/')
        // Trailing slashes are cut first, so a base ending in "/v1/" or "/v1" both gain
        // "/chat/completions"; a path that already ends that way is kept.
        val endpoint = if (base.endsWith("/chat/completions")) base else "$base/chat/completions"
        val httpConnection = URL(endpoint).openConnection() as HttpURLConnection
        // Published before the stop check, so other threads can see the connection from this point
        // on; the finally block clears it.
        connection = httpConnection
        try {
            if (stopRequested.get()) throw IOException("stopped")
            httpConnection.requestMethod = "POST"
            httpConnection.connectTimeout = 30_000
            // 300 000 ms is the five minutes named in requestTranslation's timeout message.
            httpConnection.readTimeout = 300_000
            httpConnection.doOutput = true
            httpConnection.setRequestProperty("Content-Type", "application/json")
            httpConnection.setRequestProperty("Accept", "application/json")
            // An empty key sends no Authorization header.
            if (config.apiKey.isNotEmpty()) {
                httpConnection.setRequestProperty("Authorization", "Bearer ${config.apiKey}")
            }
            httpConnection.outputStream.use {
                it.write(body.toString().toByteArray(Charsets.UTF_8))
            }
            // Counted once the body is written, before the status is known, so failed posts count
            // as requests too.
            usage = usage.copy(requests = usage.requests + 1)
            val httpCode = httpConnection.responseCode
            // errorStream can be null, in which case the body reads as empty.
            val stream = if (httpCode in 200..299) httpConnection.inputStream else httpConnection.errorStream
            val rawResponse = stream?.use {
                it.readBytes().toString(Charsets.UTF_8)
            }.orEmpty()
            if (httpCode in 200..299) {
                return JSONObject(rawResponse)
            }
            // The reason is the JSON error.message when present, else the first 300 characters of
            // the body, else the HTTP status message.
            val reason = runCatching {
                JSONObject(rawResponse).getJSONObject("error").getString("message")
            }.getOrNull() ?: rawResponse.take(300).let {
                if (it.isBlank()) httpConnection.responseMessage ?: "" else it
            }
            // Some models only accept max_completion_tokens; the IOException lets the caller retry with it
            if (httpCode == 400 && body.has("max_tokens") && reason.contains("max_tokens")) {
                tokenLimitKey = "max_completion_tokens"
                body.put("max_completion_tokens", body.remove("max_tokens"))
                throw IOException("HTTP $httpCode: $reason")
            }
            // A 400 whose reason mentions "context" in any case is treated as a batch that is too
            // long, so translate splits it.
            if (httpCode == 400 && reason.lowercase(Locale.ROOT).contains("context")) {
                throw BatchTooLongException("HTTP $httpCode: $reason")
            }
            // 429 and 5xx fall through to an IOException and are retried; other non-2xx codes
            // become IllegalStateException, which requestTranslation does not catch, so they end
            // the call to translate.
            if (httpCode != 429 && httpCode < 500) {
                throw IllegalStateException("HTTP $httpCode: $reason")
            }
            throw IOException("HTTP $httpCode: $reason")
        } finally {
            // Disconnect and clearing run on every path, including the stop check at the top.
            httpConnection.disconnect()
            connection = null
        }
    }

    /**
     * Overwrites statsFile with usage as JSON; write errors are swallowed so they never stop a
     * translation.
     */
    internal fun saveUsage() {
        runCatching {
            statsFile.writeText(usage.toJson().toString())
        }
    }

    /**
     * Translates one batch's entries in up to three rounds, each round asking again only for the
     * lines rejected in the last, with their problems attached; lines still rejected after round
     * three are added to usage.failed. entries must not be empty.
     */
    fun translate(batch: TranslationBatch, entries: List<TextEntry>) {
        var previousErrors: Map<String, EntryResult> = emptyMap()
        var pending = entries
        for (round in 0 until 3) {
            if (round > 0) {
                // Rounds after the first count as retries.
                usage = usage.copy(retries = usage.retries + 1)
            }
            val reply = try {
                requestTranslation(pending, previousErrors)
            } catch (error: BatchTooLongException) {
                if (pending.size == 1) throw error
                // Too long for one reply: translate each half on its own
                for (part in pending.chunked((pending.size + 1) / 2)) {
                    translate(batch, part)
                }
                return
            }

            val parsed: List<Pair<String?, List<String>>>? = when (responseFormat) {
                ResponseFormat.TEXT -> {
                    // Lines such as "3. text", "3) text" or "3: text" fill the map by number. A
                    // repeated number keeps its first text, and lastNumber stays on the number
                    // seen before the repeat.
                    val numbered = HashMap<Int, String>()
                    var lastNumber: Int? = null
                    for (line in reply.lineSequence()) {
                        val match = numberedLinePattern.matchEntire(line.trim())
                        if (match != null) {
                            val number = match.groupValues[1].toInt()
                            if (numbered.putIfAbsent(number, match.groupValues[2].trim()) == null) {
                                lastNumber = number
                            }
                            continue
                        }
                        // A line without a number continues the previous numbered line
                        if (!line.isBlank() && lastNumber != null) {
                            // lastNumber is set only after a successful put, so the stored value
                            // is never null here.
                            numbered[lastNumber] = numbered[lastNumber] + "\n" + line.trim()
                        }
                    }
                    // Reply number n goes to the nth pending entry, and an echoed "[key]" prefix
                    // is removed, so "2. [abc] Bonjour" for key abc gives "Bonjour"; a missing
                    // number gives null.
                    pending.mapIndexed { index, entry ->
                        numbered[index + 1]?.removePrefix("[" + entry.key + "]")?.trim() to emptyList<String>()
                    }
                }
                ResponseFormat.SCHEMA -> {
                    val json = runCatching {
                        // Text from the first '{' to the last '}' is parsed, so prose around the
                        // object is ignored; no brace or invalid JSON gives null, and every line
                        // then gets the same problem.
                        JSONObject(reply.substring(reply.indexOf('{'), reply.lastIndexOf('}') + 1))
                    }.getOrNull()
                    if (json == null) {
                        null
                    } else {
                        pending.mapIndexed { index, entry ->
                            val item = json.optJSONObject((index + 1).toString())
                            val repeated = item?.opt(sourceLanguage) as? String
                            // A present item whose repeated source differs from the original after
                            // normalizeLine is flagged; a missing item is left to the "no
                            // translation" check.
                            val problems = if (item != null &&
                                repeated?.let { normalizeLine(it) } != normalizeLine(entry.text)
                            ) {
                                listOf("the original under \"$sourceLanguage\" must be repeated unchanged")
                            } else {
                                emptyList()
                            }
                            val translated = (item?.opt(targetLanguage) as? String)?.trim()
                            translated to problems
                        }
                    }
                }
            }

            val results: List<EntryResult> = if (parsed == null) {
                pending.map { EntryResult(null, listOf("the reply was not the JSON object asked for")) }
            } else {
                pending.mapIndexed { index, entry ->
                    val (given, parseProblems) = parsed[index]
                    val original = entry.text
                    val cleaned: String? = if (given != null) {
                        var text: String = given
                        // Direction marks are dropped unless the original has some
                        if (original.none { it in TranslationValidator.bidiControls }) {
                            text = text.filterNot { it in TranslationValidator.bidiControls }
                        }
                        // Tabs become spaces unless the original has tabs.
                        if (!original.contains('\t')) {
                            text = text.replace('\t', ' ')
                        }
                        // Line breaks matched inside the reply become '^' when the original uses
                        // '^', else a space, so a multi-line answer stays one value.
                        val lineBreak = if (original.contains('^')) "^" else " "
                        var result = TranslationValidator.newlinePattern.replace(text.trim(), lineBreak)
                        result = TranslationValidator.leadingTagPattern.replace(result, "")
                        // Surrounding quotes are removed only when the original itself is not
                        // quoted.
                        if (TranslationValidator.isQuoted(result) && !TranslationValidator.isQuoted(original)) {
                            result = result.substring(1, result.length - 1).trim()
                        }
                        // repairTranslation gets the original's angle tags; a null result keeps
                        // the cleaned text.
                        TranslationValidator.repairTranslation(original, result, TranslationValidator.angleTagPattern.findAll(original).map { it.value }.toSet()) ?: result
                    } else {
                        null
                    }

                    val fileName = entry.label.lowercase(Locale.ROOT)
                    // A line of three or more words, outside the name files and terms.csv, that
                    // comes back equal to the original after trimming is rejected; shorter lines
                    // and names may stay unchanged.
                    val unchanged = fileName !in nameFileNames && fileName != "terms.csv" &&
                        TranslationValidator.countWords(original) >= 3 &&
                        cleaned?.trim() == original.trim()

                    // A null translation and a blank one get different problems; the other checks
                    // run only on non-blank text.
                    val problems: List<String> = if (cleaned == null) {
                        listOf("no translation was given")
                    } else if (cleaned.isBlank()) {
                        listOf("the translation is empty")
                    } else {
                        val found = ArrayList<String>()
                        if (cleaned.contains('|') && !original.contains('|')) {
                            found.add("it has the character |")
                        }
                        val keyPattern = TranslationValidator.bracketTagPattern
                        if (keyPattern.containsMatchIn(cleaned) && !keyPattern.containsMatchIn(original)) {
                            found.add("it has a [key]: the key is not part of the line")
                        }
                        val originalVariables = TranslationValidator.parsePlaceholders(original)
                        val translatedVariables = TranslationValidator.parsePlaceholders(cleaned)
                        // A null from parsePlaceholders means unpaired braces; when the original's
                        // own parse is null, the variable comparison is skipped.
                        if (translatedVariables == null) {
                            found.add("its { } braces do not pair up")
                        } else if (originalVariables != null) {
                            val expected = TranslationValidator.placeholderKeys(originalVariables)
                            val given = TranslationValidator.placeholderKeys(translatedVariables)
                            (expected - given).ifEmpty { null }?.let { missing ->
                                found.add("it lacks " + missing.joinToString(" ") { it } + " (copy variables unchanged)")
                            }
                            (given - expected).ifEmpty { null }?.let { extra ->
                                found.add("it has " + extra.joinToString(" ") { it } + ", which the original lacks")
                            }
                            // Choices are compared by the number of "{…/…}" items: fewer than the
                            // original is rejected and more is allowed, matching syntaxNotes,
                            // which lets the model add gender choices.
                            val translatedChoices = translatedVariables.count { it == "{…/…}" }
                            val originalChoices = originalVariables.count { it == "{…/…}" }
                            if (translatedChoices < originalChoices) {
                                found.add("it lost a {male/female} choice: keep both forms with /")
                            }
                        }
                        val originalBreaks = original.count { it == '^' }
                        val translatedBreaks = cleaned.count { it == '^' }
                        // These checks test only whether '^' is present: 2 breaks in the original
                        // and 1 in the translation pass.
                        if (originalBreaks > 0 && translatedBreaks == 0) {
                            found.add("it lost the ^ line breaks")
                        }
                        if (originalBreaks == 0 && translatedBreaks > 0) {
                            found.add("it has ^ line breaks the original lacks")
                        }
                        TranslationValidator.checkPlaceholderOrder(original, cleaned)?.let { found.add(it) }
                        val originalTags = TranslationChecks.tagPattern.findAll(original).map { it.value }.toList()
                        val translatedTags = TranslationChecks.tagPattern.findAll(cleaned).map { it.value }.toList()
                        // Tags must match the original's in number and order.
                        if (translatedTags != originalTags) {
                            found.add("it must keep the tags " + originalTags.joinToString(" ").ifEmpty { "(none)" })
                        }
                        found
                    }
                    // Parse problems come first, then content problems, then the untranslated
                    // note; a line is accepted only when this list is empty.
                    EntryResult(
                        cleaned,
                        parseProblems + problems +
                            listOfNotNull(if (unchanged) "it is the original, not a translation" else null)
                    )
                }
            }

            val acceptedIndices = pending.indices.filter { results[it].problems.isEmpty() }
            // The !! holds because a null translation always carries the "no translation was
            // given" problem.
            val accepted = acceptedIndices.map { pending[it] to results[it].translation!! }
            if (accepted.isNotEmpty()) {
                val directory = batch.directory
                if (!GameStorage.isDirectoryAt(directory)) {
                    if (!GameStorage.createDirectories(directory)) {
                        throw IllegalStateException("could not create " + directory.name)
                    }
                }
                // Only the first accepted line's label is checked when setting the launcher flag.
                if (accepted.first().first.label == "launcher.csv") {
                    usage = usage.copy(launcher = true)
                }
                for ((fileName, items) in accepted.groupBy { it.first.label }) {
                    val file = File(directory, fileName)
                    // Backup happens only for enabled batches, and only the first time this
                    // translator writes a path, before anything is appended to it.
                    if (batch.enabled && backedUpPaths.add(file.path)) {
                        backupHandler(file)
                    }
                    val text = buildString {
                        // Start on a fresh line when the file does not end with one
                        if (GameStorage.existsAt(file)) {
                            val size = GameStorage.lengthOf(file)
                            if (size > 0L) {
                                // Reads only the last byte and compares it with 10, the line feed.
                                val missingNewline = GameStorage.openInput(file).use {
                                    it.skip(size - 1L)
                                    it.read() != 10
                                }
                                if (missingNewline) {
                                    append('\n')
                                }
                            }
                        }
                        for ((entry, translation) in items) {
                            append(entry.key)
                            append('|')
                            var value = translation
                            // A value that starts and ends with a double quote gets one more pair,
                            // so "Hi" is written as ""Hi"".
                            if (value.length >= 2 && value.startsWith('"') && value.endsWith('"')) {
                                value = "\"" + value + "\""
                            }
                            append(value)
                            append('\n')
                        }
                    }
                    // The file is opened for append, and sync forces the bytes to disk before
                    // options and glossary are updated, so options list only lines whose write
                    // finished.
                    GameStorage.openOutput(file, true).use {
                        it.write(text.toByteArray(Charsets.UTF_8))
                        it.fd.sync()
                    }
                    // options is what publishProgress counts as translated, and the glossary feeds
                    // later prompts.
                    for ((entry, translation) in items) {
                        batch.options[entry.key] = translation
                        glossary.putTranslation(entry, translation)
                    }
                }
            }

            val rejectedIndices = pending.indices.filter { it !in acceptedIndices }
            // Rejected lines, keyed by entry key, carry their problems into the next round's
            // prompt.
            previousErrors = rejectedIndices.associate { pending[it].key to results[it] }
            // A stop ends the loop once accepted lines are written. Remaining lines are then not
            // added to failed.
            if (previousErrors.isEmpty() || stopRequested.get()) {
                return
            }
            // The next round sends only rejected lines, numbered again from 1.
            pending = pending.filter { it.key in previousErrors }
        }
        // Reached only after three rounds that still left lines rejected.
        usage = usage.copy(failed = usage.failed + pending.size)
    }

    companion object {
        /**
         * Compared against the part of the target code before '-'.
         */
        val rightToLeftLanguages = setOf("ar", "fa", "he", "ur", "ckb", "ku", "ps", "sd", "ug", "dv", "yi")
        /**
         * languageName checks these codes before it asks Locale.
         */
        val extraLanguages = mapOf(
            "cns" to "Simplified Chinese",
            "cnt" to "Traditional Chinese",
            "cz" to "Czech"
        )
        /**
         * Matches a whole trimmed line: digits, optional spaces, one of . ) :, at most one space,
         * then the rest; "12 ) Hello" gives 12 and "Hello".
         */
        val numberedLinePattern = Regex("""(\d+)\s*[.):]\s?(.*)""")
        val whitespacePattern = Regex("""\s+""")
        /**
         * Files whose lines may come back unchanged; they are left out of the untranslated check.
         */
        val nameFileNames = shortNamePrimaryForms
        /**
         * Goes into every system prompt; its rules match the checks translate runs on replies
         * (variables, choices, ^ breaks, tags, [key]).
         */
        val syntaxNotes = """
            Syntax:
            - {s1} {reg3} {playername} {{name}} %s %d: variables the game fills in. Copy them unchanged; place them where your grammar needs.
            - {sir/madam}: choice by the player's gender, male/female. Translate both, keep the /. You may add choices where your words change with the player's gender.
            - {reg1?them:it}: condition. Keep "reg1?" and the colon; translate both options.
            - ^ is a line break, <...> a tag: keep them.
            Mistakes to avoid: translating a variable's name ({s1} -> {с1}, {playername} -> {имя}); one word for both sides of a choice; translating "reg1?"; adding notes, quotes or the [key]; merging, splitting or skipping lines; numbers in other than Western digits.
        """.trimIndent()

        @JvmStatic
        fun normalizeLine(value: String): String {
            val trimmed = value.trim().trim('"')
            return trimmed.replace(whitespacePattern, " ")
        }

        @JvmStatic
        fun publishProgress(
            callback: (AiTranslationProgress) -> Any?,
            translator: LlmTranslator,
            errorMessage: Ref.ObjectRef<String?>,
            finished: Boolean
        ) {
            val project = translator.project
            val translated = translator.batches.sumOf { batch ->
                batch.entries.count { it.key in batch.options }
            }
            callback(
                AiTranslationProgress(
                    project.moduleId,
                    project.source,
                    project.target,
                    project.total,
                    translated,
                    finished,
                    errorMessage.element,
                    translator.usage
                )
            )
        }

        // True when name occurs in text with no letter or digit right before or after it
        private fun containsWholeWord(text: String, name: String): Boolean {
            // Example: "Rhodok" is found in "the Rhodok army" but not in "Rhodoks"; the search
            // restarts one character past each hit, so later occurrences are still tried.
            var index = text.indexOf(name)
            while (index >= 0) {
                val before = text.getOrNull(index - 1)
                val after = text.getOrNull(index + name.length)
                if ((before == null || !before.isLetterOrDigit()) && (after == null || !after.isLetterOrDigit())) {
                    return true
                }
                index = text.indexOf(name, index + 1)
            }
            return false
        }
    }
}

/** The English name of a language code for the prompt; the game's own codes (cns, cnt, cz) come from [LlmTranslator.extraLanguages]. */
fun GameStorage.languageName(code: String): String =
    LlmTranslator.extraLanguages[code]
        ?: Locale.forLanguageTag(code).getDisplayName(Locale.ENGLISH).ifEmpty { code }
