/*
 * AlertDialog builder that always applies the AlertDialogTransparentTheme style to its dialogs.
 */
package com.dradavia.zoopix.android.view

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.dradavia.zoopix.android.R

class AlertDialogBuilderCustom(context: Context) : AlertDialog.Builder(context, R.style.AlertDialogTransparentTheme)
