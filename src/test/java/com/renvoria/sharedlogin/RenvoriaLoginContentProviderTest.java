/*
 * Queries RenvoriaLoginContentProvider through a ContentResolver while posing as different calling
 * apps. Each query sets a calling uid and maps it to a package name, and setUp installs packages
 * with chosen certificate bytes. setUp also clears the provider's static pref field by reflection
 * and adds the test package's fingerprint to packageSignatureMap. The tests cover the cursor's
 * columns and rows, the StubUsers selection, refused callers, empty storage, and the preference
 * and JSON helpers.
 */
package com.renvoria.sharedlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class RenvoriaLoginContentProviderTest {

    /**
     * Authority the provider answers; a direct query on another authority is expected to return
     * null.
     */
    private static final Uri LOGIN_URI = Uri.parse("content://com.renvoria.chess.android.LoginProvider");
    // SHA-256 of the bytes "test", the test certificate below
    private static final String TEST_FINGERPRINT =
        "9F:86:D0:81:88:4C:7D:65:9A:2F:EA:A0:C5:5A:D0:15:A3:BF:4F:1B:2B:0B:82:2C:D1:5D:6C:15:B0:F0:0A:08";
    /**
     * Holds one full user and one stub whose oauth and avatar are empty objects; expires is a JSON
     * number, and the cursor is expected to return it as the string 1700000000.
     */
    private static final String USERS_JSON = "{\"users\":[{\"oauth\":{\"device_secret\":\"s1\",\"id_token\":\"t1\","
        + "\"expires\":1700000000},\"name\":\"Ada\",\"username\":\"ada\",\"uuid\":\"u1\",\"avatar\":{\"url\":\"a.png\"},"
        + "\"is_stub_user\":false,\"environment\":\"prod\"}],\"stubUsers\":[{\"oauth\":{},\"avatar\":{},\"is_stub_user\":true}]}";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Field pref = RenvoriaLoginContentProvider.class.getDeclaredField("pref");
        pref.setAccessible(true);
        // Sets the provider's static pref to null before every test, so no test reuses a
        // preferences object an earlier one set.
        pref.set(null, null);
        Field map = RenvoriaLoginContentProvider.class.getDeclaredField("packageSignatureMap");
        map.setAccessible(true);
        // The listed fingerprints are the maker's; the test signs com.renvoria.read with its own.
        ((Map<String, String>) map.get(null)).put("com.renvoria.read", TEST_FINGERPRINT);
        // com.renvoria.read signs with bytes matching the fingerprint just added,
        // com.renvoria.geometry with different bytes, and com.example.stranger with the same bytes
        // under a package this test never adds to the map.
        install("com.renvoria.read", "test");
        install("com.renvoria.geometry", "other");
        install("com.example.stranger", "test");
    }

    private void install(String packageName, String certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {new Signature(certificate.getBytes())};
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private Cursor queryAs(String packageName, String selection) {
        // The provider sees uid 4242 as its caller and the package manager names it, so the query
        // is answered as if that package made it.
        ShadowBinder.setCallingUid(4242);
        shadowOf(context.getPackageManager()).setNameForUid(4242, packageName);
        return context.getContentResolver().query(LOGIN_URI, null, selection, null, null);
    }

    @Test
    public void familyAppReadsStoredUsers() {
        RenvoriaLoginContentProvider.SaveUsersListToPrefs(USERS_JSON, context);

        Cursor cursor = queryAs("com.renvoria.read", null);
        assertEquals(1, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        // Column order is part of the contract: the row check below reads values by index in this
        // order.
        assertEquals("[device_secret, id_token, name, user_name, uuid, avatar_spec, expiry_date, is_stub_user, environment]",
            Arrays.toString(cursor.getColumnNames()));
        String[] row = new String[cursor.getColumnCount()];
        for (int i = 0; i < row.length; i++)
            row[i] = cursor.getString(i);
        assertEquals("[s1, t1, Ada, ada, u1, a.png, 1700000000, false, prod]", Arrays.toString(row));
        // The selection is matched case-insensitively: StubUsers=TRUE gives two rows (the user
        // plus the stub), stubusers=false gives one.
        assertEquals(2, queryAs("com.renvoria.read", "StubUsers=TRUE").getCount());
        assertEquals(1, queryAs("com.renvoria.read", "stubusers=false").getCount());
    }

    @Test
    public void refusesUnlistedCallersOtherCertificatesAndAuthorities() {
        RenvoriaLoginContentProvider.SaveUsersListToPrefs(USERS_JSON, context);

        // Each refusal yields a null cursor. The stranger is refused though its certificate hash
        // equals an accepted one, geometry's certificate differs, and the missing package is not
        // installed.
        assertNull(queryAs("com.example.stranger", null));
        assertNull(queryAs("com.renvoria.geometry", null));
        assertNull(queryAs("com.renvoria.missing", null));

        // A query as the accepted package creates the provider and sets the caller, so the direct
        // query below can fail only on its authority.
        queryAs("com.renvoria.read", null);
        ContentProvider provider = context.getContentResolver()
            .acquireContentProviderClient(LOGIN_URI).getLocalContentProvider();
        assertNull(provider.query(Uri.parse("content://com.example.other.android.LoginProvider"), null, null, null, null));
    }

    @Test
    public void answersNullWhenNothingIsStored() {
        // With nothing saved, even an accepted caller gets null rather than an empty cursor.
        assertNull(queryAs("com.renvoria.read", null));
    }

    @Test
    public void storesUsersInPlainPrefsAndReadsBadJsonAsEmpty() {
        RenvoriaLoginContentProvider.SaveUsersListToPrefs(USERS_JSON, context);

        // The JSON is kept verbatim as one string under UsersListJson in the Auth file, not
        // re-serialised.
        assertEquals(USERS_JSON, context.getSharedPreferences("Auth", Context.MODE_PRIVATE).getString("UsersListJson", null));
        SharedLoginUsersList stored = RenvoriaLoginContentProvider.GetUsersListFromPrefs(context);
        assertEquals("ada", stored.users.get(0).username);
        assertEquals(1, stored.stubUsers.size());

        // Broken JSON and null both give an empty list instead of throwing, and a missing
        // stubUsers key leaves that list empty, not null.
        assertTrue(RenvoriaLoginContentProvider.GetUsersListFromJson("{not json").users.isEmpty());
        assertTrue(RenvoriaLoginContentProvider.GetUsersListFromJson("{\"users\":[]}").stubUsers.isEmpty());
        assertTrue(RenvoriaLoginContentProvider.GetUsersListFromJson(null).users.isEmpty());
    }
}
