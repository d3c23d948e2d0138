/*
 * Hands a stored list of shared-login users to other apps, but only to callers whose package name
 * and signing-certificate hash match a fixed allow-list. The users are kept as one JSON string in
 * a preferences file, encrypted when that can be set up and plain otherwise. All static helpers
 * share one static preferences handle, which InitPrefs creates lazily on whichever entry point
 * runs first. query checks the caller, then the URI authority, then builds a cursor with one row
 * per user, adding stub users only on request. The write-side methods change nothing.
 */
package com.renvoria.sharedlogin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public final class RenvoriaLoginContentProvider extends ContentProvider {

    public static final String AUTHORITY_SUFFIX = ".android.LoginProvider";
    private static final String ACCOUNT_PREFS_FILE = "Auth";
    private static final String USERS_LIST_JSON_KEY = "UsersListJson";
    /**
     * Shared by the provider and the static helpers; it is null until InitPrefs has run, so each
     * helper checks it before use.
     */
    private static SharedPreferences pref =null;

    // packageName -> SHA-256 signing certificate fingerprint of the callers allowed to use this provider
    private final static Map<String, String> packageSignatureMap = new HashMap<String, String>() {{
        // query compares these strings with exact equals against the hash computed for the caller,
        // so each one must match that format character for character.
        put("no.mobitroll.renvoria.android",      "9C:67:D3:2C:A3:20:4E:A7:80:40:F7:78:AC:DE:0D:08:B1:BC:6A:0F:19:88:05:BD:0B:CF:C3:92:BE:5C:C2:F8");
        put("com.renvoria.kids",                  "9C:67:D3:2C:A3:20:4E:A7:80:40:F7:78:AC:DE:0D:08:B1:BC:6A:0F:19:88:05:BD:0B:CF:C3:92:BE:5C:C2:F8");
        put("com.renvoria.algebra12",             "56:3C:DA:7E:9B:2D:35:14:2D:FB:08:36:32:4C:5A:75:01:2F:58:38:39:81:AD:D0:9F:4D:E8:C0:11:78:F7:64");
        put("com.renvoria.algebra5",              "5A:D8:C4:15:92:0A:2B:9C:2D:B4:FD:40:E1:1D:03:5F:A6:CF:3A:7C:E3:2C:98:3C:59:14:0F:A7:6D:B5:A4:43");
        put("com.renvoria.bignumbers",            "0F:57:81:95:FB:12:5D:E6:29:C7:01:0D:6C:5C:91:BC:CC:DA:96:44:1C:43:27:57:19:BC:6C:04:0F:BF:E7:10");
        put("com.renvoria.geometry",              "F4:13:98:8A:97:CF:2B:2A:A1:3D:BF:DC:5D:13:C2:81:56:CD:68:95:39:08:F4:0C:48:F6:D1:3E:95:69:8B:3F");
        put("com.renvoria.chess",                 "65:2E:89:1C:90:6C:B4:A6:3F:C5:1E:FE:60:AE:03:87:0B:87:C3:C5:B4:CC:76:6C:67:2C:3D:67:48:29:F9:65");
        put("com.renvoria.read",                  "78:89:1B:4E:EA:03:FE:B3:F4:67:DE:73:4A:72:26:67:EC:66:B7:FC:A5:C7:4F:FF:0D:F4:B4:1C:8A:BE:6F:61");
        put("com.renvoria.numbers",               "73:CE:ED:0E:7C:01:0F:75:4B:FE:0C:65:FE:53:DE:A2:37:06:E1:A1:5D:A0:BF:E9:C4:B0:73:33:F9:DA:62:8E");
        put("com.renvoria.multiplication",        "26:33:24:98:64:51:6E:EF:25:DE:EA:64:B9:E9:9C:69:7B:9F:62:EB:B3:5E:FC:09:05:E8:D8:E0:D6:CB:80:58");
    }};



    @Override
    public boolean onCreate() {
        InitPrefs( getContext().getApplicationContext());
        return true;
    }

    /**
     * Any exception while building the encrypted store, including creating the master key, leads
     * to the plain private file of the same name. If that also cannot be made because appContext
     * is null, pref is left null.
     */
    private static void InitPrefs(Context appContext) {
        SharedPreferences tmpPref =null;
        try {
            tmpPref = EncryptedSharedPreferences.create(
                ACCOUNT_PREFS_FILE,
                MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                appContext,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception ex) {
            System.err.println("Exception creating encrypted prefs:"+ex);
            tmpPref = null;
        }

        if( tmpPref==null && appContext !=null) {
            // fall back to plain prefs when the encrypted ones could not be created
            tmpPref = appContext.getSharedPreferences(ACCOUNT_PREFS_FILE, Context.MODE_PRIVATE );
        }

        pref = tmpPref;
    }

    /**
     * apply writes to disk in the background, but the new value is visible in memory at once, so a
     * following GetUsersListFromPrefs sees it.
     */
    public static void SaveUsersListToPrefs(String usersListJson, Context appContext) {
        if(pref==null)
            InitPrefs(appContext);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(USERS_LIST_JSON_KEY, usersListJson);
        editor.apply();
    }

    public static SharedLoginUsersList GetUsersListFromPrefs(Context appContext) {
        if(pref==null)
            InitPrefs(appContext);

        String usersListJson = pref.getString(USERS_LIST_JSON_KEY, null);
        return GetUsersListFromJson(usersListJson);
    }

    /**
     * A missing value gives an empty list, and JSON that Gson cannot parse is logged and also
     * gives an empty list, so readers get a list object in both cases.
     */
    public static  SharedLoginUsersList GetUsersListFromJson(String usersListJson) {
        if( usersListJson ==null)
            return new SharedLoginUsersList();

        Gson gson = new Gson();
        SharedLoginUsersList usersList;
        try{
            usersList = gson.fromJson(usersListJson, SharedLoginUsersList.class);
        } catch(Exception ex) {
            System.err.println("Exception decoding json usersList:"+ex);
            return new SharedLoginUsersList();
        }

        return usersList;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null URI is refused before any caller check.
        if( uri==null )
            return null;

        try {
            Context appContext = getContext()!=null ? getContext().getApplicationContext() :null;

            // A uid with no known name gives null, and a null key is not in the map, so such a
            // caller is refused.
            String packageId = (getContext()!=null && getContext().getPackageManager() !=null ) ? getContext().getPackageManager().getNameForUid(Binder.getCallingUid()) : null;
            String signatureHash = SignatureUtils.INSTANCE.getSignatureHash(getContext(),packageId);

            // The membership test comes first, so get is only called for listed packages and
            // equals is never called on null.
            if( !packageSignatureMap.containsKey(packageId) || !packageSignatureMap.get(packageId).equals(signatureHash)) {
                System.err.println("Unauthorized access to RenvoriaLoginContentProvider.  packageId:"+packageId + "   signature:"+signatureHash);
                return null;
            }

            if(pref==null)
                InitPrefs(appContext);

            // The authority must be this app's package plus the suffix, e.g.
            // "com.renvoria.chess.android.LoginProvider".
            String uriAuthority = appContext.getPackageName()+ AUTHORITY_SUFFIX;
            if( !uri.getAuthority().equals(uriAuthority)){
                System.out.println("different authority, expected:"+uriAuthority+ "  uri.getAuthority():"+uri.getAuthority());
                return null;
            }

            SharedLoginUsersList usersList = GetUsersListFromPrefs(appContext);
            // No users of either kind gives null rather than an empty cursor, so the caller cannot
            // tell this apart from a refusal.
            if( usersList.users.size()+usersList.stubUsers.size() <= 0 ) {
                System.out.println("no shared login data");
                return null;
            }

            // This order must match the array built in MakeCursorRowFromUser, because rows are
            // matched to columns by position.
            String[] columnNames = {"device_secret", "id_token", "name", "user_name", "uuid", "avatar_spec", "expiry_date", "is_stub_user", "environment"};

            MatrixCursor cursor = new MatrixCursor(columnNames);

            for(SharedLoginUser user: usersList.users) {
                cursor.addRow(MakeCursorRowFromUser(user));
            }
            // Regular users are always returned first. The selection is lowercased before the
            // exact comparison, so "StubUsers=TRUE" adds stub users, while "stubusers = true" with
            // spaces does not.
            if( selection!=null && selection.toLowerCase().equals("stubusers=true") ) {
                for(SharedLoginUser user: usersList.stubUsers) {
                    cursor.addRow(MakeCursorRowFromUser(user));
                }
            }

            System.out.println("RenvoriaLoginContentProvider "+appContext.getPackageName()+" returning:"+cursor.getCount()+" rows");
            return cursor;
        } catch (Exception ex) {
            System.err.println("Exception on RenvoriaLoginContentProvider");
        }

        return null;
    }

    /**
     * The avatar_spec column gets the avatar URL, and expiry_date gets oauth.expires as stored.
     */
    private Object[] MakeCursorRowFromUser(SharedLoginUser user) {
        return new Object[]{user.oauth.device_secret, user.oauth.id_token, user.name, user.username, user.uuid, user.avatar.url, user.oauth.expires, user.is_stub_user, user.environment };
    }

    /**
     * The provider is read-only. Insert, delete and update report no row changed, and nothing is
     * written.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }


}
