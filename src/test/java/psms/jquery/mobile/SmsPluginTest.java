/*
 * Calls SmsPlugin's SendSMS through the bridge and checks what SmsManager sent, the returned
 * status and the tblMessage rows written, plus the statuses for a wrong action, a wrong service
 * and too few arguments.
 */
package psms.jquery.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.telephony.SmsManager;

import com.phonegap.api.PluginResult.Status;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

public class SmsPluginTest extends PhoneTestCase {

	@Test
	public void sendsEachNumberItsOwnTextAndRecordsIt() throws Exception {
		addAnnAndJosh();
		layDbPSMS();

		// Args are SendTo, the template, a MsgID, 0 meaning a new row, and the page's Message;
		// status is the PluginResult ordinal, here 1.
		assertEquals(Status.OK.ordinal(), exec("SmsPlugin", "SendSMS", "5550002,5550001", TEMPLATE, "0", "Jo$h, Ann").getInt("status"));

		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Jo$h's 179-character text goes in parts and Ann's 133-character one whole, so each
		// shadow's last send holds one contact's text.
		assertEquals("5550002", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals(JOSH_TEXT, String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
		assertEquals("5550001", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(ANN_TEXT, sms.getLastSentTextMessageParams().getText());
		String[] row = message(1);
		// One row holds every number, each followed by a comma, with the Message as given.
		assertArrayEquals(new String[] { "SEND", "5550002,5550001,", "Jo$h, Ann" }, new String[] { row[0], row[1], row[2] });
		assertTrue(row[3], isNow(row[3]));
	}

	@Test
	public void aRefusedSendIsRecordedAsFailed() throws Exception {
		addAnnAndJosh();
		layDbPSMS();

		// No contact has 5550009, so its text is empty and the phone refuses it.
		assertEquals(Status.ERROR.ordinal(), exec("SmsPlugin", "SendSMS", "5550001,5550009", "<FirstName>", "0", "Ann, Nobody").getInt("status"));

		assertEquals("Ann", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// The refused number gets its own Failed row, 1, and the sent number row 2 marked SEND.
		assertArrayEquals(new String[] { "Failed", "5550009," }, Arrays.copyOf(message(1), 2));
		assertArrayEquals(new String[] { "SEND", "5550001," }, Arrays.copyOf(message(2), 2));
	}

	@Test
	public void givenIdUpdatesItsRow() throws Exception {
		layDbPSMS();
		ContentValues draft = new ContentValues();
		draft.put("MessageTemplate", "Hello");
		draft.put("SendTo", "5550009");
		draft.put("Category", "SCHEDULE");
		long id = dbPSMS.insert("tblMessage", null, draft);

		exec("SmsPlugin", "SendSMS", "5550009", "Hello", String.valueOf(id), "Zed");

		assertEquals("Hello", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertEquals("SEND", message(id)[0]);
		assertEquals("Zed", message(id)[2]);
		// Still a single row: the given id's row was updated instead of a new one inserted.
		assertEquals(1, dbPSMS.compileStatement("SELECT COUNT(*) FROM tblMessage").simpleQueryForLong());
	}

	@Test
	public void unknownActionAndMissingArgumentsAreRefused() throws Exception {
		assertEquals(Status.INVALID_ACTION.ordinal(), exec("SmsPlugin", "SendMail").getInt("status"));
		assertEquals(Status.INVALID_ACTION.ordinal(), exec("ContactsGroupsPlugin", "SendSMS").getInt("status"));
		// With two of the four args the call is expected to answer JSON_EXCEPTION instead of
		// throwing through the bridge.
		assertEquals(Status.JSON_EXCEPTION.ordinal(), exec("SmsPlugin", "SendSMS", "5550001", "Hi").getInt("status"));
	}
}
