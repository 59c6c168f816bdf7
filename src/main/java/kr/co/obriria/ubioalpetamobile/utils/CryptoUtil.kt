/*
 * Facade over AES256 whose @JvmStatic methods let Java callers invoke encryption and decryption
 * statically.
 */
package kr.co.obriria.ubioalpetamobile.utils

import kotlin.jvm.JvmStatic

object CryptoUtil {
        @JvmStatic
        fun aes256Encrypt(v: String, secretKey: String): String {
            return AES256.encrypt(v, secretKey)
        }


        @JvmStatic
        fun aes256Decrypt(v: String, secretKey: String): String {
            return AES256.decrypt(v, secretKey)
        }
    }
