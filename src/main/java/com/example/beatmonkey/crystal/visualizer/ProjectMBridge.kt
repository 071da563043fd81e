/*
 * Kotlin front for the projectM native library, loading it once and forwarding calls to JNI
 * functions. Every call except init is ignored until init succeeds, and again after destroy. Where
 * a result is expected, an ignored call returns zero or an empty string. The current preset
 * filename is mirrored into a StateFlow so UI code can observe it. Calls that may change the
 * preset refresh it afterwards.
 */
package com.example.beatmonkey.crystal.visualizer

import android.content.res.AssetManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ProjectMBridge {

    /**
     * This flag is set only from the native init result and is cleared by destroy; it guards every
     * native call.
     */
    private var initialized = false
    private var libraryLoaded = false
    /** A playlist sent before init; applied once init succeeds. */
    private var pendingPlaylist: List<String> = emptyList()

    private val _currentPreset = MutableStateFlow("")
    val currentPreset: StateFlow<String> = _currentPreset.asStateFlow()

    init {
        // This runs on first use of the object, so the native library is loaded before any
        // external function is called.
        // Without the library every call stays ignored, as before init.
        libraryLoaded = try {
            System.loadLibrary("projectm_jni")
            true
        } catch (e: UnsatisfiedLinkError) {
            false
        }
    }

    fun init(width: Int, height: Int, assetManager: AssetManager?, presetDir: String): Boolean {
        // A repeated init overwrites the flag with the latest result.
        initialized = libraryLoaded && nativeInit(width, height, assetManager, presetDir)
        if (initialized) {
            if (pendingPlaylist.isNotEmpty()) nativeSetPlaylist(pendingPlaylist.toTypedArray())
            updateCurrentPreset()
        }
        return initialized
    }

    fun addPCM(pcmData: ShortArray, offset: Int, length: Int) {
        if (!initialized) return
        nativeAddPCM(pcmData, offset, length)
    }

    fun renderFrame() {
        if (!initialized) return
        nativeRenderFrame()
    }

    fun getFrameBuffer(buffer: IntArray): Int {
        if (!initialized) return 0
        return nativeGetFrameBuffer(buffer)
    }

    fun nextPreset() {
        if (!initialized) return
        nativeNextPreset()
        updateCurrentPreset()
    }

    fun setPresetLocked(locked: Boolean) {
        if (!initialized) return
        nativeSetPresetLocked(locked)
    }

    fun getCurrentPresetFilename(): String {
        if (!initialized) return ""
        return nativeGetCurrentPresetFilename()
    }

    fun updateCurrentPreset(): String {
        if (!initialized) return ""
        val filename = nativeGetCurrentPresetFilename()
        // Empty names are never published, so the flow keeps its last non-empty value until
        // destroy clears it.
        if (filename.isNotEmpty() && filename != _currentPreset.value) {
            _currentPreset.value = filename
        }
        return filename
    }

    fun setPlaylist(presetPaths: List<String>) {
        // An empty list leaves the native playlist as it was.
        if (presetPaths.isEmpty()) return
        pendingPlaylist = presetPaths
        if (!initialized) return
        nativeSetPlaylist(presetPaths.toTypedArray())
        updateCurrentPreset()
    }

    fun playPreset(presetPath: String) {
        if (!initialized || presetPath.isEmpty()) return
        nativePlayPresetFile(presetPath)
        updateCurrentPreset()
    }

    fun destroy() {
        if (!initialized) return
        nativeDestroy()
        initialized = false
        // The name is cleared so observers see no preset once the native side is gone.
        _currentPreset.value = ""
    }

    private external fun nativeInit(width: Int, height: Int, assetManager: AssetManager?, presetDir: String): Boolean
    private external fun nativeAddPCM(pcmData: ShortArray, offset: Int, length: Int)
    private external fun nativeRenderFrame()
    private external fun nativeGetFrameBuffer(outputBuffer: IntArray): Int
    private external fun nativeNextPreset()
    private external fun nativeSetPresetLocked(locked: Boolean)
    private external fun nativeDestroy()
    private external fun nativeGetCurrentPresetFilename(): String
    private external fun nativeSetPlaylist(presetPaths: Array<String>)
    private external fun nativePlayPresetFile(presetPath: String)
}
