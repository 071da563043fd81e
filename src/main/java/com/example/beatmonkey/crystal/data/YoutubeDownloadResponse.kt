/*
 * Gson fills these fields from a download reply's JSON keys named in the annotations, and any key
 * the reply omits keeps its default.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.annotations.SerializedName

data class YoutubeDownloadResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("stdout") val stdout: String = "",
    @SerializedName("stderr") val stderr: String = "",
    @SerializedName("rc") val rc: Int = -1,
    @SerializedName("message") val message: String = ""
)
