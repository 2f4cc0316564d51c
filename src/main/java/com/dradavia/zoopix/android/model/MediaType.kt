/*
 * Media categories; GalleryMedia parcels them by ordinal, so their order matters.
 */
package com.dradavia.zoopix.android.model

enum class MediaType {
    IMAGE, VIDEO, ALL, OTHER
}
