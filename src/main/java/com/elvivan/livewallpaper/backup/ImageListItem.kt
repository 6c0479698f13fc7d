/*
 * Immutable record pairing a Long id with a parent path and a path string.
 */
package com.elvivan.livewallpaper.backup

data class ImageListItem(
    val _id: Long,
    val parentPath: String,
    val path: String
)
