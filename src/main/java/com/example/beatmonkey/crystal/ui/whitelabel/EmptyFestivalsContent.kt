/*
 * Shows the empty-festivals message. While the shared query holds non-blank text, the message
 * offers a clear action that resets the query.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.example.beatmonkey.crystal.R

@Composable
fun EmptyFestivalsContent(searchQuery: MutableState<String>) {
        CatalogueEmptyState(
            message       = stringResource(R.string.wl_cat_empty_festivals),
            isSearching   = searchQuery.value.isNotBlank(),
            onClearSearch = { searchQuery.value = "" },
        )
    }
