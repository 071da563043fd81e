/*
 * Kinds of matched YouTube source that a lookup or a SourceAt target can carry.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

enum class BoothYoutubeSourceKind {
  IMPORT_PATH,
  LIBRARY_METADATA,
  UNSPECIFIED,
}
