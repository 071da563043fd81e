/*
 * Defines three fixed constants, PHOTO, PRINT and WHITE, with no attached data.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

enum class SleeveStyle { PHOTO, PRINT, WHITE }
