/*
 * Stand-in for the Google Pay wallet library, which no package registry serves. ApiTaskResult is
 * what TaskResultContracts.GetPaymentDataResult delivers: a status and, on success, the result.
 */
package com.google.android.gms.wallet.contract

import com.google.android.gms.common.api.Status

/** [result] is null unless [status] is a success. */
class ApiTaskResult<T>(
    val result: T?,
    val status: Status,
)
