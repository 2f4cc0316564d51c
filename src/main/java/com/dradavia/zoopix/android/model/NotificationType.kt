/*
 * Notification kinds, such as comments, follows, mentions, likes and birthdays, plus OTHER.
 */
package com.dradavia.zoopix.android.model

enum class NotificationType {
    COMMENT, FOLLOW, PETSHOW, PET_TAGGED_IN_PHOTO, BIRTHDAY, ZOOPIX_NEWS, POST_LIKED, MENTION, OTHER
}
