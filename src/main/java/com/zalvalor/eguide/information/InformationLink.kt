/*
 * Named list entry: toString supplies its label, onClick runs when tapped.
 */
package com.zalvalor.eguide.information

import android.content.Context

class InformationLink(val name: String, val onClick: (context: Context) -> Unit) {
    override fun toString(): String {
        return name
    }
}
