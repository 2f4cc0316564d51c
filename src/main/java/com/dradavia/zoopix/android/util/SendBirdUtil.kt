/*
 * Connects the app's current pet owner to the SendBird chat service and builds one-to-one pet chat
 * channels on it. connectToSendBird logs in with the stored chat token and, on failure, refreshes
 * a token and retries once by calling itself with refreshToken set to false. createGroupChannel
 * derives a channel id from both pets that does not depend on who starts the chat, then looks it
 * up through findExistingGroupChannel and findChannel, which connect first when needed. It creates
 * a public channel only when none matches and ends the calling activity with the channel URL or a
 * cancel result. The other helpers read the member list stored as JSON in a channel's data,
 * refresh channel names, compute access codes and end the session.
 */
package com.dradavia.zoopix.android.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.google.gson.Gson
import com.sendbird.android.BaseChannel
import com.sendbird.android.GroupChannel
import com.sendbird.android.GroupChannelParams
import com.sendbird.android.Member
import com.sendbird.android.PublicGroupChannelListQuery
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException
import com.sendbird.android.User
import com.sendbird.syncmanager.SendBirdSyncManager
import com.dradavia.zoopix.android.model.ChatFriend
import com.dradavia.zoopix.android.repository.AuthenticationRepository
import com.dradavia.zoopix.android.repository.PetsRepository
import com.dradavia.zoopix.android.sendbird.activity.CreateGroupChannelActivity
import com.dradavia.zoopix.android.sendbird.model.MemberList
import com.dradavia.zoopix.android.sendbird.model.SendBirdPet
import com.dradavia.zoopix.android.sendbird.util.ConnectionManager
import com.dradavia.zoopix.android.sendbird.util.TextUtils
import com.dradavia.zoopix.android.view.ZoopixApplication

import org.jetbrains.anko.doAsync

import timber.log.Timber

object SendBirdUtil {

    /**
     * SendBird error code that connectToSendBird reports with a toast and a false result, without
     * any retry.
     */
    const val ERROR_CONNECTION_CANCELLED = 800102
    /**
     * SendBird error code that makes connectToSendBird refresh the chat token and reconnect once,
     * but only while refreshToken is true.
     */
    const val ERROR_INVALID_ACCESS_TOKEN = 400302

    /**
     * Calls onConnected exactly once per attempt chain with true or false. refreshToken limits
     * retries to one: every retry passes false, so a second failure goes to the final error branch
     * instead of looping.
     */
    fun connectToSendBird(context: Context, refreshToken: Boolean = true, onConnected: (Boolean) -> Unit) {

        val currentPet = UserUtils.getCurrentPet(context)

        // Without a current pet there is no user id to log in with, so the caller is told false
        // right away.
        if (currentPet != null) {

            val petOwnerId = currentPet.ownerId.toString()

            // The owner id, not the pet id, is the SendBird user id. clearCache and
            // getOtherMemberFromChannel rely on this when they match users by ownerId.
            PreferenceUtils.setUserId(petOwnerId)

            // A missing stored token falls back to an empty string. The login still runs, and a
            // rejected token is handled by the retry branches below.
            val accessToken = UserUtils.getSendBirdToken(context) ?: ""

            Timber.d(">>>>>>>>>> connecting to Sendbird")
            Timber.d(">>>>>>>>>> userId: $petOwnerId")

            ConnectionManager.login(petOwnerId, accessToken, object : SendBird.ConnectHandler {
                override fun onConnected(user: User?, e: SendBirdException?) {

                    if (e != null) {

                        Timber.d(">>>> onConnected exception: ${e.code} - ${e.message}")

                        // Token rejected: fetch a new chat token, then reconnect with refreshToken
                        // false. The second lambda runs when the refresh fails and closes the
                        // chain with false.
                        if (e.code == ERROR_INVALID_ACCESS_TOKEN && refreshToken) {

                            Timber.d(">>>> Invalid chat token. Refresh chat token and retry connect to Sendbird")

                            AuthenticationRepository.refreshChatToken(context, {
                                connectToSendBird(context, refreshToken = false, onConnected = onConnected)
                            }) {
                                context?.apply {
                                    Toast.makeText(this, "Error connecting to the ZooChat", Toast.LENGTH_LONG).show()
                                }

                                onConnected(false)
                            }

                        } else if (e.code == ERROR_CONNECTION_CANCELLED) {

                            Timber.d(">>> Connection cancelled. Might be already connecting after coming from background")

                            context?.apply {
                                Toast.makeText(this, "Connection failed. Try again in a few moments please.", Toast.LENGTH_LONG).show()
                            }

                            onConnected(false)

                        } else {

                            // Any other error on the first attempt refreshes the app's auth token
                            // with a device id and then reconnects once.
                            if (refreshToken) {
                                Timber.d(">>>> Refresh token and retry connect to Sendbird")

                                // Runs on a background thread, because the device id lookup can
                                // fall back to the advertising id when no stored id exists.
                                doAsync {
                                    val deviceId = PreferenceUtils.getDeviceId() ?: SystemUtils.getAdvertisingDeviceId(context)
                                    AuthenticationRepository.refreshToken(context, deviceId, {
                                        connectToSendBird(context, refreshToken = false, onConnected = onConnected)
                                    }) {
                                        context?.apply {
                                            Toast.makeText(this, "Error connecting to the ZooChat", Toast.LENGTH_LONG).show()
                                        }

                                        onConnected(false)
                                    }
                                }
                            } else {
                                context?.apply {
                                    Toast.makeText(this, "Error connecting to the ZooChat", Toast.LENGTH_LONG).show()
                                }

                                Timber.e(e, "Error connecting to the chat: ${e.message}")
                                onConnected(false)
                            }
                        }

                        // Stops here so that the success steps below never run after an error.
                        return
                    }

                    Timber.d(">>> connection successful")

                    // Turns off automatic acceptance of channel invitations. The result is only
                    // logged, and onConnected(true) below does not wait for it.
                    SendBird.setChannelInvitationPreference(false, object : SendBird.SetChannelInvitationPreferenceHandler {
                        override fun onResult(e: SendBirdException?) {
                            if (e != null) {
                                Timber.e(">>> Set setChannelInvitationPreference error: ${e.message}")
                            } else {
                                Timber.d(">>> Set setChannelInvitationPreference to false")
                            }
                        }
                    })

                    onConnected(true)
                }
            })

        } else {
            onConnected(false)
        }
    }

    /**
     * Parses the channel's data JSON into a MemberList and returns the member whose id equals the
     * current pet's ownerId. It returns null with no current pet, no data or no match.
     */
    fun getMyPetFromChannel(context: Context, channel: GroupChannel?): SendBirdPet? {
        val memberList = Gson().fromJson(channel?.data, MemberList::class.java)

        val currentPet = UserUtils.getCurrentPet(context)

        // Despite the name, this holds the owner id, because SendBirdPet ids are filled from
        // ownerId in createGroupChannel.
        val myPetId: Int? = currentPet?.ownerId

        if (myPetId != null) {
            return memberList?.members?.firstOrNull {
                it?.id == myPetId
            }
        }

        return null
    }

    /**
     * Same parsing as getMyPetFromChannel, but returns the first member whose id differs from the
     * current ownerId. With two members this is the other pet; if both share the owner id, no
     * member matches.
     */
    fun getOtherPetFromChannel(context: Context, channel: BaseChannel?): SendBirdPet? {
        val memberList = Gson().fromJson(channel?.data, MemberList::class.java)

        val currentPet = UserUtils.getCurrentPet(context)

        val myPetId: Int? = currentPet?.ownerId

        if (myPetId != null) {
            return memberList?.members?.firstOrNull {
                myPetId != it?.id
            }
        }

        return null
    }

    /**
     * Works on SendBird's own member list rather than the data JSON. It returns the first member
     * whose userId, parsed as an integer, is not the current ownerId.
     */
    fun getOtherMemberFromChannel(context: Context, channel: GroupChannel?): Member? {
        var member: Member? = null

        if (channel != null) {
            val currentPet = UserUtils.getCurrentPet(context)

            val myPetId: Int? = currentPet?.ownerId

            if (myPetId != null) {
                member = channel.members?.firstOrNull {
                    // parseInt throws NumberFormatException for a userId that is not a decimal
                    // integer, so this assumes every member id is numeric.
                    myPetId != Integer.parseInt(it.userId)
                }
            }
        }

        return member
    }

    /**
     * Clears the sync manager's local cache for the current owner id. Every missing precondition
     * turns the call into a no-op: null context, no current pet, or a sync manager that is not set
     * up.
     */
    fun clearCache(context: Context?) {
        if (context != null) {
            val currentPet = UserUtils.getCurrentPet(context)

            val currentPetId = currentPet?.ownerId

            if (currentPetId != null) {

                val application = context.applicationContext

                // Calling SendBirdSyncManager.getInstance() before setup is avoided by checking
                // the application's flag first.
                if (application is ZoopixApplication && application.isSyncManagerSetup) {
                    Timber.d(" ==>>> clearing cache")
                    SendBirdSyncManager.getInstance().clearCache(currentPetId.toString())
                }
            }
        }
    }

    /**
     * Ends the activity in every path: RESULT_OK with EXTRA_NEW_CHANNEL_URL for an existing or new
     * channel, RESULT_CANCELED on failure, or a plain finish with no pet.
     */
    fun createGroupChannel(activity: Activity, otherPet: ChatFriend, distinct: Boolean) {
        // Builds a unique channel hash from both pets' and owners' ids
        val currentPet = UserUtils.getCurrentPet(activity)

        if (currentPet != null) {

            var channelId = ""

            var accessCodeHash = ""

            var myName: String? = ""
            var otherName: String? = ""

            val myPetOwnerId = currentPet.id
            val otherPetOwnerId = otherPet.id

            // The smaller pet id goes first, so both sides build the same strings. Example:
            // current pet id 7 owner 3, other pet id 12 owner 5 gives channelId "7_3-12_5" and
            // access code source "3_7-5_12". If the pet with id 12 starts the chat, it produces
            // the same two strings.
            if (myPetOwnerId < otherPetOwnerId) {
                channelId = "${currentPet.id}_${currentPet.ownerId}-${otherPet.id}_${otherPet.ownerId}"
                accessCodeHash = "${currentPet.ownerId}_${currentPet.id}-${otherPet.ownerId}_${otherPet.id}"

                myName = currentPet.username
                otherName = otherPet.username
            } else {
                channelId = "${otherPet.id}_${otherPet.ownerId}-${currentPet.id}_${currentPet.ownerId}"
                accessCodeHash = "${otherPet.ownerId}_${otherPet.id}-${currentPet.ownerId}_${currentPet.id}"

                // In this branch myName holds the other pet's username, so the name order follows
                // the id order and not the viewer.
                myName = otherPet.username
                otherName = currentPet.username
            }

            // The hashed channelId is the key that findChannel searches for in channel names,
            // which is why it is appended to the name below.
            val hash = TextUtils.generateMD5(channelId)

            accessCodeHash = TextUtils.generateMD5(accessCodeHash)

            Timber.d("=======>>> channelId: $channelId - hash: $hash")

            // Example: usernames "rex" and "tom" for pets 7 and 12 give "rex/tom-" followed by the
            // hash of "7_3-12_5".
            val namesAndHash = "$myName/$otherName-$hash"

            Timber.d("=======>>> namesAndHash: $namesAndHash")

            findExistingGroupChannel(activity, hash) { existingUrl: String? ->
                // An existing channel is returned to the caller instead of creating a new one
                if (existingUrl != null) {
                    Timber.d("=======>>> Returned existing url")

                    val intent = Intent()
                    intent.putExtra(CreateGroupChannelActivity.EXTRA_NEW_CHANNEL_URL, existingUrl)
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                } else {
                    Timber.d("=======>>> Create new channel")

                    // Each SendBirdPet is built from an owner id, with the pet id and username
                    // stored beside it. getMyPetFromChannel and getOtherPetFromChannel later match
                    // on that owner id.
                    val myMember = SendBirdPet(currentPet.ownerId)
                    myMember.petId = currentPet.id
                    myMember.username = currentPet.username

                    val otherMember = SendBirdPet(otherPet.ownerId)
                    otherMember.petId = otherPet.id
                    otherMember.username = otherPet.username

                    val memberList = MemberList(arrayListOf(myMember, otherMember))
                    val metadata = Gson().toJson(memberList)

                    Timber.d("=======>>> metadata: $metadata")

                    // Only the current owner is added as a user. The other side is recorded only
                    // in the data JSON and joins the public channel later.
                    val userIds = arrayListOf(currentPet.ownerId.toString())

                    val params = GroupChannelParams()
                    params.addUserIds(userIds)
                    params.isDistinct = distinct // Same users = same channel
                    params.name = namesAndHash
                    params.coverUrl = null
                    params.data = metadata
                    params.customType = null
                    // Public so that findChannel's public channel query can find it for either
                    // pet, guarded by the access code below.
                    params.isPublic = true

                    params.setAccessCode(accessCodeHash)

                    GroupChannel.createChannel(params, object : GroupChannel.GroupChannelCreateHandler {
                        override fun onResult(channel: GroupChannel?, e: SendBirdException?) {
                            if (e != null) {    // Error.
                                Timber.d(">>> Error creatingchannel: ${e.message}")
                                Toast.makeText(activity, "Error creating the chat", Toast.LENGTH_LONG).show()
                                activity.setResult(Activity.RESULT_CANCELED)
                                activity.finish()
                                return
                            }

                            val intent = Intent()
                            intent.putExtra(CreateGroupChannelActivity.EXTRA_NEW_CHANNEL_URL, channel?.url)
                            activity.setResult(Activity.RESULT_OK, intent)
                            activity.finish()
                        }
                    })
                }
            }

        } else {
            // No current pet: finish without a result
            activity.finish()
        }
    }

    /**
     * Rebuilds the name and the member JSON from the pets' current server data, for example after
     * a username change. The request is sent only when the computed name differs from the stored
     * one.
     */
    fun updateChannelMetadata(activity: Activity?, channel: GroupChannel) {
        if (activity != null) {
            val otherPet = getOtherPetFromChannel(activity, channel)

            // Refreshes the channel name and member data from the latest pet info
            val myPet = getMyPetFromChannel(activity, channel)

            if (otherPet != null && myPet != null) {
                doAsync {

                    // Both pets are fetched by their stored owner id and pet id. This runs inside
                    // doAsync because the calls return responses directly.
                    val petResponse = PetsRepository.getPet(activity, otherPet.id, otherPet.petId)
                    val myPetResponse = PetsRepository.getPet(activity, myPet.id, myPet.petId)

                    if (myPetResponse.isSuccessful && petResponse.isSuccessful) {

                        val myPetItem = myPetResponse.body()?.data
                        val petItem = petResponse.body()?.data

                        if (petItem != null && myPetItem != null) {

                            var channelId = ""
                            var myName: String? = ""
                            var otherName: String? = ""

                            // Uses the same ordering rule as createGroupChannel, so an unchanged
                            // pair produces the same hash and only usernames can change the name.
                            if (myPetItem.id < petItem.id) {
                                channelId = "${myPetItem.id}_${myPetItem.ownerId}-${petItem.id}_${petItem.ownerId}"
                                myName = myPetItem.username
                                otherName = petItem.username
                            } else {
                                channelId = "${petItem.id}_${petItem.ownerId}-${myPetItem.id}_${myPetItem.ownerId}"
                                myName = petItem.username
                                otherName = myPetItem.username
                            }

                            val hash = TextUtils.generateMD5(channelId)

                            Timber.d("=======>>> channelId: $channelId - hash: $hash")

                            val namesAndHash = "$myName/$otherName-$hash"

                            Timber.d("=======>>> new namesAndHash: $namesAndHash")
                            Timber.d("=======>>> old namesAndHash: ${channel.name}")

                            val myMember = SendBirdPet(myPetItem.ownerId)
                            myMember.petId = myPetItem.id
                            myMember.username = myPetItem.username

                            val otherMember = SendBirdPet(petItem.ownerId)
                            otherMember.petId = petItem.id
                            otherMember.username = petItem.username

                            val memberList = MemberList(arrayListOf(myMember, otherMember))
                            val metadata = Gson().toJson(memberList)

                            Timber.d("=======>>> new metadata: $metadata")
                            Timber.d("=======>>> old metadata: ${channel.data}")

                            // A change only in the member JSON, with the name unchanged, is not
                            // sent. Passing null as the cover URL leaves only the name and data to
                            // change.
                            if (channel.name != namesAndHash) {
                                channel.updateChannel(namesAndHash, null, metadata, object : GroupChannel.GroupChannelUpdateHandler {
                                    override fun onResult(channel: GroupChannel?, e: SendBirdException?) {
                                        if (e != null) {
                                            Timber.d(">>> Failed to update channel metadata")
                                        } else {
                                            Timber.d(">>> Channel metadata updated")
                                        }
                                    }
                                })
                            }

                        }
                    } else {
                        Timber.d(">>> Failed to update channel metadata. Reason: getMyPets not successful")
                    }
                }
            }
        }
    }

    /**
     * Makes sure the connection is OPEN before searching, reconnecting through connectToSendBird
     * with token refresh allowed. Each failure goes to onError, which cancels and finishes the
     * activity, so createGroupChannel's callback runs only on a finished search.
     */
    private fun findExistingGroupChannel(activity: Activity, hash: String, onDone: (String?) -> Unit) {
        val connectionManager = SendBird.getConnectionState()
        // A failed connection or look-up ends the screen instead of leaving it waiting.
        val onError = {
            activity.setResult(Activity.RESULT_CANCELED)
            activity.finish()
        }

        // Any state other than OPEN, including connecting, leads to a new connect call. That call
        // can fail with ERROR_CONNECTION_CANCELLED.
        if (connectionManager != SendBird.ConnectionState.OPEN) {
            connectToSendBird(activity) { connected ->
                if (connected) {
                    findChannel(hash, onDone, onError)
                } else {
                    activity.apply { Toast.makeText(this, "Error connecting to the ZooChat", Toast.LENGTH_LONG).show() }
                    onError()
                }
            }
        } else {
            findChannel(hash, onDone, onError)
        }
    }

    /**
     * Fetches a single page of public channels whose name contains the hash and passes the first
     * match's URL to onDone, or null when nothing matches. onDone and onError are mutually
     * exclusive.
     */
    internal fun findChannel(hash: String, onDone: (String?) -> Unit, onError: () -> Unit) {
        val listQuery = GroupChannel.createPublicGroupChannelListQuery()
        listQuery.includeEmpty = true // To fetch empty channels as well
        listQuery.channelNameContainsFilter = hash
        // ALL also matches channels the current user has not joined yet, which is the case for the
        // pet that did not create the channel.
        listQuery.membershipFilter = PublicGroupChannelListQuery.MembershipFilter.ALL
        var url: String? = null

        listQuery.next(object : PublicGroupChannelListQuery.PublicGroupChannelListQueryResultHandler {
            override fun onResult(list: MutableList<GroupChannel>?, e: SendBirdException?) {
                if (e != null) {
                    Timber.e(e, ">>>>> ${e.localizedMessage}")
                    onError()
                    return
                } else {
                    if (!list.isNullOrEmpty()) {
                        // Channel found!
                        url = list[0].url

                        Timber.d("=======>>>>> Channel found! URL: $url")
                    } else {
                        // Channel not found.
                        Timber.d("=======>>>>> Channel not found")
                    }
                    onDone(url)
                }


            }
        })
    }

    /**
     * Clears the owner's cache first, because clearCache looks up the current pet to build its
     * key. It then clears chat preferences and logs out.
     */
    fun disconnectFromSendBird(context: Context) {

        clearCache(context)

        PreferenceUtils.clearZooChatPreferences()

        ConnectionManager.logout(LoggedOutHandler)
    }

    /**
     * Recomputes a channel's access code from its member JSON and returns an empty string when
     * either pet is missing. Example: my pet owner 3 petId 7, other owner 5 petId 12 gives the MD5
     * of "3_7-5_12", the same source createGroupChannel hashes.
     */
    fun getAccessCode(context: Context, channel: GroupChannel): String {

        var accessCode = ""

        val myPet = getMyPetFromChannel(context, channel)

        val otherPet = getOtherPetFromChannel(context, channel)

        if (myPet != null && otherPet != null) {

            var channelId = ""

            if (myPet.petId < otherPet.petId) {
                channelId = "${myPet.id}_${myPet.petId}-${otherPet.id}_${otherPet.petId}"
            } else {
                channelId = "${otherPet.id}_${otherPet.petId}-${myPet.id}_${myPet.petId}"
            }

            accessCode = TextUtils.generateMD5(channelId)
        }

        return accessCode
    }

    /**
     * Shared handler for logout that only logs the disconnect.
     */
    private object LoggedOutHandler : SendBird.DisconnectHandler {
        override fun onDisconnected() {
            Timber.d(" ==>>> logged out from SendBird")
        }
    }

}
