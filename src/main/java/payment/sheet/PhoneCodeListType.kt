/*
 * Captures the generic type List<PhoneCodeData> so that Gson can deserialize a phone-code list.
 */
package payment.sheet

import com.google.gson.reflect.TypeToken
import com.soltelio.payment.data.model.PhoneCodeData

class PhoneCodeListType : TypeToken<List<PhoneCodeData>>()
