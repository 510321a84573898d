/*
 * Runs the AI translation jobs of GameManagerBridge against a local ChatCompletionServer that
 * answers each line with "tr: " in front. setUp builds a module under a temporary storage root,
 * points the game_manager storage preferences at it and saves settings with the API key once.
 * Tests start a job, poll getAiTranslation through view and awaitEnd until progress stops running,
 * and then inspect the files under the module's languages folder, the recorded requests and the
 * bridge state. tearDown closes the server and resets the top-level translationProgress so one
 * test's progress does not carry into the next.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import app.launch.LaunchGate
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ChatCompletionServer

/** The AI translation jobs of the "GameManager" bridge against the chat completions stand-in. */
@RunWith(RobolectricTestRunner::class)
class AiTranslationTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val server = ChatCompletionServer("tr: ")
    private lateinit var bridge: GameManagerBridge
    private lateinit var languages: File

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        val root = temp.newFolder("mnb")
        val module = File(root, "patch/Modules/Test").apply { mkdirs() }
        File(module, "module.ini").writeText("load_resource = core_textures\n")
        // The file gives a count of 3, then one id and text per line with spaces written as
        // underscores. The output turns the underscores back into spaces and leaves the {s1}
        // placeholder as is.
        File(module, "strings.txt").writeText(
            "stringsfile version 1\n3\nstr_greet Good_morning_to_you\nstr_lord The_lord_{s1}_rides_north\nstr_bye Farewell\n"
        )
        languages = File(module, "languages")
        // The custom storage kind with this path makes the bridge find the module under the
        // temporary root.
        context.getSharedPreferences("game_manager", Context.MODE_PRIVATE).edit()
            .putString("storage.kind", "custom").putString("storage.custom_path", root.path).commit()
        bridge = GameManagerBridge(GameManager(context), LaunchGate(context), null, {}, {})
        // The key is saved once; the page never gets it back and leaves it out of later requests.
        val saved = JSONObject(bridge.saveAiTranslationSettings(settings("TEXT", 100).put("apiKey", "k1").toString()))
        assertTrue(saved.getBoolean("ok"))
    }

    @After
    fun tearDown() {
        server.close()
        translationProgress = null
    }

    /**
     * {source} and {target} in the prompt are placeholders, and the key is left out here since
     * setUp already saved it.
     */
    private fun settings(mode: String, chunkSize: Int) = JSONObject()
        .put("endpoint", server.endpoint()).put("model", "m1").put("mode", mode).put("chunkSize", chunkSize)
        .put("prePrompt", "Translate from {source} to {target}.").put("notes", "").put("local", false)

    private fun start(mode: String, chunkSize: Int): JSONObject = JSONObject(bridge.startAiTranslation("test",
        settings(mode, chunkSize).put("source", "module").put("target", "de").toString()))

    private fun view(): JSONObject = JSONObject(bridge.getAiTranslation("test", "", "de", false, false))

    /**
     * 400 polls 25 ms apart give the job about 10 seconds. The throw after fail only satisfies the
     * return type.
     */
    private fun awaitEnd(): JSONObject {
        repeat(400) {
            val progress = view().getJSONObject("progress")
            if (!progress.getBoolean("running")) return progress
            Thread.sleep(25)
        }
        fail("the translation did not end")
        throw AssertionError()
    }

    @Test
    fun translationRunsToTheEndAndWritesTheModuleFiles() {
        assertTrue(start("TEXT", 100).getJSONObject("progress").getBoolean("running"))

        val progress = awaitEnd()
        // The 58 key terms and the module's 3 strings, in two requests.
        assertEquals(61, progress.getInt("total"))
        assertEquals(61, progress.getInt("done"))
        assertTrue(progress.getJSONObject("stats").isNull("error"))
        // The 61 lines went out in two requests, each carrying the saved key as a bearer token.
        assertEquals(2, progress.getJSONObject("stats").getInt("requests"))
        assertEquals(listOf("Bearer k1", "Bearer k1"), server.authorizations)
        assertEquals(
            listOf("str_bye|tr: Farewell", "str_greet|tr: Good morning to you", "str_lord|tr: The lord {s1} rides north"),
            File(languages, "de/game_strings.csv").readLines()
        )
        // The game state marks the language as AI-translated; the launcher's texts were not part of it.
        val state = JSONObject(bridge.getState()).getJSONObject("state")
        assertEquals("""{"de":1}""", state.getJSONObject("aiGameMarks").toString())
        assertEquals("{}", state.getJSONObject("aiLauncherMarks").toString())
        // The translated language is offered as a source beside the module's own texts.
        val sources = view().getJSONArray("sources")
        // Each source gives an id and a language code: the module's texts in en, then the new de.
        assertEquals(listOf("module" to "en", "de" to "de"), List(sources.length()) { sources.getJSONObject(it).let { s -> s.getString("id") to s.getString("code") } })
        val settings = view().getJSONObject("settings")
        assertTrue(settings.getBoolean("keySaved"))
        // keySaved is reported, but the key itself is never returned.
        assertFalse(settings.has("apiKey"))
    }

    @Test
    fun stopEndsTheRunMidway() {
        // One line a request, in the schema mode; the fourth request is held until stopped.
        server.answerFirst = 3
        start("SCHEMA", 1)
        // Waits up to about 10 s for the held fourth request to arrive.
        repeat(400) { if (server.requests.size < 4) Thread.sleep(25) }
        assertTrue(server.requests[0].has("response_format"))

        // Stopping returns at once with the three answered lines done and no error.
        val progress = JSONObject(bridge.stopAiTranslation("test", "de")).getJSONObject("progress")
        assertFalse(progress.getBoolean("running"))
        assertEquals(3, progress.getInt("done"))
        assertTrue(progress.getJSONObject("stats").isNull("error"))
        // After a short wait, no request beyond the fourth has been sent.
        Thread.sleep(100)
        assertEquals(4, server.requests.size)
    }

    @Test
    fun aFailingEndpointIsReportedAsAnError() {
        // A 401 with this message ends the job. The error text combines the status and the
        // message, nothing is translated and no de folder is made.
        server.errorStatus = 401
        server.errorMessage = "invalid api key"
        start("TEXT", 100)

        val progress = awaitEnd()
        assertEquals("HTTP 401: invalid api key", progress.getJSONObject("stats").getString("error"))
        assertEquals(0, progress.getInt("done"))
        // A 4xx is not retried.
        assertEquals(1, server.requests.size)
        assertFalse(File(languages, "de").exists())
    }

    @Test
    fun zipListsTheTranslationFiles() {
        // Only dialogs.csv and game_strings.csv are zipped and launcher.csv is left out. Entries
        // are named relative to the languages folder.
        File(languages, "de").mkdirs()
        File(languages, "de/game_strings.csv").writeText("str_bye|Lebewohl\n")
        File(languages, "de/dialogs.csv").writeText("dlga_x|Hallo\n")
        File(languages, "de/launcher.csv").writeText("btn|Start\n")

        val path = JSONObject(bridge.zipAiTranslation("test", "de")).getString("path")

        assertEquals(listOf("de/dialogs.csv", "de/game_strings.csv"), ZipFile(path).use { zip -> zip.entries().toList().map { it.name } })
    }
}
