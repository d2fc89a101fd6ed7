/*
 * Builds the scheduler service from the intent the activity started and expects a tblMessage row
 * whose ScheduleDate has passed to be sent, one personalized text per SendTo number, while rows
 * with a later or empty date stay SCHEDULE.
 */
package psms.jquery.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContentValues;
import android.telephony.SmsManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

public class PSMSScheduleSMSSenderTest extends PhoneTestCase {

	@Test
	public void sendsDueMessagesPersonalizedAndKeepsLaterOnes() throws Exception {
		addAnnAndJosh();
		// Cy, with no family name, goes first in SendTo, so only Ann's and Jo$h's later sends are
		// checked.
		addContact(3, "Cy", null, "5550003", "cy@x.me");
		layDbPSMS();
		// Rows alike but for ScheduleDate: empty, one minute past (60000 ms) and one day ahead
		// (86400000 ms).
		long unset = schedule("");
		long due = schedule(new Date().getTime() - 60000);
		long tomorrow = schedule(new Date().getTime() + 86400000);

		ServiceController<PSMSScheduleSMSSender> service =
				Robolectric.buildService(PSMSScheduleSMSSender.class, shadowOf(activity).getNextStartedService()).create();
		try {
			assertEquals("Personalized SMS Scheduler service started.", ShadowToast.getTextOfLatestToast());
			assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1));
			// Waits up to 10 s, 100 times 100 ms, for the due row's Category to leave SCHEDULE.
			for (int wait = 0; wait < 100 && message(due)[0].equals("SCHEDULE"); wait++) {
				Thread.sleep(100);
			}
		} finally {
			service.destroy();
		}

		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertEquals(JOSH_TEXT, String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
		assertEquals(ANN_TEXT, sms.getLastSentTextMessageParams().getText());
		assertEquals("5550001", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("SEND", message(due)[0]);
		assertTrue(message(due)[3], isNow(message(due)[3]));
		assertEquals("SCHEDULE", message(tomorrow)[0]);
		assertEquals("SCHEDULE", message(unset)[0]);
	}

	private long schedule(long time) {
		// HH writes the hour 24-hour style, so on PhoneTestCase's afternoon clock the row reads 14
		// (or 13 just after the hour), where hh would give 02.
		return schedule(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)));
	}

	private long schedule(String date) {
		ContentValues row = new ContentValues();
		row.put("Message", "Jo$h, Ann");
		row.put("MessageTemplate", TEMPLATE);
		row.put("SendTo", "5550003,5550002,5550001");
		row.put("ScheduleDate", date);
		row.put("Category", "SCHEDULE");
		return dbPSMS.insert("tblMessage", null, row);
	}
}
