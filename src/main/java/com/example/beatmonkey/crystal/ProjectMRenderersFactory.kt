/*
 * Gives ExoPlayer an audio sink that runs decoded audio through the supplied
 * ProjectMAudioProcessor before output. All other renderer setup comes from
 * DefaultRenderersFactory.
 */
package com.example.beatmonkey.crystal

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import com.example.beatmonkey.crystal.visualizer.ProjectMAudioProcessor

class ProjectMRenderersFactory(
    service: PlaybackService,
    private val projectMAudioProcessor: ProjectMAudioProcessor
) : DefaultRenderersFactory(service)
{
    override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink {
        // The float-output and playback-params flags are passed through exactly as the default
        // factory supplies them.
        return DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .setAudioProcessors(arrayOf(projectMAudioProcessor))
            .build()
    }
}
