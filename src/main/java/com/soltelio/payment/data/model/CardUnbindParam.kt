/*
 * Holds unbind request fields; posId is a var, so it can be set after construction.
 */
package com.soltelio.payment.data.model

data class CardUnbindParam(
    val token: String? = null,
    val merchantUserToken: String? = null,
    var posId:Int?=null
)
