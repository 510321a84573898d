/*
 * Builds one of two input bars that are placed in a window and later removed by dismiss: a touch
 * chat bar owned by TouchControls, and a keyboard entry bar owned by KeyboardController that has a
 * voice input toggle. The constructor that runs sets mode and owner together, and the casts in
 * dismiss and onWindowFocusChanged pick the owner type from mode, so the two must stay paired. The
 * chat bar trims its text and sends it as code points through touchChat, along with the team flag.
 * The keyboard bar passes the untrimmed text to keyboardSubmit. Both paths end in dismiss, which
 * hides the soft keyboard, removes the view from the owner's window manager and clears a flag on
 * the owner.
 */
package com.telbeno.mbwarband.game

import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import com.telbeno.mbwarband.m1p.R

// Input bar shown over the game: the touch chat bar or the keyboard entry bar.
class ChatInputView : LinearLayout {
    /**
     * Keyboard entry bar (mode 1). Here the sendButton field holds the microphone toggle, not the
     * send button.
     */
    constructor(keyboard: KeyboardController) : super(keyboard.activity) {
        mode = 1
        owner = keyboard
        input = ImeEditText(this, keyboard.activity, 1)
        sendButton = TextView(keyboard.activity)
        // The recognised text replaces the whole field text rather than appending.
        voiceInput = VoiceInput(
            keyboard.activity,
            ModRuntimeLauncher.lastGameLanguage,
            {},
            { input.setText(it) },
        )

        val density = keyboard.density
        // The padding is 8 dp converted to pixels and truncated. At density 2.75 it is 22 px,
        // which gives 22 px on the sides and 11 px on the top and bottom.
        val pad = (8 * density).toInt()
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(pad, pad / 2, pad, pad / 2)

        background = GradientDrawable().apply {
            cornerRadius = 12 * density
            setColor(0xE0181818.toInt())
            // The stroke width is truncated to whole pixels, so at density 1 it is 1 px.
            setStroke((1.5f * density).toInt(), 0x80FFFFFF.toInt())
        }

        input.apply {
            background = null
            textSize = 16f
            setTextColor(0xFFFFFFFF.toInt())
            isSingleLine = true
            // The two flags keep the IME from switching to its full-screen extract mode in
            // landscape. The DONE action is handled by the editor action listener below.
            imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_FULLSCREEN or
                EditorInfo.IME_FLAG_NO_EXTRACT_UI
            // The filter counts UTF-16 chars, so an emoji that takes two chars uses two of the
            // 100.
            filters = arrayOf(InputFilter.LengthFilter(100))
            setOnEditorActionListener(EditorActionHandler(this@ChatInputView, 1))
            addTextChangedListener(KeyboardTextWatcher(this@ChatInputView))
        }

        // This local shadows the field. It is the send arrow and calls submit(true); the
        // resulting order is text, microphone, send.
        val sendButton = TextView(keyboard.activity).apply {
            text = "\u27A4"
            textSize = 16f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER
            setPadding(pad, 0, pad, 0)
            setOnClickListener(ClickHandler(this@ChatInputView, 0))
        }
        this.sendButton.apply {
            text = "\uD83C\uDFA4"
            textSize = 16f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER
            setPadding(pad, 0, pad, 0)
            setOnClickListener(ClickHandler(this@ChatInputView, 1))
        }

        // Width 0 with weight 1 lets the text field take all the width that the two buttons leave.
        addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(this.sendButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        addView(sendButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Touch chat bar (mode 0). Here sendButton is the all/team toggle.
     */
    constructor(controls: TouchControls) : super(controls.activity) {
        mode = 0
        owner = controls
        val labels = listOf(R.string.chat_all, R.string.chat_team, R.string.chat_hint)
        chatLabels = labels.map { controls.activity.getString(it) }
        val palette = controls.colorScheme
        textColor = if (palette.light) palette.label else alphaWhite(1f)
        // createButton reads textColor once, when it is called, so textColor must be assigned
        // first. It also casts owner to TouchControls, so it works only in this constructor.
        sendButton = createButton()
        input = ImeEditText(this, controls.activity, 0)
        val pad = (TouchControls.densityOf(controls) * 8).toInt()
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(pad, pad / 2, pad, pad / 2)
        background = GradientDrawable().apply {
            cornerRadius = TouchControls.densityOf(controls) * 12
            setColor(if (palette.light) palette.fill else 0xE0181818.toInt())
            setStroke((TouchControls.densityOf(controls) * 1.5f).toInt(), palette.border)
        }
        sendButton.setOnClickListener(ClickAction(0, this))
        // The label starts as chatLabels[0] to match the initial teamChat value of false.
        sendButton.text = chatLabels[0]
        input.apply {
            background = null
            textSize = 16f
            setTextColor(textColor)
            setHintTextColor(withAlpha(0.5f, textColor))
            hint = chatLabels[2]
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            imeOptions = EditorInfo.IME_ACTION_SEND or EditorInfo.IME_FLAG_NO_FULLSCREEN or
                EditorInfo.IME_FLAG_NO_EXTRACT_UI
            filters = arrayOf(InputFilter.LengthFilter(100))
            setOnEditorActionListener(EditorActionHandler(this@ChatInputView, 0))
        }
        val sendArrow = createButton()
        sendArrow.text = "\u27A4"
        sendArrow.setOnClickListener(ClickAction(1, this))
        addView(this.sendButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(sendArrow, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Holds a TouchControls in mode 0 and a KeyboardController in mode 1.
     */
    val owner: Any

    // 0: touch chat bar, 1: keyboard entry bar.
    val mode: Int
    /**
     * Set by both constructors.
     */
    lateinit var input: ImeEditText
    @JvmField val sendButton: TextView
    /**
     * Only the keyboard constructor sets this field, so reading it in mode 0 throws
     * UninitializedPropertyAccessException.
     */
    lateinit var voiceInput: VoiceInput
    @JvmField var teamChat = false
    /**
     * Only the touch constructor sets this field, so reading it in mode 1 throws.
     */
    lateinit var chatLabels: List<String>

    // Text colour in the chat bar; in the keyboard bar the value passed to keyboardSubmit.
    var textColor = 0

    fun createButton(): TextView {
        val keyboard = owner as TouchControls
        return TextView(keyboard.activity).apply {
            textSize = 16f
            setTextColor(textColor)
            gravity = Gravity.CENTER
            val buttonPad = (TouchControls.densityOf(keyboard) * 10).toInt()
            setPadding(buttonPad, 0, buttonPad, 0)
        }
    }

    // The bars' listeners are the package's ClickAction, ClickHandler, EditorActionHandler and
    // KeyboardTextWatcher, which their arguments select; these inner classes of the same names go unused.
    private inner class ClickAction(private val action: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            when (action) {
                // Selects all or team chat for the next send, and shows which on the button.
                0 -> {
                    teamChat = !teamChat
                    sendButton.text = chatLabels[if (teamChat) 1 else 0]
                }
                1 -> sendText()
            }
        }
    }

    fun sendText() {
        // For example, "  hi " becomes "hi", which is sent as the code points [104, 105].
        val text = input.text.toString().trim()
        if (text.isNotEmpty()) {
            NativeMods.instance.touchChat(text.codePoints().toArray(), teamChat)
        }
        // The field is cleared and the bar dismissed even when nothing was sent, so an empty send
        // simply closes the bar.
        input.text.clear()
        dismiss()
    }

    private inner class ClickHandler(private val type: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            when (type) {
                0 -> submit(false)
                1 -> {
                    // The flag is flipped first, and the new value decides whether recognition
                    // starts or stops.
                    voiceInput.listening = !voiceInput.listening
                    if (voiceInput.listening) voiceInput.start() else voiceInput.stop()
                }
            }
        }
    }

    fun submit(sprint: Boolean) {
        // Once the bar has been removed from its window, parent is null, so a repeated call sends
        // nothing.
        if (parent == null) return
        NativeMods.instance.keyboardSubmit(
            textColor,
            input.text.toString().codePoints().toArray(),
            if (sprint) 2 else 1,
        )
        dismiss()
    }

    private inner class EditorActionHandler(private val type: Int) : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            // SEND, DONE and GO all submit and are consumed. Any other action returns false, so
            // the field keeps its default handling.
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_GO) {
                when (type) {
                    0 -> sendText()
                    1 -> submit(false)
                }
                return true
            }
            return false
        }
    }

    private inner class KeyboardTextWatcher : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {}
    }

    fun dismiss() {
        when (mode) {
            0 -> {
                if (parent != null) {
                    val chat = owner as TouchControls
                    val imm = chat.activity.getSystemService(InputMethodManager::class.java)
                    // The keyboard is hidden before removal, while windowToken still refers to the
                    // attached window.
                    imm?.hideSoftInputFromWindow(this.windowToken, 0)
                    // Any failure to remove the view is ignored, and the ready flag is still
                    // cleared afterwards.
                    try { chat.windowManager.removeView(this) } catch (_: Throwable) {}
                    chat.ready = false
                }
            }
            1 -> {
                if (parent != null) {
                    // Recognition is stopped before the view is removed, so no result arrives at a
                    // detached field.
                    voiceInput.stop()
                    val keyboard = owner as KeyboardController
                    val imm = keyboard.activity.getSystemService(InputMethodManager::class.java)
                    imm?.hideSoftInputFromWindow(this.windowToken, 0)
                    try { keyboard.windowManager.removeView(this) } catch (_: Throwable) {}
                    keyboard.addingView = false
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // On API 30 and later the insets controller hides the status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windowInsetsController?.also {
                it.hide(WindowInsets.Type.systemBars())
                // A swipe shows the bars temporarily without giving up the hidden state.
                it.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
            }
        } else {
            // Older releases use the deprecated flags to get the same immersive full-screen
            // layout.
            systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            val context = if (mode == 0) (owner as TouchControls).activity else (owner as KeyboardController).activity
            val imm = context.getSystemService(InputMethodManager::class.java)
            // The soft keyboard is requested each time the bar regains window focus, not only on
            // the first attach.
            imm?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_OUTSIDE) {
            // A touch outside the window closes the touch bar without sending, while the keyboard
            // bar submits its text first. Returning true consumes the event.
            if (mode == 0) dismiss() else submit(false)
            return true
        }
        return super.dispatchTouchEvent(ev)
    }
}
