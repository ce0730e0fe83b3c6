/*
 * Parcelable request for the verification page; localization and css are optional and are left out
 * of the URL when null.
 */
package com.beldalio.cardverifyui.browser

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CardVerificationSheetParams(
    val stripePublishableKey: String,
    val cardImageVerificationIntentId: String,
    val cardImageVerificationIntentSecret: String,
    val localization: String?,
    val css: String?
) : Parcelable
