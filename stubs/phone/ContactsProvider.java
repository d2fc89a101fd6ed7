// Stand-in for the phone's contacts provider, which Robolectric lacks: groups and data rows
// (names, phones, e-mails, group memberships) in SQLite under ContactsContract's own column
// names. Tests and the start register it with Robolectric.setupContentProvider for
// ContactsContract.AUTHORITY.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, system_id TEXT, account_name TEXT, account_type TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER, display_name TEXT, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
		return true;
	}

	/** groups and data answer as they are; data/phones and data/emails keep only that kind of row. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.size() > 1) {
			List<String> args = new ArrayList<String>();
			args.add(path.get(1).equals("phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE);
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
			selection = "mimetype = ?" + (selection == null ? "" : " AND (" + selection + ")");
			selectionArgs = args.toArray(new String[0]);
		}
		return db.query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Throws on every call, unlike Android's contacts provider, which updates the matching
		// rows; delete below does the same.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI, unlike Android's contacts provider, which gives each table's MIME
		// type.
		return null;
	}
}
