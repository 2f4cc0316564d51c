/*
 * Stands in for Siren's SirenAlertType (com.eggheadgames.siren): how an available update is put to
 * the user. FORCE: update is the only way on; OPTION: update or next time; SKIP: also skip this
 * version; NONE: no alert.
 */
package com.eggheadgames.siren

enum class SirenAlertType { FORCE, OPTION, SKIP, NONE }
