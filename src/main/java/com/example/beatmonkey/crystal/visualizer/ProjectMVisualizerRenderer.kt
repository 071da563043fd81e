/*
 * Drives the projectM visualizer on a GLSurfaceView's render thread. Each surface size change
 * extracts bundled .milk presets to app storage and re-initializes ProjectMBridge with the new
 * size. Each frame then pulls up to 2048 buffered samples from the audio processor, feeds them to
 * the bridge and renders. Every 30th frame the bridge is asked to refresh its current preset name.
 */
package com.example.beatmonkey.crystal.visualizer

import android.content.Context
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.util.Log
import java.io.File
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class ProjectMVisualizerRenderer(
    private val audioProcessor: ProjectMAudioProcessor,
    private val context: Context? = null
) : GLSurfaceView.Renderer {

    private val pcmBuffer = ShortArray(PCM_BUFFER_SIZE)
    private var frameCount = 0

    companion object {
        private const val PCM_BUFFER_SIZE = 2048
        private const val TAG = "ProjectMRenderer"
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        GLES30.glClearColor(0f, 0f, 0f, 1f)
        Log.d(TAG, "OpenGL ES 3.0 surface created")
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        GLES30.glViewport(0, 0, width, height)
        Log.d(TAG, "Surface changed: ${width}x${height}")
        // Without a context no presets are extracted and an empty directory is passed.
        val presetDir = context?.let { ensurePresetsExtracted(it) } ?: ""
        val initSuccess = ProjectMBridge.init(width, height, context?.assets, presetDir)
        Log.d(TAG, "ProjectM init result: $initSuccess (presetDir: $presetDir)")
    }

    override fun onDrawFrame(gl: GL10) {
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)

        if (audioProcessor.isEnabled()) {
            val read = audioProcessor.readPcmSamples(pcmBuffer, 0, PCM_BUFFER_SIZE)
            if (read > 0) {
                ProjectMBridge.addPCM(pcmBuffer, 0, read)
            }
        }

        ProjectMBridge.renderFrame()

        frameCount++
        if (frameCount % 30 == 0) {
            ProjectMBridge.updateCurrentPreset()
        }
    }

    private fun ensurePresetsExtracted(ctx: Context): String {
        val presetsDir = File(ctx.filesDir, "presets")
        try {
            val assetList = ctx.assets.list("presets")?.filter { name -> 
                name.endsWith(".milk")
            } ?: emptyList()

            // Stale files are removed only when the asset list is non-empty, so an empty listing
            // keeps what is already on disk.
            if (assetList.isNotEmpty()) {
                presetsDir.mkdirs()
                presetsDir.listFiles()?.forEach { file ->
                    if (file.isFile && file.name !in assetList) {
                        file.delete()
                    }
                }
            }
            
            for (assetName in assetList) {
                val file = File(presetsDir, assetName)
                // Existing non-empty files are kept as they are; only missing or zero-length ones
                // are copied.
                if (!file.exists() || file.length() == 0L) {
                    val tmp = File(presetsDir, "$assetName.tmp")
                    ctx.assets.open("presets/$assetName").use { input ->
                        tmp.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                    tmp.renameTo(file)
                }
            }
        } catch (e: Exception) {
            // Failures are only logged; the directory path is still returned, and init goes ahead
            // with whatever presets exist on disk.
            Log.e(TAG, "Error copying presets: ${e.message}")
        }
        return presetsDir.absolutePath
    }
}
