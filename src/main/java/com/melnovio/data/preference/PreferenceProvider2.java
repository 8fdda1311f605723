/*
 * A key-value store reached through ContentResolver.call. The client methods turn every value into
 * a string and send a get, put or remove request to the provider at the package's ".preference2"
 * authority. The provider's call method applies the request to one private SharedPreferences file
 * using commit. The client side needs FobApp's application context, and the authority built in
 * send must match the one the provider is declared with.
 */
package com.melnovio.data.preference;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.tordevio.core.FobApp;

/**
 * Key-value store shared by the app's processes (the Clash service writes its traffic memo, the main
 * process reads it). The provider owns one preference file; getInstance() is the client that every
 * process reaches it through.
 */
public class PreferenceProvider2 extends ContentProvider {
    private static final String FILE = "preference_provider2";
    private static final String GET = "get";
    private static final String PUT = "put";
    private static final String REMOVE = "remove";
    private static final String VALUE = "value";
    /**
     * The client instance is built with new, not by the platform, so it is only used as a handle
     * to the static send path.
     */
    private static volatile PreferenceProvider2 client;

    /**
     * Double-checked locking: the volatile field means a second thread sees either null or a fully
     * built instance.
     */
    public static PreferenceProvider2 getInstance() {
        if (client == null) {
            synchronized (PreferenceProvider2.class) {
                if (client == null) {
                    client = new PreferenceProvider2();
                }
            }
        }
        return client;
    }

    public void putString(String key, String value) {
        send(PUT, key, value);
    }

    public String getString(String key, String defValue) {
        String value = send(GET, key, null);
        // A missing key comes back as a null VALUE and yields defValue.
        return value == null ? defValue : value;
    }

    public void putLong(String key, long value) {
        // Stored as its decimal string, so 42L becomes "42".
        send(PUT, key, String.valueOf(value));
    }

    public void putInt(String key, int value) {
        send(PUT, key, String.valueOf(value));
    }

    public int getInt(String key, int defValue) {
        String value = send(GET, key, null);
        try {
            // A stored value that is not an int yields defValue. Examples are "abc", or
            // "3000000000", which is beyond int range and throws NumberFormatException.
            return value == null ? defValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void putBytes(String key, byte[] value) {
        // Bytes are sent as Base64 without line breaks. A null array is sent as a null value,
        // which the provider treats as a removal.
        send(PUT, key, value == null ? null : Base64.encodeToString(value, Base64.NO_WRAP));
    }

    public byte[] getBytes(String key, byte[] defValue) {
        String value = send(GET, key, null);
        // Decoded with the same NO_WRAP flag that putBytes uses.
        return value == null ? defValue : Base64.decode(value, Base64.NO_WRAP);
    }

    public void remove(String key) {
        send(REMOVE, key, null);
    }

    /**
     * The key travels as the call argument and the value travels in the extras under VALUE. The
     * call is synchronous, so the calling thread waits for the provider. A null result bundle
     * reads as null.
     */
    private static String send(String method, String key, String value) {
        Context context = FobApp.getAppContext();
        Bundle extras = new Bundle();
        extras.putString(VALUE, value);
        Bundle result = context.getContentResolver().call(
                Uri.parse("content://" + context.getPackageName() + ".preference2"), method, key, extras);
        return result == null ? null : result.getString(VALUE);
    }

    @Override
    public Bundle call(String method, String key, Bundle extras) {
        // Runs in the provider's process. Every request from every process ends up in this one
        // file.
        SharedPreferences preferences = getContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
        Bundle result = new Bundle();
        // An unknown method returns an empty bundle, which the client reads as null.
        if (GET.equals(method)) {
            result.putString(VALUE, preferences.getString(key, null));
        } else if (PUT.equals(method)) {
            String value = extras == null ? null : extras.getString(VALUE);
            // A null value removes the key, so a put with null acts like remove.
            if (value == null) {
                preferences.edit().remove(key).commit();
            } else {
                // commit finishes before call returns, so a get sent right after a put from any
                // process sees the new value.
                preferences.edit().putString(key, value).commit();
            }
        } else if (REMOVE.equals(method)) {
            preferences.edit().remove(key).commit();
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up, because the preference file is opened inside each call.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The table operations are inert; only call is served.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
