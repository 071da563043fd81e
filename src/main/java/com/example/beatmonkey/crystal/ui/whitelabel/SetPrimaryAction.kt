/*
 * Pairs a primary action kind with an optional resume position in milliseconds.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

data class SetPrimaryAction(
    val kind: SetPrimaryActionKind,
    val resumePositionMs: Long? = null,
)
