/*
 * Stand-in for the Klarna mobile SDK, which no package registry serves. KlarnaEnvironment names
 * the two backends a KlarnaPaymentView can be pointed at; the stand-in only records the choice.
 */
package com.klarna.mobile.sdk.api

enum class KlarnaEnvironment {
    PRODUCTION,
    TEST,
}
