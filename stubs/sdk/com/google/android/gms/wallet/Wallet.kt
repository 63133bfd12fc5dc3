/*
 * Stand-in for the Google Pay wallet library, which no package registry serves. Wallet builds a
 * PaymentsClient for a context and a checked set of options (the environment code).
 */
package com.google.android.gms.wallet

import android.content.Context

object Wallet {
    /** Options for [getPaymentsClient]; [environment] is one of the WalletConstants codes. */
    class WalletOptions private constructor(internal val environment: Int) {
        class Builder {
            private var environment = WalletConstants.ENVIRONMENT_TEST

            /** Throws IllegalArgumentException for a code that is not in WalletConstants. */
            fun setEnvironment(environment: Int): Builder = apply {
                require(
                    environment == WalletConstants.ENVIRONMENT_PRODUCTION ||
                        environment == WalletConstants.ENVIRONMENT_TEST,
                ) { "unknown wallet environment: $environment" }
                this.environment = environment
            }

            /** The environment is ENVIRONMENT_TEST unless setEnvironment chose another. */
            fun build(): WalletOptions = WalletOptions(environment)
        }
    }

    @JvmStatic
    fun getPaymentsClient(context: Context, options: WalletOptions): PaymentsClient =
        PaymentsClient(context.applicationContext ?: context, options)
}
