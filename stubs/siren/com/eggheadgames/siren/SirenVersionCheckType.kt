/*
 * Stands in for Siren's SirenVersionCheckType (com.eggheadgames.siren): when to check; IMMEDIATELY
 * checks on every call.
 */
package com.eggheadgames.siren

enum class SirenVersionCheckType { IMMEDIATELY }
