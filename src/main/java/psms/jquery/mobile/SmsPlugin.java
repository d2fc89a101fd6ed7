/*
 * Sends one text to each comma-separated number, fills contact placeholders for each recipient,
 * then records the outcome in the app's SQLite message table. execute reads the numbers, template,
 * message id and recipient names from the JSON arguments. For each number, GetMessage looks the
 * number up through the ContentResolver and fills the template, and sendSMS hands the text to
 * SmsManager. Accepted and refused numbers are collected into two comma-terminated strings. Those
 * strings are then written to tblMessage in a database located through the index file
 * Databases.db. totalRecepients is static, so every instance shares it and each SendSMS call
 * overwrites it.
 */
package psms.jquery.mobile;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.SmsManager;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * PhoneGap plugin whose execute method is the entry point, called with the action name, the
 * argument array and a callback id.
 */
public class SmsPlugin extends Plugin {

	/**
	 * Action name the page must pass; any other name leaves the INVALID_ACTION result untouched.
	 */
	public final String ACTION_SEND_SMS = "SendSMS";
	/**
	 * Holds the token count of the last number list, which the database step compares against the
	 * two outcome lists.
	 */
	public static int totalRecepients = 0;

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		// Default result, returned as it is for any action other than SendSMS.
		PluginResult result = new PluginResult(PluginResult.Status.INVALID_ACTION);
		if (action.equals(ACTION_SEND_SMS)) {
			// If the number list yields no tokens, nothing is sent and there is no result.
			result = new PluginResult(PluginResult.Status.NO_RESULT);
			try {
				String sentDeliveries = "";
				String sentFailures = "";
				// Argument order is numbers, template, message id as a string, then recipient
				// names, which are stored in the Message column.
				String phoneNumbers = args.getString(0);
				String messageTemplate = args.getString(1);
				String recepientNames = args.getString(3);
				int msgDbId = Integer.parseInt(args.getString(2));

				System.out.println("messageTemplate  :" + messageTemplate);

				// StringTokenizer skips empty fields but keeps spaces, so the lookup uses the
				// trimmed number while sendSMS gets the token unchanged.
				StringTokenizer st = new StringTokenizer(phoneNumbers, ",");

				while (st.hasMoreTokens()) {
					String MobileNumber = st.nextToken();

					System.out.println("MobileNumber  :" + MobileNumber);

					String CompiledTemplate = GetMessage(MobileNumber.trim(), messageTemplate.trim());

					System.out.println("CompiledTemplate  :" + CompiledTemplate);

					// The number's status: OK if the phone took its text, else ERROR.
					result = new PluginResult(sendSMS(MobileNumber, CompiledTemplate) ? PluginResult.Status.OK : PluginResult.Status.ERROR);

					// getStatus returns an int, so it is compared with the enum's ordinal; only
					// the last number's status survives the loop as the returned result.
					if (result.getStatus() == PluginResult.Status.OK.ordinal()) {
						sentDeliveries = sentDeliveries + MobileNumber + ",";
						System.out.println("sentDeliveries are  :" + sentDeliveries);
					}

					// The two tests are complementary, so each token lands in exactly one list,
					// e.g. "555,777," and "888,".
					if (result.getStatus() != PluginResult.Status.OK.ordinal()) {
						sentFailures = sentFailures + MobileNumber + ",";
						System.out.println("sentFailures are  :" + sentFailures);
					}

				}

				// Calculate total no of recepients and open database
				// Counted as the loop above takes them, so "a,,b" is 2 recepients.
				StringTokenizer recepientsLst = new StringTokenizer(args.getString(0), ",");
				totalRecepients = recepientsLst.countTokens();

				// The plugin class's package, used to build the path to the app's data directory.
				String appPackage = this.getClass().getPackage().getName();

				String FileLocation = "";
				String dbFilePath = "";

				// Index database whose Databases table gives the location of the message database.
				SQLiteDatabase dbPSMS = SQLiteDatabase.openDatabase("/data/data/" + appPackage + "/app_database/Databases.db", null, SQLiteDatabase.OPEN_READWRITE);

				try {
					// Get full path of dbPSMS to work into
					if (dbPSMS.isOpen()) {

						// Looks for rows whose name is dbPSMS; column 1 gives the subfolder and
						// column 5 the file name inside it.
						Cursor curSelectDB = dbPSMS.query("Databases", null, " name='dbPSMS' ", null, null, null, null);

						if (!curSelectDB.isClosed()) {
							curSelectDB.moveToFirst();

							// If several rows match, the values from the last row are kept.
							while (!curSelectDB.isAfterLast()) {
								System.out.println("File : " + curSelectDB.getString(1).toString());
								System.out.println("Path : " + curSelectDB.getString(5).toString());

								FileLocation = curSelectDB.getString(1).toString();
								dbFilePath = curSelectDB.getString(5).toString();
								curSelectDB.moveToNext();
							}

							curSelectDB.close();
						}

						// Open database only if File name and Path both are set

						if (FileLocation != "" && dbFilePath != "") {

							// Builds the path as app_database/<column 1>/<column 5> under the
							// app's data directory.
							SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/data/" + appPackage + "/app_database/" + FileLocation + "/" + dbFilePath, null, SQLiteDatabase.OPEN_READWRITE);

							if (db.isOpen()) {
								System.out.println("Db is open now we can do insert update delete");

								// HH is the 24-hour clock, as the page writes its dates.
								SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								Date currentDtTime = new Date();

								System.out.println(" sentDeliveries : " + sentDeliveries + "  totalRecepients : " + totalRecepients + "sentDeliveries  :" + sentDeliveries.split(",").length + "sentFailures :" + sentFailures.split(",").length);

								// Each list ends with a comma and split drops the trailing empty
								// string, so "a,b," counts as 2, while an empty list still counts
								// as 1. Every number is either delivered or failed.
								if (totalRecepients == (sentDeliveries + sentFailures).split(",").length) {
									System.out.println("now time do  work with db");

									// The failure branch runs before the delivery branch, and
									// after a partial send both run. Example: for numbers a,b,c
									// with b refused and id 12, the failure branch deletes row 12
									// and inserts a Failed row with SendTo "b,". The delivery
									// branch then deletes 12 again, which matches nothing, and
									// inserts a SEND row with SendTo "a,c,".
									if (sentFailures != "" && sentFailures.length() > 0) {


										if (sentFailures.split(",").length == totalRecepients) // all
																							// failures
										{

											// check if insert or update depending
											// upon message id
											// for failures

											if (msgDbId == 0) {

												System.out.println("now it going to insert data . sentFailures");

												ContentValues insertvalues = new ContentValues();
												insertvalues.put("Message", recepientNames);
												insertvalues.put("MessageTemplate", messageTemplate);
												insertvalues.put("ComposeDateTime", formatter.format(currentDtTime));
												insertvalues.put("SendDateTime", formatter.format(currentDtTime));
												insertvalues.put("SendTo", sentFailures);
												insertvalues.put("Category", "Failed");

												try {
													db.insert("tblMessage", null, insertvalues);
													System.out.println("insert done: messageTemplate:" + messageTemplate + ",msgDbId :" + msgDbId + "sentFailures :" + sentFailures);
												} catch (Exception e) {
													System.out.println("insert failed :,messageTemplate :" + messageTemplate + ",msgDbId :" + msgDbId);
												}

											} else {

												System.out.println("now it going to update data now  data . sentFailures");

												ContentValues updatevalues = new ContentValues();
												updatevalues.put("SendDateTime", formatter.format(currentDtTime));
												updatevalues.put("Message", recepientNames);
												updatevalues.put("Category", "Failed");

												try {
													// The where argument is the raw string from the
													// arguments, not the parsed msgDbId.
													db.update("tblMessage", updatevalues, "Msgid=?", new String[] { args.getString(2) });
													System.out.println("update done sentFailures: messageTemplate:" + messageTemplate + ",msgDbId :" + msgDbId + "sentFailures :" + sentFailures);
												} catch (Exception e) {
													System.out.println("update failed :,messageTemplate :" + messageTemplate + ",msgDbId :" + msgDbId);
												}
											}
										} else // Partial success
										{
											// With both outcomes present, the stored scheduled or
											// draft row is removed so that it can be replaced by
											// the split rows.
											try {
												// Delete existing Scheduled or
												// draft message
												db.delete("tblMessage", "Msgid=?", new String[] { args.getString(2) });
											} catch (Exception e) {
												System.out.println("delete existing Scheduled or draft sms :,messageTemplate :" + messageTemplate + ",msgDbId :" + msgDbId);
											}

											ContentValues insertvalues = new ContentValues();
											insertvalues.put("MessageTemplate", messageTemplate);
											insertvalues.put("Message", recepientNames);
											insertvalues.put("ComposeDateTime", formatter.format(currentDtTime));
											insertvalues.put("SendDateTime", formatter.format(currentDtTime));
											insertvalues.put("SendTo", sentFailures);
											insertvalues.put("Category", "Failed");

											try {
												// partial success hence insert
												db.insert("tblMessage", null, insertvalues);
												System.out.println("insert done: messageTemplate:" + messageTemplate + ",msgDbId :" + msgDbId + "sentFailures :" + sentFailures);
											} catch (Exception e) {
												System.out.println("insert failed :,messageTemplate :" + messageTemplate + ",msgDbId :" + msgDbId);
											}
										}
									}

									if (sentDeliveries != "" && sentDeliveries.length() > 0) {

										System.out.println("now going to update or insert sentDeliveries");

										// Equal to the total only when no number was refused,
										// since the earlier check guarantees both lists together
										// account for every token.
										if (sentDeliveries.split(",").length == totalRecepients) // no
																							// failures
										{

											// check if insert or update depending
											// upon message id

											if (msgDbId == 0) {

												System.out.println("now it going to insert data . ");

												ContentValues insertvalues = new ContentValues();
												insertvalues.put("MessageTemplate", messageTemplate);
												insertvalues.put("Message", recepientNames);
												insertvalues.put("ComposeDateTime", formatter.format(currentDtTime));
												insertvalues.put("SendDateTime", formatter.format(currentDtTime));
												insertvalues.put("SendTo", sentDeliveries);
												insertvalues.put("Category", "SEND");

												try {
													db.insert("tblMessage", null, insertvalues);
													System.out.println("insert done: messageTemplate:" + messageTemplate + ",msgDbId :" + msgDbId + "sentDeliveries :" + sentDeliveries);
												} catch (Exception e) {
													System.out.println("insert failed :,messageTemplate :" + messageTemplate + ",msgDbId :" + msgDbId);
												}

											} else {

												System.out.println("now it going to update data now  data . ");

												ContentValues updatevalues = new ContentValues();
												updatevalues.put("SendDateTime", formatter.format(currentDtTime));
												updatevalues.put("Message", recepientNames);
												updatevalues.put("Category", "SEND");

												try {
													db.update("tblMessage", updatevalues, "Msgid=?", new String[] { args.getString(2) });
													System.out.println("update done: messageTemplate:" + messageTemplate + ",msgDbId :" + msgDbId + "sentDeliveries :" + sentDeliveries);
												} catch (Exception e) {
													System.out.println("update failed :,messageTemplate :" + messageTemplate + ",msgDbId :" + msgDbId);
												}
											}
										} else // Partial success
										{
											// After a partial send the failure branch has already
											// deleted this id, so this delete normally matches
											// nothing.
											try {
												// Delete existing Scheduled or
												// draft message
												db.delete("tblMessage", "Msgid=?", new String[] { args.getString(2) });
											} catch (Exception e) {
												System.out.println("delete existing Scheduled or draft sms :,messageTemplate :" + messageTemplate + ",msgDbId :" + msgDbId);
											}

											ContentValues insertvalues = new ContentValues();
											insertvalues.put("MessageTemplate", messageTemplate);
											insertvalues.put("Message", recepientNames);
											insertvalues.put("ComposeDateTime", formatter.format(currentDtTime));
											insertvalues.put("SendDateTime", formatter.format(currentDtTime));
											insertvalues.put("SendTo", sentDeliveries);
											insertvalues.put("Category", "SEND");

											try {
												// partial success hence insert
												db.insert("tblMessage", null, insertvalues);
												System.out.println("insert done: messageTemplate:" + messageTemplate + ",msgDbId :" + msgDbId + "sentDeliveries :" + sentDeliveries);
											} catch (Exception e) {
												System.out.println("insert failed :,messageTemplate :" + messageTemplate + ",msgDbId :" + msgDbId);
											}

										}
									}
								} // if
								// The message database is closed only on this path; the index
								// database is closed in the finally block.
								db.close();

							} // db is open
						} // file name and path are set
					} // database open
				} catch (SQLiteException sqlex) {
					System.out.println("SQL Error : " + sqlex.getMessage());
				} catch (Exception ex) {
					System.out.println("Schedule Error : " + ex.getMessage());
				} finally {
					// Runs whether or not a query or write threw, so the index database is closed
					// after every SendSMS call that opened it.
					dbPSMS.close();
				}

			} catch (JSONException e) {
				// Besides the last number's status, only JSON errors change the returned status.
				// Database errors are logged and change nothing.
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage());
				System.out.println("Message Failed Status :" + result.getStatus());
			}
		}
		return result;
	}

	/**
	 * ctx is the Android context supplied by the Plugin base class.
	 */
	private ContentResolver getContentResolver() {
		return this.ctx.getContentResolver();
	}

	/**
	 * Fills <FirstName>, <LastName>, <FullName> and <Email> from the contact whose number equals
	 * phoneNumber exactly and whose type is mobile. With no match every placeholder becomes empty.
	 * Values are quoted, so a '$' or '\' in them is inserted as it is.
	 */
	private String GetMessage(String phoneNumber, String MsgTemplate) {

		// The number must match the stored Phone.NUMBER string exactly, so a stored number with
		// different spacing or a country prefix finds no contact.
		ContentResolver cr = getContentResolver();

		System.out.println("phoneNumber :" + phoneNumber);
		System.out.println("MsgTemplate  :" + MsgTemplate);

		String id = "";
		String MobileNumber = "";
		String displayName = "";
		String givenName = "";
		String familyName = "";
		String email = "";

		Cursor pCur = cr.query(Phone.CONTENT_URI, null, Phone.NUMBER + " = ?", new String[] { phoneNumber }, null);

		// Every mobile-type row that matches overwrites the values found so far, so when several
		// contacts share the number the last one wins.
		while (pCur.moveToNext()) {
			// Rows of any type other than mobile are skipped, so a number saved only as home or
			// work fills nothing.
			if (getPhoneType(pCur.getString(pCur.getColumnIndex(Phone.TYPE))) == "mobile") {
				id = pCur.getString(pCur.getColumnIndex(Phone.CONTACT_ID));
				MobileNumber = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));

				// Get names
				String whereName = ContactsContract.Data.MIMETYPE + " = ? And " + ContactsContract.Data.CONTACT_ID + " = ?";
				String[] whereNameParams = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, id };

				// Rows are sorted by given name and each row overwrites the values, so the last
				// structured-name row supplies all three names.
				Cursor nameCur = cr.query(ContactsContract.Data.CONTENT_URI, null, whereName, whereNameParams, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

				while (nameCur.moveToNext()) {

					givenName = nameCur.getString(nameCur.getColumnIndex(StructuredName.GIVEN_NAME));
					familyName = nameCur.getString(nameCur.getColumnIndex(StructuredName.FAMILY_NAME));
					displayName = nameCur.getString(nameCur.getColumnIndex(StructuredName.DISPLAY_NAME));
				}

				nameCur.close();

				// Get Email (the last one found is kept)
				Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { id }, null);

				while (emailCur.moveToNext()) {
					email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

				}
				emailCur.close();
			}

		}

		pCur.close();

		System.out.println("CONTACT_ID : " + id + " Mobile Number : " + MobileNumber + " Display Name : " + displayName +
				" First Name:" + givenName + " Last Name:" + familyName + " Email: " + email);

		// Replace MsgTemplate with Value
		/*
		 * Replace the placeholders <FirstName>, <LastName>, <FullName>, <Email> with contact values
		 */

		String CompiledTemplate = MsgTemplate.replaceAll("<FirstName>", Matcher.quoteReplacement(givenName == null ? "" : givenName))
				.replaceAll("<LastName>", Matcher.quoteReplacement(familyName == null ? "" : familyName))
				.replaceAll("<FullName>", Matcher.quoteReplacement(displayName == null ? "" : displayName))
				.replaceAll("<Email>", Matcher.quoteReplacement(email == null ? "" : email));

		return CompiledTemplate;

	}

	/**
	 * Maps the Phone.TYPE codes 1, 2, 3 and 7 (home, mobile, work, other) to labels and returns
	 * "?" for any other code; GetMessage uses only the "mobile" result.
	 */
	private String getPhoneType(String index) {
		return index.trim().equals("1") ? "home" : index.trim().equals("2") ? "mobile" : index.trim().equals("3") ? "work" : index.trim().equals("7") ? "other" : "?";
	}

	/** Returns false when the phone refuses the number or the text. */
	private boolean sendSMS(String phoneNumber, String message) {

		SmsManager manager = SmsManager.getDefault();

		System.out.println("PhoneNumber: " + phoneNumber);

		System.out.println("SMS Manager Message: " + message);

		System.out.println("Message length: " + message.length());
		// Only the single-part send uses this intent.
		PendingIntent sentIntent = PendingIntent.getActivity(ctx, 0, new Intent(), 0);

		// 160 characters is the size of one GSM 7-bit text. Longer texts are split by
		// divideMessage and sent without sent or delivery intents.
		if (message.length() > 160) {
			ArrayList<String> messagePart = manager.divideMessage(message);
			manager.sendMultipartTextMessage(phoneNumber, null, messagePart, null, null);
		} else {
			// Only the single-part send catches IllegalArgumentException, so the multipart path
			// returns true whenever its call returns.
			try {
				manager.sendTextMessage(phoneNumber, null, message, sentIntent, null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return false;
			}
		}
		// True means SmsManager accepted the request, not that the text reached the handset.
		return true;
	}
}
