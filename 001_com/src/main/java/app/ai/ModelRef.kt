/*
 * Identifies a downloadable model file and builds its download URL from the source host, the
 * repository and the file path.
 */
package app.ai

import com.telbeno.mbwarband.game.MappingFunction

data class ModelRef(
    val kind: String,
    val source: String,
    val repository: String,
    val file: String,
) {
    /**
     * Each path segment is mapped separately through MappingFunction(17) and rejoined with '/', so
     * the slashes stay literal. The source "modelscope" selects the ModelScope host and its master
     * branch; any other value selects Hugging Face and its main branch.
     */
    val url get() = file.split('/').joinToString("/") { MappingFunction(17)(it) as String }.let { encoded ->
        if (source == "modelscope") "https://modelscope.cn/models/$repository/resolve/master/$encoded"
        else "https://huggingface.co/$repository/resolve/main/$encoded"
    }

    override fun toString(): String =
        "Model(kind=$kind, source=$source, repository=$repository, file=$file)"
}
