/*
 * Walks a flat token list and appends text entries to the mutable list passed in as rows. Parsing
 * starts at the first token with the id prefix for the chosen kind and moves an index forward
 * record by record until it reaches the end of the tokens. skipRecordBlock steps over nested
 * blocks whose contents are not needed, and createTextEntry builds each entry from a file name, an
 * id and a text token.
 */
package com.telbeno.mbwarband.game

import com.telbeno.mbwarband.game.ModuleDataLoader.createTextEntry
import com.telbeno.mbwarband.game.ModuleDataLoader.skipRecordBlock

// Kind 0 collects game menu texts, any other kind collects dialog texts.
class MenuDialogRowCollector(val tokens: List<String>, val kind: Int) : (Any?) -> Any? {
    override fun invoke(rows: Any?) {
        val results = rows!! as MutableList<Any?>
        when (kind) {
            0 -> {
                // Tokens before the first menu_ token are ignored, and if there is none, nothing
                // is added.
                val miscToken = tokens.indexOfFirst { it.startsWith("menu_") }
                if (miscToken >= 0) {
                    var index = miscToken
                    while (index < tokens.size) {
                        // A menu record holds its id at the index and its text two tokens later;
                        // the four-token header is then stepped over.
                        results.add(createTextEntry("game_menus.csv", tokens[index], tokens[index + 2]))
                        index += 4
                        // The token at the index returned after the block is read as the option
                        // count, and the options begin right after it.
                        val countIndex = skipRecordBlock(tokens, index)
                        index = countIndex + 1
                        val optionCount = tokens[countIndex].toInt()
                        repeat(optionCount) {
                            val optionId = tokens[index]
                            index++
                            val textIndex = skipRecordBlock(tokens, index)
                            // Each option is an id, a block, a text id, a second block and a flags
                            // token; a flags value other than "." adds an extra entry with the id
                            // plus "_door".
                            val optionTextId = tokens[textIndex]
                            val flagsIndex = skipRecordBlock(tokens, textIndex + 1)
                            index = flagsIndex + 1
                            val flags = tokens[flagsIndex]
                            results.add(createTextEntry("game_menus.csv", optionId, optionTextId))
                            if (flags != ".") {
                                results.add(
                                    createTextEntry("game_menus.csv", optionId + "_door", flags)
                                )
                            }
                        }
                    }
                }
            }

            else -> {
                val miscToken = tokens.indexOfFirst { it.startsWith("dlga_") }
                if (miscToken >= 0) {
                    var index = miscToken
                    while (index < tokens.size) {
                        val innerId = tokens[index]
                        // The response text is the token reached after skipping the block that
                        // starts three tokens past the id. The record ends one token after the
                        // block that starts two tokens past that text.
                        index = skipRecordBlock(tokens, index + 3)
                        val responseTextId = tokens[index]
                        index = skipRecordBlock(tokens, index + 2) + 1
                        // Responses whose text is NO_TEXT add no entry.
                        if (responseTextId != "NO_TEXT") {
                            results.add(createTextEntry("dialogs.csv", innerId, responseTextId))
                        }
                    }
                }
            }
        }
    }
}
