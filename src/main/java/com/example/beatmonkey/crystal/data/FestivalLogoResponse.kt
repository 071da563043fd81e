/*
 * Gson-mapped festival logo record whose public logo_url turns the serialized logo value into an
 * absolute URL.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.annotations.SerializedName

data class FestivalLogoResponse(
    val id: Int? = null,
    val festival_name: String? = null,
    val normalized_key: String? = null,
    @SerializedName("logo_url")
    private val rawLogoUrl: String? = null,
    val source: String? = null
) {
    // Relative logo paths are resolved against the backend host
    val logo_url: String?
        get() = rawLogoUrl?.let {
            if (it.startsWith("http://") || it.startsWith("https://")) it
            else "https://logo-host.example${if (it.startsWith("/")) "" else "/"}$it"
        }
}
