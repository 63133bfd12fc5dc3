/*
 * The corner styles that ThemeManager.resolveRadiusPx turns into pixel radii.
 */
package com.soltelio.payment.theme

enum class BorderRadius {
    /** 角丸なし (radius = 0f) */
    SQUARE,
    /** 角丸あり (radius = 4dp) — デフォルト */
    ROUNDED,
    /** 完全な円形 (radius = height / 2f) */
    FULL
}
