/*
 * Stand-in for the Zoopix backend: what an account keeps besides its record: the contacts it
 * uploaded, its push devices and its notification settings.
 */
package com.dradavia.zoopix.apiserver

class Device(val userId: Int, val platform: String, val token: String, val petId: Int?)

class AccountStore {
    /** User id to the contacts it uploaded (the app's Contact: facebookId, source, email, name). */
    val contacts = HashMap<Int, MutableList<Map<String, String?>>>()
    val devices = mutableListOf<Device>()
    private val settings = HashMap<Int, LinkedHashMap<String, Boolean>>()

    @Synchronized
    fun settingsOf(userId: Int): LinkedHashMap<String, Boolean> =
        settings.getOrPut(userId) { NOTIFICATION_SETTINGS.associateWithTo(LinkedHashMap()) { true } }

    @Synchronized
    fun forget(userId: Int) {
        contacts.remove(userId)
        devices.removeAll { it.userId == userId }
        settings.remove(userId)
    }

    companion object {
        /** The settings the app's SettingsNotificationsFragment offers, all on for a new account. */
        val NOTIFICATION_SETTINGS = listOf(
            "notificationsSoundsEnabled", "notificationsAnimalSoundsEnabled", "notificationsBirthdayEnabled",
            "notificationsPetshowEnabled", "notificationsFollowEnabled", "notificationsLicksEnabled",
            "notificationsMentionsEnabled", "notificationsCommentsOnMyPostEnabled",
            "notificationsSomeoneElseCommentedEnabled", "notificationsZoopixNewsEnabled", "notificationsChatEnabled"
        )

        /** The features the server turns on (the app reads "zoochat"). */
        val FEATURES = linkedMapOf("zoochat" to true)
    }
}
