/*
 * Uploads a festival logo image from a content Uri, with the festival name, as a multipart request
 * to the discovery API. On success, it stamps a timestamp cache-buster keyed by the lowercased,
 * trimmed name. It then rewrites matching festival groups' logoUrl and refetches discover albums.
 * onResult always runs on the Main dispatcher.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import android.net.Uri
import com.example.beatmonkey.crystal.data.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun LivesetViewModel.uploadFestivalLogoInternal(context: Context, imageUri: Uri, festivalName: String, onResult: (Boolean) -> Unit) {
    try {
        // A null stream from the resolver ends the function early, reporting false.
        val inputStream = context.contentResolver.openInputStream(imageUri) ?: return withContext(Dispatchers.Main) { onResult(false) }
        val bytes = inputStream.use { it.readBytes() }
        inputStream.close()
        // An unknown type falls back to image/jpeg, but the part's filename is always logo.jpg.
        val mimeType = context.contentResolver.getType(imageUri) ?: "image/jpeg"
        
        val requestBody = bytes.toRequestBody(mimeType.toMediaTypeOrNull())
        val filePart = MultipartBody.Part.createFormData("file", "logo.jpg", requestBody)
        val namePart = festivalName.toRequestBody("text/plain".toMediaTypeOrNull())

        val response = RetrofitClient.discoveryApiService.uploadFestivalLogo(
            name = namePart,
            file = filePart
        )

        // Any of these three signals counts as success, so a returned logo_url alone is enough.
        val success = response.status == "ok" || response.status == "success" || response.logo_url != null
        if (success) {
            val cacheBuster = System.currentTimeMillis()
            val cleanName = festivalName.lowercase().trim()
            festivalLogoCacheBusters[cleanName] = cacheBuster

            // For example, "Rock & Roll/Fest" becomes "rock_and_roll_fest".
            val tag = cleanName.replace(" ", "_").replace("&", "and").replace("/", "_")
            val baseUrl = response.logo_url ?: "https://media.example/api/festivals/logo/$tag"
            // The timestamp goes after & when the URL already has a query, otherwise after ?, so
            // the changed URL forces a reload.
            val finalUrl = if (baseUrl.contains("?")) "$baseUrl&t=$cacheBuster" else "$baseUrl?t=$cacheBuster"
            
            // Оновлюємо список фестивалів, щоб UI одразу побачив нове лого
            _festivalGroups.value = _festivalGroups.value.map { group ->
                if (group.name.equals(festivalName, ignoreCase = true)) {
                    group.copy(logoUrl = finalUrl)
                } else {
                    group
                }
            }

            // Також оновлюємо основні списки
            fetchDiscoverAlbums()
        }
        withContext(Dispatchers.Main) { onResult(success) }
    } catch (e: Exception) {
        e.printStackTrace()
        // Any thrown exception, including a network failure, reports false.
        withContext(Dispatchers.Main) { onResult(false) }
    }
}
