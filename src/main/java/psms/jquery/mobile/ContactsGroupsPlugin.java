/*
 * Answers a PhoneGap call from the web page with the device's contact groups. execute accepts only
 * the GetContactGroups action, resets the shared result object, lets GetContactGroups fill it,
 * then adds a group count and returns it as an OK result; any other action gets INVALID_ACTION.
 * GetContactGroups reads every group, then each group's member rows, then each member's phone
 * numbers. It writes six parallel JSON arrays in which one index always describes one group.
 */
package psms.jquery.mobile;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsGroupsPlugin extends Plugin {

    // Defines the JSON actions that this plugin understands.
    public final String ACTION_GET_CONTACT_GROUPS = "GetContactGroups";
    /**
     * The answer of the current call: each call starts a new object.
     */
    private JSONObject ContactGroupObj = new JSONObject();   
    
	@Override
    public PluginResult execute(String action, JSONArray data, String callbackId) {
        // Stays INVALID_ACTION unless the action name matches the one constant this plugin
        // handles.
        PluginResult result = new PluginResult(PluginResult.Status.INVALID_ACTION);
       
        if(action.equals(ACTION_GET_CONTACT_GROUPS)){
        	try {
				// Resetting here keeps groups from an earlier call out of this answer, because
				// GetContactGroups only adds keys and never removes them.
				ContactGroupObj = new JSONObject();
				GetContactGroups();
				// "size" is the number of groups, 0 when none were found.
				ContactGroupObj.put("size", ContactGroupObj.has("GroupID") ? ContactGroupObj.getJSONArray("GroupID").length() : 0);
			} catch (JSONException e) {
				// A JSON error is only printed; the object is still returned as OK with whatever
				// keys were set before the failure.
				e.printStackTrace();
			}
        	result = new PluginResult(PluginResult.Status.OK, ContactGroupObj);
        }        
        return result;
    }
		
	public void GetContactGroups()	{
		// The six lists are filled in step, once per group row, so position k in each of them
		// belongs to the same group.
		List<Integer> GroupID = new ArrayList<Integer>();
		List<String> GroupTitle = new ArrayList<String>();
		List<String> GroupContactNumbers = new ArrayList<String>();
		List<String> GroupContactNames = new ArrayList<String>();
		List<String> GroupContactAccountName = new ArrayList<String>();
		List<String> GroupContactAccountType = new ArrayList<String>();
		
        // Column order matters: the loop reads values by position, 0 id, 1 title, 2 system id, 3
        // account name, 4 account type.
        String[] GROUP_PROJECTION = new String[] {
        		Groups._ID,
        		Groups.TITLE,
        		Groups.SYSTEM_ID,
        		Groups.ACCOUNT_NAME,
        		Groups.ACCOUNT_TYPE
        	    };
       
        // Rows come sorted by title; when there are none, no key is written and execute reports
        // size 0.
        Cursor cur = ctx.managedQuery( Groups.CONTENT_URI, GROUP_PROJECTION, null, null,  Groups.TITLE + " ASC");
                        
        if (cur.getCount() > 0) {
               try {
                      while (cur.moveToNext())
                      {
                    	  int groupId = cur.getInt(0);
                    	  // DATA1 of a group-membership row holds the group's row id, so this
                    	  // selects members of the current group.
                    	  String where = Data.DATA1 + "=" + groupId + " AND " + Data.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "'";
                    	  
        				   // Each membership row gives a raw contact id in column 0 and a display
        				   // name in column 1, ordered by name.
        				   Cursor rawContactQuery = ctx.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.RAW_CONTACT_ID, Data.DISPLAY_NAME}, where, null, RawContacts.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC");
                    	  String ContactNumbers = "";
                    	  String ContactNames = "";
                    	  if(rawContactQuery.getCount() > 0) {
           					while (rawContactQuery.moveToNext()) {
           						
           						// Every name is followed by a separator and, unlike the numbers,
           						// keeps the last one: members Ann and Bob give "Ann;Bob;".
           						ContactNames += rawContactQuery.getString(1) + ";";   						
           						// All numbers of this raw contact are collected, so one member can
           						// add several entries to the group's number string.
           						Cursor phoneCursor = ctx.getContentResolver().query(
           					       Phone.CONTENT_URI,
           					       null,
           					       Phone.RAW_CONTACT_ID + " = ?",
           					       new String[] { rawContactQuery.getString(0) },
           					       null);
           
           						if (phoneCursor.getCount() > 0) {
           						   while (phoneCursor.moveToNext()) {
           							  ContactNumbers += phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER)) + ";";  
           						   }
           						}
           						phoneCursor.close();
           					}
           					rawContactQuery.close();
           					// Drop the trailing separator
           					if (ContactNumbers.length() > 0) {
           						// Two members with numbers 1 and 2 build "1;2;", which becomes
           						// "1;2" here.
           						ContactNumbers = ContactNumbers.substring(0, ContactNumbers.length() - 1);
           					}
           					GroupContactNumbers.add(ContactNumbers);
           					GroupContactNames.add(ContactNames);
           				}
           				else{
           					// A group without members still gets two empty strings, which keeps
           					// all six lists the same length.
           					rawContactQuery.close();
           					GroupContactNumbers.add(ContactNumbers);
           					GroupContactNames.add(ContactNames);
           				}
                    	   
                     	  GroupID.add(cur.getInt(0));
                     	  GroupContactAccountName.add(cur.getString(3));
                     	  GroupContactAccountType.add(cur.getString(4));
                     	  
                    	  // The system id replaces the title whenever it is set, so only groups
                    	  // without one show their own title.
                    	  if (cur.getString(2) == null)
                    	  {
                    		  GroupTitle.add(cur.getString(1));
                    	  }
                    	  else
                    	  {
                    		  GroupTitle.add(cur.getString(2));
                    	  }
                      }
						// The activity manages this cursor: it must let go of it before it is closed.
						ctx.stopManagingCursor(cur);
						cur.close();
						ContactGroupObj.put("GroupID", new JSONArray(GroupID));
						ContactGroupObj.put("GroupTitle", new JSONArray(GroupTitle));
						ContactGroupObj.put("GroupContactNumbers", new JSONArray(GroupContactNumbers));
						ContactGroupObj.put("GroupContactNames", new JSONArray(GroupContactNames));
						ContactGroupObj.put("GroupContactAccountName", new JSONArray(GroupContactAccountName));
						ContactGroupObj.put("GroupContactAccountType", new JSONArray(GroupContactAccountType));
               }
                catch (JSONException e) {
					e.printStackTrace();
                }
        }
	}	
}
