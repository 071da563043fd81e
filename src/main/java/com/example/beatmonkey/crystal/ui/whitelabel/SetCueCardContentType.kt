/*
 * Lets the cue card list supply a content-type function without telling item kinds apart.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

// Every cue card shares the default (null) content type.
object SetCueCardContentType : (SetCueCardModel) -> Nothing? {
    override fun invoke(
        item: SetCueCardModel,
    ): Nothing? = null
}
