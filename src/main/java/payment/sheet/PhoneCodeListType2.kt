/*
 * Gives Gson the full generic type List<PhoneCodeData> for parsing.
 */
package payment.sheet

import com.google.gson.reflect.TypeToken
import com.soltelio.payment.data.model.PhoneCodeData

class PhoneCodeListType2 : TypeToken<List<PhoneCodeData>>()
