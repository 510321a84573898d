package com.telbeno.mbwarband.game

import android.content.ContentResolver
import android.net.Uri

/**
 * A picked document tree standing for the game folder at [root]: paths under [root] map to
 * documents of [treeUri]. [aliases] maps a path (such as the saves link) to the path it stands for.
 */
class DocumentTree(val root: String, val treeUri: Uri, val resolver: ContentResolver, val aliases: Map<String, String>)
