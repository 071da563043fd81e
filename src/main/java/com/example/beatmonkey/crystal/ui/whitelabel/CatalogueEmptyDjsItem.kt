/*
 * Shows the empty-DJs message; its clear-search action resets the shared query to an empty string.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.example.beatmonkey.crystal.R

@Composable
fun CatalogueEmptyDjsItem(searchQuery: MutableState<String>) {
        CatalogueEmptyState(
            message     = stringResource(R.string.wl_cat_empty_djs),
            isSearching = searchQuery.value.isNotBlank(),
            onClearSearch = { searchQuery.value = "" },
        )
    }
