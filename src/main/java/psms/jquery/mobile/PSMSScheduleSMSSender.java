/*
 * Runs as a started Android service that sends scheduled SMS messages. Each start command
 * schedules a timer task that runs at once and then every minute. A pass reads an index database
 * to find where the message database lives, opens it, and walks tblMessage rows still in category
 * SCHEDULE in schedule order. For every row whose time has come it personalizes the template per
 * recipient through GetMessage, sends it, and moves the row to category SEND with the send time.
 * onDestroy cancels the timer and with it every scheduled pass.
 */
package psms.jquery.mobile;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.SmsManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;

public class PSMSScheduleSMSSender extends Service{	
	static int i = 0; 
	static int j = 0; 
	/**
	 * Period of the timer in milliseconds, one minute; the task also sleeps this long after each
	 * pass.
	 */
	private static long UPDATE_INTERVAL = 60000; 
	private static long DELAY_INTERVAL = 0; 
	/**
	 * Shared by all scheduled passes; each call to handleCommand adds a further repeating task to
	 * it, and onDestroy cancels them all.
	 */
	private Timer timer = new Timer(); 
	Time now=new Time();
		
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
	   // Runs on every start request, not just the first, since START_STICKY lets the system
	   // restart the service.
	   handleCommand(intent); 
	   // We want this service to continue running until it is explicitly 
		// stopped, so return sticky. 
	   return START_STICKY; 
	} 
	
	private void handleCommand(final Intent intent) {
		timer.scheduleAtFixedRate(new TimerTask() { 				
		@Override 
		public void run() { 
				Cursor cur = null;					
				SQLiteDatabase dbPSMS;
				SQLiteDatabase db = null;
				// Taken from the anonymous task class, which lives in the same package as the
				// service, so the path points into this app's data directory.
				String appPackage = this.getClass().getPackage().getName();
				String FileLocation = "";
				String dbFilePath = ""; 

				// The index database tells where the dbPSMS database file is stored
				dbPSMS = openOrCreateDatabase("/data/data/" + appPackage + "/app_database/Databases.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
				try {
					   if (dbPSMS.isOpen()) {		   
		                    // Column 1 is the subdirectory and column 5 the file name of the
		                    // message database; with several dbPSMS rows the last one wins.
		                    Cursor curSelectDB = dbPSMS.query("Databases",null," name='dbPSMS' ",null,null,null,null);
		                    if (!curSelectDB.isClosed()) {
	                                curSelectDB.moveToFirst();

		                            while (!curSelectDB.isAfterLast()) {

			                                System.out.println("File : " + curSelectDB.getString(1).toString());
			                                System.out.println("Path : " + curSelectDB.getString(5).toString());
			                                FileLocation = curSelectDB.getString(1).toString();
			                                dbFilePath = curSelectDB.getString(5).toString();                                                
	                                        curSelectDB.moveToNext();
			                           }                                            
			                     curSelectDB.close();
		                        }
		                    
		                    // When no index row was found both values keep their initial empty
		                    // literals and the pass does nothing more.
		                    if(FileLocation != "" && dbFilePath != "")
		                    {
		                    	
		                    	db = openOrCreateDatabase("/data/data/" + appPackage + "/app_database/" + FileLocation + "/" + dbFilePath, SQLiteDatabase.OPEN_READWRITE, null);
		                						                    
		                    	if (db.isOpen()) {		                    	
		                    	 // Only rows still marked SCHEDULE are read, earliest ScheduleDate
		                    	 // first; positions used below are 0 message id, 2 template, 3
		                    	 // recipients, 6 schedule date.
		                    	 cur = db.query("tblMessage",null," Category='SCHEDULE' " ,null, null, null, "ScheduleDate");
				                                             
		                                cur.moveToFirst();

		                                while (!cur.isAfterLast()) {
		                                	            String strdate = cur.getString(6).toString();
		                                	            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
		                                	            // A date that does not match the pattern, such as
		                                	            // an empty one, parses to null: its row is left.
		                                	            Date dbScheduleDtTime = formatter.parse(strdate, new ParsePosition(0));			                                	            
		                                	            Date currentDtTime = new Date();                                             
										                
										                // A row is due when its time is not after now, so a
										                // message scheduled a minute ago goes out on this
										                // pass and a later one waits for a future pass.
										                if (dbScheduleDtTime != null && dbScheduleDtTime.compareTo(currentDtTime) <= 0)
										                {
			                                                   SmsManager sm = SmsManager.getDefault();
			                                                   String MsgTemplate= cur.getString(2);
															   String PhoneNumbers = cur.getString(3);	
	                                                           
															   // Recipients are comma separated; empty pieces
															   // between commas are skipped, and each number is
															   // trimmed only for the contact lookup, not for
															   // sending.
															   StringTokenizer st = new StringTokenizer(PhoneNumbers,",");
													   		   while(st.hasMoreTokens()){	        	
													   			String MobileNumber = st.nextToken();
													   			// The template is personalized separately for every
													   			// recipient, so each person gets their own name and
													   			// email.
													   			String CompliedMsgTemplate = GetMessage(MobileNumber.trim(),MsgTemplate.trim());
													   			try
													   			{	         
													   				// Texts over 160 characters are split by SmsManager
													   				// into parts and sent as one multipart message.
													   				if(CompliedMsgTemplate.length() > 160)
													   				{
													   	                     ArrayList<String> messagePart = sm.divideMessage(CompliedMsgTemplate);
													   	                     sm.sendMultipartTextMessage(MobileNumber, null, messagePart, null, null);
													   				}
													   				else
													   				{
													   					sm.sendTextMessage(MobileNumber, null, CompliedMsgTemplate, null, null);
													   				}
													   					System.out.println("Send To:" + MobileNumber +  " MSG :" + CompliedMsgTemplate);
													   			}
													   			catch(Exception ex)
													   			{														   					
													   					// A failed send is only printed, so the remaining
													   					// recipients of the row are still tried.
													   					System.out.println("Error :" + ex.getMessage());
													   			}
													   		 }
													   		   
															  // The row is marked SEND with the pass time, in the
															  // same pattern as the schedule date, after all
															  // recipients were tried; since only SCHEDULE rows
															  // are queried, it is never sent again.
															  ContentValues updatedata = new ContentValues();									                                     
															  updatedata.put("SendDateTime",formatter.format(currentDtTime));
															  updatedata.put("Category","SEND"); 																														   																						
																
															  // The row is matched by its message id from column
															  // 0.
															  db.update("tblMessage", updatedata, "MsgID=?",new String[]{cur.getString(0)});     
															
										                  }
										                  
		                                                  cur.moveToNext();
		                                }			                                          
		                    }
		                    }
					   }
				} catch (SQLiteException e) {
					System.out.println("SQL Error : " + e.getMessage());
				} catch (Exception e) {
	    			    System.out.println("Schedule Error : " + e.getMessage());
				}
				finally{
					// The databases and the cursor are closed whatever happened above.
					if (cur != null) cur.close();
					if (db != null) db.close();
					dbPSMS.close();
				} 
					 // Blocks the timer thread for another full interval after each pass.
					 try { Thread.sleep(UPDATE_INTERVAL); }
	                     catch (InterruptedException e) {
	                    	 Log.e(getClass().getSimpleName(), "MyBroadcastReceiver InterruptedException" + e.toString());
	                     } 
				
			} 
		}, DELAY_INTERVAL, UPDATE_INTERVAL); 	
	}
	
    /**
     * Returns null, so clients cannot bind; the service works only when started.
     */
    public IBinder onBind(Intent intent) { 

        return null; 
    } 
    
    public void onCreate() {
        super.onCreate(); 
        _startService();
    } 
    
    public void onDestroy() {
        super.onDestroy(); 
        _shutdownService();
    } 
    
    private void _startService() { 
  	   // Shown once each time the service is created.
  	   Toast.makeText(getBaseContext(), "Personalized SMS Scheduler service started.", Toast.LENGTH_LONG).show(); 
      
    } 
	
    private void _shutdownService() { 
    	// Cancelling the timer discards all scheduled passes; a pass already running is not
    	// interrupted.
    	if (timer != null) timer.cancel(); 
        Log.i(getClass().getSimpleName(), "Timer stopped..." ); 
        
    } 
    
    /**
     * Maps the phone type codes of ContactsContract, 1 home, 2 mobile, 3 work, 7 other; any other
     * code gives "?".
     */
    private String getPhoneType(String index) {
        String response = "?";
        if (index.trim().equals("1")) response = "home";
        else if (index.trim().equals("2")) response = "mobile";
        else if (index.trim().equals("3")) response = "work";
        else if (index.trim().equals("7")) response = "other";
        return response;
    }
    
    /**
     * Looks up the contact whose stored number equals phoneNumber exactly. Only entries typed
     * mobile are used, and the last match wins. <FirstName>, <LastName>, <FullName> and <Email> are
     * filled from that contact and become empty when nothing matches.
     */
    public String GetMessage(String phoneNumber,String MsgTemplate)
    {
   	 	ContentResolver cr = getContentResolver();
	    String id = "";
	    String MobileNumber = "";
	    String displayName = "";
	    String givenName = "";
	    String familyName = "";
	    String email = "";
   	 
   	    // The stored number must equal the argument exactly, so a number saved with other spacing
   	    // or a country prefix finds no contact.
   	    Cursor pCur = cr.query(
   	    	CommonDataKinds.Phone.CONTENT_URI, 
   		    null, 
   		    CommonDataKinds.Phone.NUMBER + " = ?", 
   		    new String[]{phoneNumber}, 
   		    null);
   	   
   	 while (pCur.moveToNext()) 
	    {
		  // Entries of any type other than mobile are skipped, so their contact's data is not
		  // used.
		  if(getPhoneType(pCur.getString(pCur.getColumnIndex(CommonDataKinds.Phone.TYPE)))=="mobile")
		  {
		   id = pCur.getString( pCur.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID) );
		   MobileNumber = pCur.getString( pCur.getColumnIndex(CommonDataKinds.Phone.NUMBER) );
		   String whereName = ContactsContract.Data.MIMETYPE + " = ? And " + StructuredName.CONTACT_ID + " = ?"; 
		   String[] whereNameParams = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, id};
	
		   // Rows are ordered by given name and each overwrites the last, so the last
		   // structured-name row fills the three name values.
		   Cursor nameCur= cr.query(ContactsContract.Data.CONTENT_URI, null, whereName, whereNameParams, StructuredName.GIVEN_NAME);
		   while (nameCur.moveToNext()) 
		   {
			  givenName = nameCur.getString(nameCur.getColumnIndex(StructuredName.GIVEN_NAME));
			  familyName = nameCur.getString(nameCur.getColumnIndex(StructuredName.FAMILY_NAME));						 
			  displayName = nameCur.getString(nameCur.getColumnIndex(StructuredName.DISPLAY_NAME));
		   }
		   nameCur.close();
		   // Get email
		       Cursor emailCur = cr.query( 
		           Email.CONTENT_URI, 
		           null,
		           Email.CONTACT_ID + " = ?", 
		           new String[]{id}, null); 
		       // Each email row overwrites the previous one, so the last email of the contact is
		       // used.
		       while (emailCur.moveToNext()) { 
		          email = emailCur.getString(emailCur.getColumnIndex(Email.DATA));
		       } 
		       emailCur.close();
		  }
	    }
	    pCur.close();	    
	    System.out.println("CONTACT_ID : " + id  + " Mobile Number : " + MobileNumber + " Display Name : " + displayName +" First Name:" + givenName +" Last Name:" + familyName + "Email: " + email);
	    // The values are quoted, so a "$" or "\" in a name is inserted as it is.
	    MsgTemplate=MsgTemplate.replaceAll("<FirstName>", Matcher.quoteReplacement(givenName == null ? "" : givenName));
	    MsgTemplate=MsgTemplate.replaceAll("<LastName>", Matcher.quoteReplacement(familyName == null ? "" : familyName));
	    MsgTemplate=MsgTemplate.replaceAll("<FullName>", Matcher.quoteReplacement(displayName == null ? "" : displayName));
	    MsgTemplate=MsgTemplate.replaceAll("<Email>", Matcher.quoteReplacement(email == null ? "" : email));
	    return MsgTemplate;
    }
}
