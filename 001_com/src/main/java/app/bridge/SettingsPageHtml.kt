/*
 * Prepares a mod's settings page by placing a Content-Security-Policy meta tag and a bridge script
 * right after the page's doctype. The one entry point, injectCsp, picks one of two policies but
 * always adds the same script, so the page gets the same API under both. A page without a doctype
 * gets one prepended, which keeps the injected tags ahead of all of the page's own markup.
 */
package app.bridge

// Injects a CSP meta and a `window.DorvaZaSettings` script into a settings page; the script
// receives its state from the parent and posts changed values back as `dorvaza-settings:set`.
internal object SettingsPageHtml {
    /**
     * Matches only a doctype at the very start, after an optional byte-order mark and whitespace,
     * in any letter case; a doctype further down is not found.
     */
    private val DOCTYPE_PATTERN = Regex("^\\uFEFF?\\s*<!doctype[^>]*>", RegexOption.IGNORE_CASE)

    // `wide` also allows https: sources; otherwise only inline, data: and blob: content is allowed.
    fun injectCsp(html: String, wide: Boolean): String {
        // Both branches carry the same script. Callbacks passed to ready before the first init
        // message from the parent are queued and run once that message arrives. Later init
        // messages are ignored, and set updates the local values before posting.
        val csp = if (wide) {
            "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; " +
                "script-src 'unsafe-inline' https:; style-src 'unsafe-inline' https:; " +
                "img-src data: blob: https:; font-src data: https:; media-src data: " +
                "blob: https:; connect-src https:; frame-src 'none'; " +
                "form-action 'none'; base-uri 'none'\"><script>(function(){var s={fields:[],values:{},language:'en',data:{}},q=[],r=false;window.DorvaZaSettings={ready:function(c){if(r)c(s);else q.push(c);},set:function(k,v){s.values[k]=v;parent.postMessage({type:'dorvaza-settings:set',key:k,value:v},'*');},state:function(){return s;}};window.addEventListener('message',function(e){var d=e.data;if(e.source!==parent||!d||d.type!=='dorvaza-settings:init'||r)return;s={fields:d.fields||[],values:d.values||{},language:d.language||'en',data:d.data||{}};r=true;var w=q;q=[];for(var i=0;i<w.length;i++)w[i](s);});})();</script>"
        } else {
            "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; " +
                "script-src 'unsafe-inline'; style-src 'unsafe-inline'; " +
                "img-src data: blob:; font-src data:; media-src data: blob:; " +
                "frame-src 'none'; form-action 'none'; base-uri 'none'\">" +
            "<script>(function(){var s={fields:[],values:{},language:'en',data:{}},q=[],r=false;window.DorvaZaSettings={ready:function(c){if(r)c(s);else q.push(c);},set:function(k,v){s.values[k]=v;parent.postMessage({type:'dorvaza-settings:set',key:k,value:v},'*');},state:function(){return s;}};window.addEventListener('message',function(e){var d=e.data;if(e.source!==parent||!d||d.type!=='dorvaza-settings:init'||r)return;s={fields:d.fields||[],values:d.values||{},language:d.language||'en',data:d.data||{}};r=true;var w=q;q=[];for(var i=0;i<w.length;i++)w[i](s);});})();</script>"
        }
        val match = DOCTYPE_PATTERN.find(html)
        return if (match != null) {
            // range.last.inc() is the index just past the doctype: for "<!doctype html><p>" it is
            // 15, so head is the doctype and tail starts at <p>.
            val head = html.take(match.range.last.inc())
            val tail = html.drop(match.range.last.inc())
            "$head$csp$tail"
        } else {
            "<!doctype html>$csp$html"
        }
    }
}
