/*
 * Fills a list row with a Contact's name and email. A tap on the row passes that email to
 * inviteToZooPix.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.inviteToZooPix
import com.dradavia.zoopix.android.model.Contact
import android.widget.TextView

class ContactViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * A null contact sets nothing, so a recycled row keeps the text and click listener from its
     * previous contact.
     */
    fun bind(contact: Contact?) {
        contact?.let { _contact ->
            itemView.findViewById<TextView>(R.id.txt_contact_name).text = _contact.name
            itemView.findViewById<TextView>(R.id.txt_contact_email).text = _contact.email
            itemView.setOnClickListener {
                itemView.context.inviteToZooPix(_contact.email)
            }
        }
    }
}
