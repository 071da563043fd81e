/*
 * Gson response of a logo upload. logo_url turns the raw logo path into an absolute URL.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.annotations.SerializedName

data class UploadLogoResponse(
    val status: String? = null,
    val festival_name: String? = null,
    val normalized_key: String? = null,

    @SerializedName("logo_url")
    private val rawLogoUrl: String? = null
) {
    // Relative logo paths are resolved against the server host.
    val logo_url: String?
        get() {
            if (rawLogoUrl == null) {
                return null
            }

            return if (
                rawLogoUrl.startsWith("http://") ||
                rawLogoUrl.startsWith("https://")
            ) {
                rawLogoUrl
            } else {
                // A relative path gets the fixed host prefixed, with a slash added only when
                // missing, so "logos/a.png" and "/logos/a.png" resolve to the same URL.
                val domain = "https://music.example"
                "$domain${if (rawLogoUrl.startsWith("/")) "" else "/"}$rawLogoUrl"
            }
        }
}
