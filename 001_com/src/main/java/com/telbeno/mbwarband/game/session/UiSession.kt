package com.telbeno.mbwarband.game.session

/** The tool page's session side. */
object UiSession {
    /** Registered on the tool page as "MbImages" once the served set verifies. */
    object UiImageBridge
}
