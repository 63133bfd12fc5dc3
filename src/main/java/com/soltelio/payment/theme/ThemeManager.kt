/*
 * Holds the active theme for the whole process and turns it into colors, corner radii, box
 * drawables and a typeface for SDK views. init and setTypefaceProvider write volatile fields, and
 * every resolve or drawable method reads them at call time. As a result, drawables built before a
 * later init keep the old look. The bordered drawables share buildBoxDrawable for fill, a 1dp
 * stroke and the radius from resolveRadiusPx, while mutedFillDrawable uses the same radius without
 * a stroke.
 */
package com.soltelio.payment.theme

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable

object ThemeManager {

    private const val BOX_STROKE_DP = 1f

    private const val DEFAULT_BRAND_COLOR = "#1A83F7"

    private const val DEFAULT_RADIUS_DP = 4f


    /**
     * Parsed once when the object is first initialized.
     */
    private val BUTTON_TEXT_ON_LIGHT_BG = Color.parseColor("#12181E")
    private val BUTTON_TEXT_ON_DARK_BG = Color.WHITE
    /** ボックスの枠色 (#292E4369) */
    private const val BOX_BORDER_GREY = "#292E4369"
    /** 無効状態ボックスの fill 色 (#EEEEEE) */
    private const val BOX_DISABLED_FILL = "#EEEEEE"
    /** 枠なしの無彩色カードの fill 色 (#F5F5F5) */
    private const val BOX_MUTED_FILL = "#F5F5F5"

    /**
     * Volatile with no lock, so each read sees either the old or the new config as a whole.
     */
    @Volatile
    private var config: ThemeConfig = ThemeConfig()

    @Volatile
    private var typefaceProvider: TypefaceProvider? = null

    private fun buildBoxDrawable(
        context: Context,
        viewHeightPx: Int,
        strokeColor: Int,
        fillColor: Int = Color.WHITE,
    ): GradientDrawable {
        val density = context.resources.displayMetrics.density
        val drawable = GradientDrawable()
        drawable.setColor(fillColor)
        // The stroke width is cut to whole pixels: at density 2.75, 1dp is 2.75px and toInt gives
        // 2.
        drawable.setStroke((BOX_STROKE_DP * density).toInt(), strokeColor)
        drawable.cornerRadius = resolveRadiusPx(context, viewHeightPx)
        return drawable
    }

    /**
     * A null hex goes straight to the default. A malformed one such as "#12345" (neither 7 nor 9
     * characters) makes parseColor throw and also falls back to the default.
     */
    private fun parseColorOrDefault(hex: String?, defaultHex: String): Int =
        try {
            Color.parseColor(hex ?: defaultHex)
        } catch (e: IllegalArgumentException) {
            Color.parseColor(defaultHex)
        }

    fun init(themeConfig: ThemeConfig?) {
        // Null resets to the defaults instead of keeping the previous config.
        config = themeConfig ?: ThemeConfig()
    }

    fun setTypefaceProvider(provider: TypefaceProvider?) {
        typefaceProvider = provider
    }

    fun resolveBrandColor(): Int = parseColorOrDefault(config.colorBrand, DEFAULT_BRAND_COLOR)

    fun resolveButtonTextColor(): Int {
        // Relative brightness to decide black or white text, ITU-R BT.601
        val brandColor = resolveBrandColor()
        // With the default #1A83F7 (26, 131, 247): 7.774 + 76.897 + 28.158 = 112.829, and 112.829
        // / 255 ≈ 0.44, so the text is white.
        val luma = (0.299 * Color.red(brandColor) +
                0.587 * Color.green(brandColor) +
                0.114 * Color.blue(brandColor)) / 255.0

        // Only a value strictly above 0.6 counts as a light brand and gets the dark #12181E text,
        // so exactly 0.6 still gives white.
        return if (luma > 0.6) {
            BUTTON_TEXT_ON_LIGHT_BG
        } else {
            BUTTON_TEXT_ON_DARK_BG
        }
    }

    fun resolveRadiusPx(context: Context, viewHeightPx: Int): Float = when (config.boxBorderRadius) {
        BorderRadius.SQUARE -> 0f
        // 4dp scaled by density, for example 12px at density 3.
        BorderRadius.ROUNDED -> DEFAULT_RADIUS_DP * context.resources.displayMetrics.density
        // FULL depends on the caller's height. The drawable helpers default viewHeightPx to 0,
        // which gives a radius of 0.
        BorderRadius.FULL -> viewHeightPx / 2f
    }

    /** Brand-color border (strokeColor = brand, fillColor = white) */
    fun brandBorderDrawable(context: Context, viewHeightPx: Int = 0): GradientDrawable =
        buildBoxDrawable(context, viewHeightPx, strokeColor = resolveBrandColor())

    /** Grey border #292E4369 (fillColor = -1 = white) */
    fun greyBorderDrawable(context: Context, viewHeightPx: Int = 0): GradientDrawable =
        buildBoxDrawable(context, viewHeightPx, strokeColor = Color.parseColor(BOX_BORDER_GREY), fillColor = Color.WHITE)

    /** Grey border with the disabled fill #EEEEEE */
    fun disabledBoxDrawable(context: Context, viewHeightPx: Int = 0): GradientDrawable =
        buildBoxDrawable(context, viewHeightPx, strokeColor = Color.parseColor(BOX_BORDER_GREY), fillColor = Color.parseColor(BOX_DISABLED_FILL))

    /** Borderless achromatic fill #F5F5F5 (no stroke) */
    fun mutedFillDrawable(context: Context, viewHeightPx: Int = 0): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.setColor(Color.parseColor(BOX_MUTED_FILL))
        drawable.cornerRadius = resolveRadiusPx(context, viewHeightPx)
        return drawable
    }

    /**
     * Falls back to Typeface.DEFAULT both when no provider is set and when the provider returns
     * null.
     */
    fun resolveTypeface(): Typeface = typefaceProvider?.getTypeface() ?: Typeface.DEFAULT

    fun hasTypefaceProvider(): Boolean = typefaceProvider != null
}
