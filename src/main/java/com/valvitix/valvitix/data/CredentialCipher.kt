/*
 * Encrypts and decrypts stored usernames and passwords for the node repository. Each call builds
 * its own Cipher from the one key loaded at construction, so calls share nothing else. For a
 * six-byte password the output holds 12 IV bytes, 6 ciphertext bytes and a 16-byte tag: 34 bytes,
 * which is 48 Base64 characters.
 */
package com.valvitix.valvitix.data

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/GCM with a fresh 12-byte IV per value; the text form is Base64 of IV + ciphertext. The key is
 * made once and kept in the app's private files. Text it did not make fails to decrypt with an
 * exception.
 */
class CredentialCipher(context: Context) {
    /**
     * The key file is read on every construction. The first construction writes a 256-bit AES key,
     * and later ones reuse whatever bytes the file holds.
     */
    private val key = File(context.filesDir, "credential.key").let { file ->
        if (!file.exists()) file.writeBytes(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded)
        SecretKeySpec(file.readBytes(), "AES")
    }

    fun encrypt(plain: String): String {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        // 128 is the GCM tag length in bits, so every output carries a 16-byte tag after the
        // ciphertext.
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv)) }
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun decrypt(encoded: String): String {
        val bytes = Base64.decode(encoded, Base64.NO_WRAP)
        // The IV is taken back from the first 12 decoded bytes. Shorter input, or a change to any
        // byte, makes init or doFinal throw.
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, IV_SIZE)) }
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
    }
}
