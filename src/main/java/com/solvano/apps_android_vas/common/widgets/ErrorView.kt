/*
 * Shows an error state inside a ConstraintLayout. It inflates error_view, takes the logo and error
 * images from XML attributes, and then fills in the error image and message according to
 * errorType. setupDescription runs once at construction with the Disconnected default, and again
 * each time setupType is called, so the image and text always follow the latest type. The part of
 * the message that matches the error_view_text_link pattern becomes a coloured, bold, underlined
 * link. Clicking it calls whatever listener setRetryOnClickListener last stored.
 */
package com.solvano.apps_android_vas.common.widgets

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.solvano.apps_android_vas.R

/**
 * A view to show error state for connection loss or error loads.
 * Contexts can set custom [ErrorType] that can be default [ErrorType.Default]
 * or custom ones as such: [ErrorType.Disconnected]
 */

class ErrorView (context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {

    /**
     * Read when the link is clicked, so a listener set after the text was built still receives
     * clicks; while it is null the link does nothing.
     */
    private var retryListener: (() -> Unit)? = null
    /**
     * Starts as Disconnected, so the view shows the no-connection text and image until setupType
     * is called with another type.
     */
    private var errorType = ErrorType.Disconnected

    init {
        inflate(context, R.layout.error_view, this)
        val a = context.obtainStyledAttributes(
            attrs, R.styleable.ErrorView
        )

        findViewById<ImageView>(R.id.ivError).setImageDrawable(
            a.getDrawable(R.styleable.ErrorView_errorImage)
        )
        findViewById<ImageView>(R.id.ivLogo).setImageDrawable(
            a.getDrawable(R.styleable.ErrorView_logoImage)
        )

        a.recycle()
        setupDescription()
    }

    private fun setupDescription() {
        val text = when (errorType) {
            ErrorType.Default -> context.getText(R.string.error_view_text)
            else -> context.getText(R.string.error_disconnect_view_text)
        }

        val image = when (errorType) {
            ErrorType.Default -> context.resources.getDrawable(R.drawable.error_view_image)
            else -> context.resources.getDrawable(R.drawable.error_view_no_connection)
        }

        findViewById<ImageView>(R.id.ivError).setImageDrawable(
           image
        )

        val linkColor = context.resources.getColor(R.color.text_link)
        val wordToSpan: Spannable = SpannableString( text )
        // When the link pattern does not occur in the text, the method returns here, and tvError's
        // text and movement method are left as they were.
        val linkMatch = Regex(context.getString(R.string.error_view_text_link)).find(
            text
        ) ?: return

        // MatchResult.range is inclusive while setSpan's end is exclusive, hence last + 1; a match
        // covering 10..14 gives spans over characters 10 to 15.
        wordToSpan.setSpan(
            ForegroundColorSpan(linkColor), linkMatch.range.first,
            linkMatch.range.last + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        wordToSpan.setSpan(
            StyleSpan(Typeface.BOLD), linkMatch.range.first,
            linkMatch.range.last + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        wordToSpan.setSpan(
            UnderlineSpan(), linkMatch.range.first,
            linkMatch.range.last + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        wordToSpan.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                retryListener?.invoke()
            }
        }, linkMatch.range.first, linkMatch.range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        findViewById<TextView>(R.id.tvError).text = wordToSpan
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan, so
        // the retry link would not react to clicks.
        findViewById<TextView>(R.id.tvError).movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Set listener for retry when an error click is set
     * @param listener
     */
    fun setRetryOnClickListener(listener: () -> Unit) {
        retryListener = listener
    }

    fun setupType(type: ErrorType) {
        errorType = type
        setupDescription()
    }

    enum class ErrorType {
        Disconnected,
        Default
    }
}
