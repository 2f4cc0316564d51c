package com.dradavia.zoopix.android

import android.content.ContentProvider
import android.content.pm.PackageManager
import com.dradavia.zoopix.android.view.ZoopixApplication
import com.dradavia.zoopix.awslocal.AwsStandIn

/**
 * ZoopixApplication as Android starts it: the manifest's content providers (the Facebook SDK's
 * initialiser among them) are created before Application.onCreate, which Robolectric leaves out.
 */
class HostApplication : ZoopixApplication() {
    override fun onCreate() {
        AwsStandIn.start() // S3 and Cognito on this machine, set before the AWS SDK first reads its regions
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            (Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, it)
        }
        super.onCreate()
    }
}
