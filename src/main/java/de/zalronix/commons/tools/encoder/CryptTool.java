/*
 * Encrypts and decrypts short strings such as passwords with password-based DES and turns the
 * result into Base64 text, optionally wrapped in the "!#" and "#!" markers. A single long seed
 * drives both directions: its hex text is the key password and its eight bytes are the salt, so
 * only instances with equal seeds can read each other's output. Both Cipher objects are built
 * lazily on first use and then reused under locks. Static helpers go through one shared default
 * instance, while the constructors choose the seed, strict marker handling and whether output gets
 * markers.
 */
package de.zalronix.commons.tools.encoder;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hilfsklasse, um Passwörter zu encoden und decoden.
 *
 */
public class CryptTool implements Serializable {
    private static final long serialVersionUID = 2392730069736781919L;
    private static final Logger LOGGER = LoggerFactory.getLogger(CryptTool.class);

    public static final String ENCRYPTED_VALUE_PREFIX = "!#";
    public static final String ENCRYPTED_VALUE_SUFFIX = "#!";

    /**
     * Matches a value that, as a whole, is the prefix, any text (line breaks included through
     * DOTALL), then the suffix; decrypt uses it to recognise marked values.
     */
    private final Pattern infixPattern;

    /**
     * Shared instance behind the static helpers, built with the default seed, non-strict and with
     * markers, so non-empty encryptPassword output is wrapped.
     */
    private static CryptTool INSTANCE = new CryptTool();
    private final long seed;
    private Cipher encryptCipher;
    private Cipher decryptCipher;
    /**
     * In strict mode decrypt rejects unmarked input, and encrypt adds markers to non-empty input
     * regardless of appendPrefix.
     */
    private final boolean strict;
    private final boolean appendPrefix;

    public CryptTool() {
        this(2392730069736781919L); // default seed
    }

    /**
     * Non-strict, with markers.
     */
    public CryptTool(final long seed) {
        this(seed, false, true);
    }

    public CryptTool(final boolean strict, final boolean appendPrefix) {
        this(2392730069736781919L, strict, appendPrefix); // default seed
    }

    /**
     * The ciphers are not created here, so a missing algorithm or bad key only shows up on the
     * first encrypt or decrypt call.
     */
    public CryptTool(final long seed, final boolean strict, final boolean appendPrefix) {
        this.strict = strict;
        this.appendPrefix = appendPrefix;
        this.seed = seed;
        this.infixPattern = Pattern.compile(
            Pattern.quote(ENCRYPTED_VALUE_PREFIX) + "(.*?)" + Pattern.quote(ENCRYPTED_VALUE_SUFFIX),
            Pattern.DOTALL);
    }

    private final byte[] decrypt0(final byte[] encryptedPassword)
            throws IllegalBlockSizeException, BadPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            UnsupportedEncodingException {
        final Cipher cipher = this.getDecryptCipher();
        // A Cipher keeps internal state, so the shared instance must be used by one thread at a
        // time; doFinal resets it for the next call.
        synchronized (cipher) {
            return cipher.doFinal(encryptedPassword);
        }
    }

    private Cipher getDecryptCipher() throws NoSuchAlgorithmException,
                                             NoSuchPaddingException,
                                             UnsupportedEncodingException,
                InvalidKeyException,
                InvalidAlgorithmParameterException {
        // The outer test skips the lock once the cipher exists; the inner test stops two threads
        // that both saw null from each building one.
        if (this.decryptCipher == null) {
            synchronized (this) {
                if (this.decryptCipher == null) {
                    // The key password is the seed as lowercase hex text, e.g. seed 255 gives
                    // "ff"; getEncryptCipher uses the same text so both directions agree.
                    final SecretKeySpec newKey = new SecretKeySpec(Long.toHexString(this.seed).getBytes("UTF-8"),
                                                                   "PBEWithMD5AndDES");

                    this.decryptCipher = Cipher.getInstance("PBEWithMD5AndDES");

                    // Salt and iteration count must equal those in getEncryptCipher, or decryption
                    // of its output fails.
                    final PBEParameterSpec pbeParamSpec = new PBEParameterSpec(generateSaltFromLong(this.seed), 25146);
                    this.decryptCipher.init(Cipher.DECRYPT_MODE, newKey, pbeParamSpec);
                }
            }
        }
        return this.decryptCipher;
    }

    private Cipher getEncryptCipher() throws
        NoSuchAlgorithmException,
        NoSuchPaddingException, UnsupportedEncodingException,
        InvalidKeyException, InvalidAlgorithmParameterException,
        InvalidKeySpecException {
        if (this.encryptCipher == null) {
            synchronized (this) {
                if (this.encryptCipher == null) {
                    final PBEParameterSpec pbeParamSpec = new PBEParameterSpec(generateSaltFromLong(this.seed), 25146);

                    PBEKeySpec pbeKeySpec;
                    pbeKeySpec = new PBEKeySpec(Long.toHexString(this.seed).toCharArray());
                    final SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
                    final SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);

                    this.encryptCipher = Cipher.getInstance("PBEWithMD5AndDES");
                    this.encryptCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
                }
            }
        }
        return this.encryptCipher;
    }

    public static final String decryptPassword(final String pw) {
        return getCryptToolInstance().decrypt(pw);
    }

    private static CryptTool getCryptToolInstance() {
        return INSTANCE;
    }

    public final String decrypt(final String value) {
        // Null or empty input is returned unchanged.
        if (StringUtils.isEmpty(value)) {
            return value;
        }

        final Matcher matcher = this.infixPattern.matcher(value);
        // For marked input the matched text is Base64-decoded and decrypted; any failure becomes a
        // RuntimeException that carries no cause.
        if (matcher.matches()) {
            try {
                return this.decryptBase64(matcher.group());
            } catch (final Exception e) {
                throw new RuntimeException("Unable to decrypt input value!");
            }
        } else {
            // Strict mode treats any unmarked value as an error.
            if (this.strict) {
                throw new RuntimeException("Unable to decrypt input value!");
            } else {
                // Non-strict mode tries the whole value as bare Base64 and, if that fails, logs a
                // warning and returns the input unchanged, so plain values pass through.
                try {
                    return this.decryptBase64(value);
                } catch (final Exception e) {
                    // may already be a plain value
                    LOGGER.warn("Unable to decrypt input value. May be already plaintext.");
                    return value;
                }

            }
        }

    }

    private final String decryptBase64(final String value) throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException,
        NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException {
        // Decrypted bytes are read as UTF-8, matching the UTF-8 encoding used in encrypt0.
        final byte[] decryptPassword = this.decrypt0(Base64.decodeBase64(value.getBytes("UTF-8")));
        return new String(decryptPassword, "UTF-8");
    }

    public static final String encryptPassword(final String pw) {
        return getCryptToolInstance().encrypt(pw);
    }

    public final String encrypt(final String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        try {
            final byte[] encryptPassword = this.encrypt0(value);
            // URL-safe alphabet without padding: "-" and "_" replace "+" and "/", and no "=" is
            // appended.
            final String encodedToString = Base64.encodeBase64URLSafeString(encryptPassword);
            if (this.appendPrefix || this.strict) {
                return ENCRYPTED_VALUE_PREFIX + encodedToString + ENCRYPTED_VALUE_SUFFIX;
            } else {
                return encodedToString;
            }
        } catch (final Exception e) {
            // Checked crypto errors are wrapped unchecked, keeping the cause.
            throw new RuntimeException("Failed to encrypt input value!", e);
        }
    }

    private final byte[] encrypt0(final String plainPassword)
            throws NoSuchAlgorithmException, InvalidKeySpecException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException {
        final Cipher cipher = this.getEncryptCipher();
        synchronized (cipher) {
            return cipher.doFinal(plainPassword.getBytes("UTF-8"));
        }
    }

    /**
     * Writes the seed big-endian into eight bytes, e.g. seed 1 gives seven zero bytes followed by
     * 1. The absolute get(i) reads ignore the buffer position, so flip has no effect on the
     * result.
     */
    private static final byte[] generateSaltFromLong(final long saltProducer) throws UnsupportedEncodingException {
        final ByteBuffer wrap = ByteBuffer.allocate(Long.BYTES);
        wrap.putLong(saltProducer);
        wrap.flip();

        final byte[] salt = new byte[Long.BYTES];
        for (int i = 0; i < salt.length; i++) {
            salt[i] = wrap.get(i);
        }
        return salt;
    }

}
