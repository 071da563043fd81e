package com.example.beatmonkey.crystal.ui

/**
 * Steps of the resolver flow; declaration order fixes each ordinal.
 */
enum class ResolverStep { INFO, RECORDING, PROCESSING, SUCCESS, ERROR, MANUAL_INPUT }
