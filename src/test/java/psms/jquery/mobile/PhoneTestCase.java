/*
 * Sets up and tears down each Robolectric test: launch fixes the clock, registers the contacts
 * provider and builds PersonalizedSMSActivity; removeDatabases restores the zone, closes dbPSMS
 * and deletes the app's data folder. The helpers all go through that activity, so launch must run
 * first, and message needs layDbPSMS, since dbPSMS stays null until then.
 */
package psms.jquery.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.android.internal.telephony.ISms;
import com.phonegap.DroidGap;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import phone.ContactsProvider;

/**
 * The phone as the jobs find it: the launched activity, the stand-in contacts and, once laid, the
 * WebView's dbPSMS at the path the Java code reads. The clock reads 14:xx, where "hh" and "HH" differ.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestCase {
	/**
	 * Root under which layDbPSMS writes and which removeDatabases deletes whole after every test.
	 */
	static final File APP_DATA = new File("/data/data/psms.jquery.mobile");
	// Ann's text stays under 160 characters; Jo$h's goes over and is sent in parts.
	static final String TEMPLATE = "Dear <FullName>: <FirstName> <LastName> <Email> " + "x".repeat(100);
	/**
	 * Ann's text is 133 characters, 33 before the x's; Jo$h's is 179, 79 before them, so the two
	 * fall on either side of a single SMS's 160.
	 */
	static final String ANN_TEXT = "Dear Ann Lee: Ann Lee ann@lee.me " + "x".repeat(100);
	static final String JOSH_TEXT = "Dear Jo$h Featherstonehaugh: Jo$h Featherstonehaugh josh@featherstonehaugh.org " + "x".repeat(100);

	/**
	 * Read when JUnit builds the test instance, before launch swaps the default zone, so
	 * removeDatabases can restore it.
	 */
	private final TimeZone timeZone = TimeZone.getDefault();
	PersonalizedSMSActivity activity;
	SQLiteDatabase dbPSMS;

	@Before
	public void launch() {
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The offset puts the local hour at 14 whatever the UTC hour: at 09 UTC it is (14 - 9) *
		// 3600000 ms, +5 h, and at 20 UTC it is -6 h; minutes are untouched.
		TimeZone.setDefault(new SimpleTimeZone((14 - utcHour) * 3600000, "afternoon"));
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// The phone's SMS service, which SmsManager.divideMessage asks for the subscription to use.
		ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
		activity = Robolectric.buildActivity(PersonalizedSMSActivity.class).setup().get();
	}

	@After
	public void removeDatabases() throws Exception {
		TimeZone.setDefault(timeZone);
		if (dbPSMS != null) {
			dbPSMS.close();
		}
		// Removes Databases.db and the dbPSMS file, so the next test's layDbPSMS does not meet
		// tables that already exist; waitFor blocks until rm is done.
		new ProcessBuilder("rm", "-rf", APP_DATA.getPath()).start().waitFor();
	}

	/** Calls a plug-in as the page's PhoneGap.exec does. */
	JSONObject exec(String service, String action, Object... args) throws Exception {
		DroidGap.Bridge bridge = (DroidGap.Bridge) shadowOf(activity.appView).getJavascriptInterface("PhoneGapBridge");
		// Varargs become the JSON args array, so exec("SmsPlugin", "SendSMS", "5550001", "Hi")
		// passes ["5550001","Hi"] with callback id "1"; the answer parsed is the PluginResult's
		// status and message.
		return new JSONObject(bridge.exec(service, action, "1", new JSONArray(args).toString()));
	}

	/** Ann Lee (contact 1, 5550001) and Jo$h Featherstonehaugh (contact 2, 5550002). */
	void addAnnAndJosh() {
		addContact(1, "Ann", "Lee", "5550001", "ann@lee.me");
		addContact(2, "Jo$h", "Featherstonehaugh", "5550002", "josh@featherstonehaugh.org");
	}

	/** A contact whose raw contact id is its id + 100, as the two differ on a phone; family may be null. */
	void addContact(int id, String given, String family, String mobile, String email, long... groups) {
		String name = family == null ? given : given + " " + family;
		addData(id, name, StructuredName.CONTENT_ITEM_TYPE, name, given, family);
		// DATA1 holds the number and DATA2 the type, as Phone.NUMBER and Phone.TYPE name them; for
		// the name row DATA2 and DATA3 hold given and family name.
		addData(id, name, Phone.CONTENT_ITEM_TYPE, mobile, String.valueOf(Phone.TYPE_MOBILE), null);
		addData(id, name, Email.CONTENT_ITEM_TYPE, email, null, null);
		for (long group : groups) {
			// One membership row per group id, its DATA1 being GroupMembership.GROUP_ROW_ID; Bob
			// with groups 1 and 2 gets two rows.
			addData(id, name, GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(group), null, null);
		}
	}

	private void addData(int id, String name, String mimetype, String data1, String data2, String data3) {
		ContentValues values = new ContentValues();
		values.put(Data.CONTACT_ID, id);
		values.put(Data.RAW_CONTACT_ID, id + 100);
		values.put(Data.DISPLAY_NAME, name);
		values.put(Data.MIMETYPE, mimetype);
		values.put(Data.DATA1, data1);
		values.put(Data.DATA2, data2);
		values.put(Data.DATA3, data3);
		activity.getContentResolver().insert(Data.CONTENT_URI, values);
	}

	/** Lays dbPSMS as the WebView does: its row in Databases.db, its file, the page's tblMessage. */
	void layDbPSMS() {
		File origin = new File(APP_DATA, "app_database/file__0");
		origin.mkdirs();
		// Databases.db sits in app_database beside the origin folder and maps origin file__0 and
		// name dbPSMS to the file named in path, which is then created inside the origin folder.
		SQLiteDatabase index = SQLiteDatabase.openOrCreateDatabase(new File(origin.getParent(), "Databases.db"), null);
		index.execSQL("CREATE TABLE Databases (id INTEGER PRIMARY KEY AUTOINCREMENT, origin TEXT, name TEXT, description TEXT, estimated_size INTEGER, path TEXT)");
		index.execSQL("INSERT INTO Databases (origin, name, description, estimated_size, path) VALUES (?, ?, ?, ?, ?)",
				new Object[] { "file__0", "dbPSMS", "Personalized SMS", 200000, "0000000000000001.db" });
		index.close();
		dbPSMS = SQLiteDatabase.openOrCreateDatabase(new File(origin, "0000000000000001.db"), null);
		// MsgID counts from 1 in a fresh file, which lets tests read the first inserted row as
		// message(1).
		dbPSMS.execSQL("CREATE TABLE tblMessage (MsgID INTEGER PRIMARY KEY AUTOINCREMENT, Message TEXT, MessageTemplate TEXT, "
				+ "SendTo TEXT, ComposeDateTime TEXT, SendDateTime TEXT, ScheduleDate TEXT, Category TEXT)");
	}

	/** tblMessage's row MsgID as Category, SendTo, Message, SendDateTime. */
	String[] message(long msgID) {
		Cursor cur = dbPSMS.rawQuery("SELECT Category, SendTo, Message, SendDateTime FROM tblMessage WHERE MsgID = ?", new String[] { String.valueOf(msgID) });
		// An id with no row leaves the cursor before its first row, and getString then throws.
		cur.moveToFirst();
		String[] row = { cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3) };
		cur.close();
		return row;
	}

	/** Whether a date written as yyyy-MM-dd HH:mm:ss is within two minutes of now. */
	static boolean isNow(String date) throws Exception {
		return Math.abs(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime() - new Date().getTime()) < 120000;
	}
}
