/*
 * Declares three constants, YOUTUBE, SOUNDCLOUD and GENERIC, with no members.
 */
package com.example.beatmonkey.crystal.util

enum class SharedMediaType {
    YOUTUBE,
    SOUNDCLOUD,
    GENERIC
}
