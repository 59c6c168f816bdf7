/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. It uses the IV held in
 * ivKey and a key made from the caller's string. Ciphertext is carried as Base64, and decrypt
 * reverses encrypt only when the same key string and ivKey are used.
 */
package kr.co.obriria.ubioalpetamobile.utils

import android.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object AES256 {
        var ivKey = byteArrayOf(0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16)

        // The key bytes are zero-padded to 32 bytes for AES-256
        private fun cipher(opmode: Int, secretKey: ByteArray): Cipher {
            val newSecretKey = ByteArray(32)
            // Key bytes are copied into a 32-byte array, so a 16-byte key leaves the last 16 bytes
            // zero. A key longer than 32 bytes makes arraycopy throw.
            System.arraycopy(secretKey, 0, newSecretKey, 0, secretKey.size)
            val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val keyspec = SecretKeySpec(newSecretKey, "AES")
            val ivspec = IvParameterSpec(ivKey)
            c.init(opmode, keyspec, ivspec)
            return c
        }

        fun encrypt(data: String, key: String): String {
            val plain = data.toByteArray()
            val keyBytes = key.toByteArray()
            // Base64.DEFAULT breaks lines every 76 characters and adds a trailing newline, which
            // decrypt accepts.
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, keyBytes).doFinal(plain), Base64.DEFAULT)
        }

        fun decrypt(data: String, key: String): String {
            val keyBytes = key.toByteArray(charset("UTF-8"))
            val bytes = Base64.decode(data, Base64.DEFAULT)
            val decrypted = cipher(Cipher.DECRYPT_MODE, keyBytes).doFinal(bytes)
            return String(decrypted, charset("UTF-8"))
        }
    }
