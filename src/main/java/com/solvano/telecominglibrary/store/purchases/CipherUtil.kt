/*
 * Checks that a string was signed with the private key matching a given RSA public key, using
 * SHA256withRSA over the UTF-8 bytes of the content. The key is given as a Base64 X.509 encoded
 * string, and one such key is kept as a constant. Empty inputs and each caught crypto exception
 * lead to false, so true is returned only when verification succeeds.
 */
package com.solvano.telecominglibrary.store.purchases

import android.text.TextUtils
import android.util.Base64
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

object CipherUtil {
    const val publicKey =
        "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAh7sLajYw5N3/pxqDRmcXDTtJlGflbVPS1rhto7P2mkH1ZTaXXxamknNZh4OlV3dDsRIpRncZzcrNwTj6HVZ29qA/F1bkYcsDJ1z/HBNTKM6pIdls/V5jD6mRwqWT5nzZeV+KChJoZ00BI8JRczq5adwMSDjPNeENcgr/tm8zW6GBclwQf1lyahb4KkB+Byk+n3csHvLh/bCm72TwD2RcNYCYkRNVWnvQ6YZKi4pwsVO82PdeRybTcZxqDQmFOP1k4vtesnBJAHSV1lYsQ5/27Ju0wNfn+FQW26PoLc0+kJ5cuf4BWWojyd2j2+SuBhco7eOOwOChypGUcJBh8F1dks8a8XqAooktxoNL38dSa8h4Baequ7kBuI7TsFm0h/kapWJhe7uAJPp4k+SAwfdbjdcGfAW6DAcESfJcPk/UthHgwxzp/lFe+xCDIjiaFGKZ/vx++hX6BuyMpuiJxoRUPc629LDh36Sp0z6VmMAFY/MzrCoTn8H28lSFqgG/r1CbAgMBAAE="

    /**
     * 使用公钥验证数字签名。
     */
    fun doCheck(content: String, sign: String?, publicKey: String?): Boolean {
        // An empty or null key, content or signature returns false before any key parsing.
        if (TextUtils.isEmpty(publicKey)) {
            return false
        }
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(sign)) {
            return false
        }
        try {
            val keyFactory = KeyFactory.getInstance("RSA")
            // Inside doCheck, publicKey refers to the parameter, not the object's constant of the
            // same name.
            val encodedKey = Base64.decode(publicKey, Base64.DEFAULT)
            val pubKey = keyFactory.generatePublic(X509EncodedKeySpec(encodedKey))
            val signature = Signature.getInstance("SHA256WithRSA")
            signature.initVerify(pubKey)
            signature.update(content.toByteArray(Charset.forName("utf-8")))
            // The signature is Base64-decoded the same way as the key; verify returns false on a
            // mismatch.
            return signature.verify(Base64.decode(sign, Base64.DEFAULT))
        } catch (e: NoSuchAlgorithmException) {
            "doCheck NoSuchAlgorithmException$e"
        } catch (e: InvalidKeySpecException) {
            "doCheck InvalidKeySpecException$e"
        } catch (e: InvalidKeyException) {
            "doCheck InvalidKeyException$e"
        } catch (e: SignatureException) {
            "doCheck SignatureException$e"
        } catch (e: UnsupportedEncodingException) {
            "doCheck UnsupportedEncodingException$e"
        }
        // Reached only after one of the caught exceptions.
        return false
    }
}
