/*
 * Screen fragments supply a content name and whether resuming tracks a view.
 */
package com.dradavia.zoopix.android.util;

public interface ZoopixAnalyticsInfo {
    String getContentName();

    boolean getShouldTrackContentViewOnResume();
}
