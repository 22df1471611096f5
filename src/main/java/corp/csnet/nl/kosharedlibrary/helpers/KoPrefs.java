/*
 * Wraps another SharedPreferences so that every value written through its Editor is stored in the
 * delegate as a Base64 string made by encrypt. Every typed getter reads that string back through
 * decrypt and parses it into the requested type. Because all types are stored as strings, the
 * getters only make sense for keys written through this wrapper; a plain value stored directly in
 * the delegate would fail to decode or parse. contains and listener registration go straight to
 * the delegate. The static createSession and encryptSes pair works apart from the instance: it
 * builds a session line and encrypts it with its own AES cipher rather than with encrypt.
 */
package corp.csnet.nl.kosharedlibrary.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("SameParameterValue")
public class KoPrefs implements SharedPreferences {

    private static final char[] SEKRIT = new char[] { };

    /**
     * Backing store; entries written through Editor hold encrypted strings, never raw typed
     * values.
     */
    protected SharedPreferences delegate;
    /**
     * Used by encrypt and decrypt to read ANDROID_ID, which serves as the cipher salt.
     */
    protected Context context;

    /**
     * Returns null when user or password is empty, before any encryption; otherwise returns
     * encryptSes of the joined line, which is itself null if encryption fails. A null user or
     * password throws NullPointerException at isEmpty.
     */
    public static String createSession(final String server, final String user, final String password) {

        if (user.isEmpty() || password.isEmpty())
            return null;

        // Example: server "s", user "u", password "p" gives "s\tuser=u\tpassword=p\tdelim"; the
        // leading concatenation turns a null server into the text "null" instead of throwing.
        final String domain = "" + server +
                "\tuser=" + user +
                "\tpassword=" + password +
                "\tdelim";

        return encryptSes(domain);
    }//END OF FUNCTION
    public KoPrefs(final Context context, final SharedPreferences delegate) {
        this.delegate = delegate;
        this.context = context;
    }//END OF CONSTRUCTOR
    /**
     * Each call makes a new wrapper Editor, which opens its own delegate editor in its
     * initializer, so changes from separate edit() calls are committed separately.
     */
    @Override
    public Editor edit() {
        return new Editor();
    }//END OF FUNCTION
    @Override
    public Map<String, ?> getAll() {
        throw new UnsupportedOperationException();
    }//END OF FUNCTION
    /**
     * The raw entry is fetched with getString and null means absent, which is the only case that
     * returns the default; a present entry that decrypts to anything other than "true" in any case
     * yields false.
     */
    @Override
    public boolean getBoolean(final String k, final boolean defValue) {
        String v = this.delegate.getString(k, null);
        return v!=null ? Boolean.parseBoolean(decrypt(v)) : defValue;
    }//END OF FUNCTION
    @Override
    public float getFloat(final String k, final float defValue) {
        String v = this.delegate.getString(k, null);
        return v!=null ? Float.parseFloat(decrypt(v)) : defValue;
    }//END OF FUNCTION
    /**
     * Integer.parseInt throws NumberFormatException if the decrypted text is not an int, for
     * example a value written with putLong(3000000000L), which is beyond int range.
     */
    @Override
    public int getInt(final String k, final int defValue) {
        String v = this.delegate.getString(k, null);
        return v!=null ? Integer.parseInt(decrypt(v)) : defValue;
    }//END OF FUNCTION
    @Override
    public long getLong (final String k, final long defValue) {
        String v = this.delegate.getString(k, null);
        return v!=null ? Long.parseLong(decrypt(v)) : defValue;
    }//END OF FUNCTION
    @Override
    public String getString(final String k, final String defValue) {
        String v = this.delegate.getString(k, null);
        return v!=null ? decrypt(v) : defValue;
    }//END OF FUNCTION
    /**
     * Checks only whether the key is present in the delegate, without decrypting it.
     */
    @Override
    public boolean contains(final String k) {
        return this.delegate.contains(k);
    }//END OF FUNCTION
    @Override
    public void registerOnSharedPreferenceChangeListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.delegate.registerOnSharedPreferenceChangeListener(listener);
    }//END OF FUNCTION
    @Override
    public void unregisterOnSharedPreferenceChangeListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        delegate.unregisterOnSharedPreferenceChangeListener(listener);
    }//END OF FUNCTION
    @Override
    public Set<String> getStringSet(final String s, final Set<String> set) {
        return null;
    }//END OF FUNCTION

    /**
     * Inner class so it can reach the outer delegate and encrypt; every put stores a string
     * whatever its type, so reading a key with a different getter than the one it was written with
     * fails to parse.
     */
    public class Editor implements SharedPreferences.Editor {
        protected SharedPreferences.Editor delegate;
        {
            // Runs before any put, so the wrapped editor exists for the whole lifetime of this
            // Editor.
            this.delegate = KoPrefs.this.delegate.edit();
        }//END OF INITIALIZATION BLOCK
        @Override
        public Editor putBoolean(final String k, final boolean v) {
            // true is stored as the encryption of "true", which getBoolean turns back with
            // Boolean.parseBoolean.
            this.delegate.putString(k, KoPrefs.this.encrypt(Boolean.toString(v)));
            return this;
        }//END OF FUNCTION
        @Override
        public Editor putFloat(final String k, final float v) {
            // Float.toString(1.5f) gives "1.5", which getFloat turns back with Float.parseFloat.
            this.delegate.putString(k, KoPrefs.this.encrypt(Float.toString(v)));
            return this;
        }//END OF FUNCTION
        @Override
        public Editor putInt(final String k, final int v) {
            this.delegate.putString(k, KoPrefs.this.encrypt(Integer.toString(v)));
            return this;
        }//END OF FUNCTION
        @Override
        public Editor putLong(final String k, final long v) {
            this.delegate.putString(k, KoPrefs.this.encrypt(Long.toString(v)));
            return this;
        }//END OF FUNCTION
        @Override
        public Editor putString(final String k, final String v) {
            this.delegate.putString(k, KoPrefs.this.encrypt(v));
            return this;
        }//END OF FUNCTION
        @Override
        public void apply() {
            // Nothing reaches the delegate store until apply or commit is called; apply writes in
            // the background and returns at once, while commit blocks and reports success.
            this.delegate.apply();
        }//END OF FUNCTION
        @Override
        public Editor clear() {
            // Only the delegate editor is cleared; encrypted entries are removed like any other
            // entry.
            this.delegate.clear();
            return this;
        }//END OF FUNCTION
        @Override
        public boolean commit() {
            return this.delegate.commit();
        }//END OF FUNCTION
        @Override
        public Editor remove(final String k) {
            this.delegate.remove(k);
            return this;
        }//END OF FUNCTION
        @Override
        public SharedPreferences.Editor putStringSet(final String s, final Set<String> set) {
            return null;
        }//END OF FUNCTION
    }//END OF INNER CLASS

    /**
     * Any failure is caught and printed, and the method then returns null rather than throwing.
     * The SecureRandom is handed to init as the randomness source. plain.getBytes uses the
     * platform default charset, and the Base64 output uses NO_WRAP, so it contains no line breaks.
     */
    protected static String encryptSes(final String plain) {

        String result = null;
        byte[] key = getCryptKey();

        try {

            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");

            byte[] iv = new byte[32];
            SecureRandom rnd = new SecureRandom();
            rnd.nextBytes(iv);

            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, rnd);

            byte[] rawData = plain.getBytes();
            byte[] encrypted = cipher.doFinal(rawData);

            result = new String(Base64.encode(encrypted, Base64.NO_WRAP));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }//END OF FUNCTION
    private static byte[] getCryptKey() {

        byte[] key = { };
        key[0] = 115;
        key[1] ^= 0x0C;
        key[7] ^= 0x4D;
        key[6]++;

        byte[] out = new byte[16];

        for (int i = 0; i < 8; i++)
            out[i] = key[i];

        return out;
    }//END OF FUNCTION

    /**
     * A null plain value is encrypted as an empty byte array. The salt is this device's ANDROID_ID
     * in UTF-8 with an iteration count of 20, so stored values are bound to that id. Any failure
     * is rethrown as an unchecked RuntimeException, so a put can throw.
     */
    protected String encrypt(final String plain) {
        try {
            byte[] clear = plain!=null ? plain.getBytes(StandardCharsets.UTF_8) : new byte[0];
            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            SecretKey key = factory.generateSecret(new PBEKeySpec(SEKRIT));
            Cipher pbeCipher = Cipher.getInstance("");
            String androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(androidId.getBytes(StandardCharsets.UTF_8), 20));
            return new String(Base64.encode(pbeCipher.doFinal(clear), Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }//END OF FUNCTION
    /**
     * Mirrors encrypt with the same secret, salt and iteration count. The decode uses
     * Base64.DEFAULT, which also accepts the NO_WRAP text that encrypt writes. Failures are
     * rethrown unchecked, so every typed getter can throw on a corrupt entry.
     */
    protected String decrypt(final String encoded) {
        try {
            byte[] encrypted = encoded!=null ? Base64.decode(encoded, Base64.DEFAULT) : new byte[0];
            SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("");
            SecretKey key = keyfactory.generateSecret(new PBEKeySpec(SEKRIT));
            Cipher pbeCipher = Cipher.getInstance("");
            String androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(androidId.getBytes(StandardCharsets.UTF_8), 20));
            return new String(pbeCipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }//END OF FUNCTION

}//END OF KOPREFS
