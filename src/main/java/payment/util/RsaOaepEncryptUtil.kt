/*
 * Encrypts a UTF-8 string with an RSA public key using OAEP padding and returns the ciphertext as
 * unwrapped Base64. On any failure it reports the exception type and message through SlsTracker
 * and returns null.
 */
package payment.util

import android.util.Base64
import app.analytics.SlsTracker
import com.soltelio.payment.logger.PaymentLog
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

object RsaOaepEncryptUtil {

    fun encryptWithRsaOaep(plainText: String, publicKeyBase64: String): String? {
        return try {
            // The key must be Base64 of an X.509 SubjectPublicKeyInfo encoding. Bad Base64 or bad
            // key bytes throw and end in the catch.
            val keyBytes = Base64.decode(publicKeyBase64, Base64.NO_WRAP)
            val keySpec = X509EncodedKeySpec(keyBytes)

            val publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(keySpec)

            // 明确指定 RSA/ECB/OAEP(SHA-256)
            val oaepSpec = OAEPParameterSpec(
                "SHA-256",
                "MGF1",
                MGF1ParameterSpec.SHA256,
                PSource.PSpecified.DEFAULT
            )

            val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
                init(Cipher.ENCRYPT_MODE, publicKey, oaepSpec)
            }

            // Plaintext is limited to the key size in bytes minus 66, for example 190 bytes with a
            // 2048-bit key. Longer input throws, and the method returns null.
            val encryptedBytes = cipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8))

            val encryptedBase64 = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
            PaymentLog.d("RSAOAEPEncryptUtil encryptWithRSAOAEP code: $encryptedBase64")
            encryptedBase64

        } catch (e: Exception) {
            val params = linkedMapOf<String, Any>(
                "functionName" to "RSAOAEPEncryptUtil.encryptWithRSAOAEP",
                "exceptionType" to e.javaClass.simpleName,
                "message" to (e.message ?: "")
            )
            SlsTracker.trackEvent("key_function_catch", params)
            e.printStackTrace()
            null
        }
    }

}
