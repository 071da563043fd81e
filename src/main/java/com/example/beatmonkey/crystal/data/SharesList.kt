/*
 * Wrapper for the optional share list inside a shares response.
 */
package com.example.beatmonkey.crystal.data

data class SharesList(val share: List<Share>?)
