package com.telbeno.mbwarband.game

/** A page of the tool, by its id (one of [ModuleManager.PAGE_IDS]). */
data class LibraryPage(val id: String)

/** The page that is shown now. */
data class ActiveLibraryPage(val pageId: String)
