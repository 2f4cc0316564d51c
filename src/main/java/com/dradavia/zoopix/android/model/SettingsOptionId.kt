/*
 * Names each settings entry by identifier, paired with a title and a type in SettingsOption. The
 * deeper indentation of some constants is only layout and the compiler ignores it. Each ordinal
 * follows plain declaration order, so inserting or moving a constant shifts the ordinals of all
 * the constants after it.
 */
package com.dradavia.zoopix.android.model

enum class SettingsOptionId {
    SettingsOptionIdZoopixPromise,
    SettingsOptionIdManageFriendsAndFollowers,
        SettingsOptionIdManageYourProfile,
        SettingsOptionIdSettingsAndAccountInfo,
            SettingsOptionIdHelpCenter,
            SettingsOptionIdLegal,
            SettingsOptionIdLogout,
    SettingsOptionIdManageFriends,
        SettingsOptionIdFollowRequests,
        SettingsOptionIdFollowFacebookFriends,
        SettingsOptionIdInviteFacebookFriends,
        SettingsOptionIdFollowContacts,
        SettingsOptionIdInviteContacts,
        SettingsOptionIdPetsToFollow,
        SettingsOptionIdBlockedUsers,
    SettingsOptionIdEditPetProfile,
    SettingsOptionIdEditBusinessProfile,
        SettingsOptionIdEditAboutMe,
        SettingsOptionIdEditAboutUs,
        SettingsOptionIdAddPet,
        SettingsOptionIdDeletePet,
        SettingsOptionIdSwitchAccounts,
        SettingsOptionIdShareProfile,
    SettingsOptionIdEditHumanName,
    SettingsOptionIdEditHumanEmail,
    SettingsOptionIdChangePassword,
    SettingsOptionIdPrivateAccount,
    SettingsOptionIdChatEnabled,
    SettingsOptionIdNotifications,
    SettingsOptionIdClearSearchHistory,
    SettingsOptionIdDeleteAccount,
    SettingsOptionIdHelp,
        SettingsOptionIdReportAProblem,
        SettingsOptionIdEmailZooPix,
    SettingsOptionIdLicense,
    SettingsOptionIdTermsAndPrivacy
}
