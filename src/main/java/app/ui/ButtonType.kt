package app.ui

/** CommonButton 的外观类型。 */
enum class ButtonType { MAIN, SUB, CANCEL }
