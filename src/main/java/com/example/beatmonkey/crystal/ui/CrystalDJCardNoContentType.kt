/*
 * Supplies a content-type function that gives every list item the same null type.
 */
package com.example.beatmonkey.crystal.ui

object CrystalDJCardNoContentType : (String) -> Nothing?{
    override fun invoke(item: String) = null
}
