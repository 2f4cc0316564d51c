/*
 * Stand-in for PreferenceRoom (com.github.skydoves:preferenceroom), which no registry serves:
 * the marker interface that the generated OnChangedListener interfaces extend.
 */
package com.skydoves.preferenceroom

interface PreferenceChangedListener
