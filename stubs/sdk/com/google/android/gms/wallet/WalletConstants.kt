/*
 * Stand-in for the Google Pay wallet library, which no package registry serves. WalletConstants
 * holds the environment codes accepted by Wallet.WalletOptions.Builder.setEnvironment.
 */
package com.google.android.gms.wallet

object WalletConstants {
    const val ENVIRONMENT_PRODUCTION = 1
    const val ENVIRONMENT_TEST = 2
}
