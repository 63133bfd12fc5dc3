/*
 * Gives Gson the full generic type List<CountryData> for parsing.
 */
package payment.sheet

import com.google.gson.reflect.TypeToken
import com.soltelio.payment.data.model.CountryData

class CountryListType : TypeToken<List<CountryData>>()
