/*
 * Username pattern: at least two letters, then one or more letter or digit runs, each optionally
 * preceded by a single dot or underscore, so "abc" is the shortest match.
 */
package com.dradavia.zoopix.android.util

const val USERNAME_REGEX = "([a-zA-Z]{2,}((\\.|_)?[a-zA-Z0-9]+)+)"
