/*
 * Patterns the add-card form checks the email and phone fields against.
 */
package payment.util

object RegexPatterns {
    val emailRegex = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
    val phoneRegex = Regex("^[0-9]{4,15}$")
}
