/*
 * Runs once per display frame, reading the scene, condition flags and presentation mask from
 * NativeMods. It pushes them into TouchControls only when one of them differs from the stored
 * copy. The callback reposts itself at the end of each frame, so one post keeps it running until
 * controls.running turns false.
 */
package com.telbeno.mbwarband.game

import android.util.Log
import android.view.Choreographer

// Polls the native touch state every frame and updates the controls when it changes.
class FrameCallback(private val controls: TouchControls) : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        // Returning before the repost ends the loop, and the callback must be posted again to
        // resume.
        if (!controls.running) return
        controls.applyDirtyViews()
        val bridge = NativeMods.instance
        val scene = bridge.touchScene()
        val flags = bridge.touchConditions()
        // Presentations read as 0 when no scene bits exist, without calling the bridge.
        val presentations = if (controls.sceneBits.isEmpty()) 0 else bridge.touchPresentations()
        val previousPresentations = controls.activeMask
        // This is computed before activeMask is overwritten below, so it compares against last
        // frame's mask.
        val promptDomainChanged = presentations != previousPresentations
        val changed = scene != controls.scene || flags != controls.modeFlags || presentations != controls.activeMask
        if (changed) {
            val meaningChanged = (controls.scene == 0) != (scene == 0)
            // Entering or leaving the map can change ui-adjust's box (GameActivity.boxed): the game view is measured again.
            if ((controls.scene == 2) != (scene == 2)) controls.activity.gameView.requestLayout()
            controls.scene = scene
            controls.modeFlags = flags
            controls.activeMask = presentations
            if (scene != 2) controls.mapLook = false
            controls.updateLayout(meaningChanged)
            if (promptDomainChanged) {
                controls.promptCount = 0
                Log.i("TouchControls", "numeric prompt overlay: scene=${controls.scene} pad=${controls.pad.pressed} presentations=${controls.sceneBits.filterIndexed { bit, _ -> controls.activeMask and (1 shl bit) != 0 }} buttons=${controls.overlays.count { it.presentations.isNotEmpty() && it.drawingEnabled }}")
            }
        }
        Choreographer.getInstance().postFrameCallback(this)
    }
}
