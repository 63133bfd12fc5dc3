package app.ui

/** CommonButton 当前展示的支付方式。 */
enum class ButtonPaymentMethod { DEFAULT, KLARNA }
