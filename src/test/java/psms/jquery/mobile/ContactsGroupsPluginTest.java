/*
 * Lays two groups and two contacts in the contacts provider, calls ContactsGroupsPlugin's
 * GetContactGroups through the page's bridge and checks the message's parallel arrays, where index
 * i of each array belongs to the same group; a second call must give the very same JSON.
 */
package psms.jquery.mobile;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.provider.ContactsContract.Groups;

import org.json.JSONObject;
import org.junit.Test;

public class ContactsGroupsPluginTest extends PhoneTestCase {

	@Test
	public void listsEachGroupWithItsMembersAlignedAndAnswersAlike() throws Exception {
		addGroup(1, "Friends", null);
		addGroup(2, "Coworkers", "Coworkers-system");
		addContact(1, "Bob", "Brown", "5550001", "bob@brown.me", 1, 2);
		addContact(2, "Ann", "Lee", "5550002", "ann@lee.me", 1);

		JSONObject groups = exec("ContactsGroupsPlugin", "GetContactGroups").getJSONObject("message");

		assertEquals("[2,1]", groups.get("GroupID").toString());
		// Group 2 has a system id, which is expected in place of its title; group 1, having none,
		// shows its title.
		assertEquals("[\"Coworkers-system\",\"Friends\"]", groups.get("GroupTitle").toString());
		// Numbers are joined by ';' with none after the last, while every name ends in ';'; group
		// 1 lists Ann before Bob.
		assertEquals("[\"5550001\",\"5550002;5550001\"]", groups.get("GroupContactNumbers").toString());
		assertEquals("[\"Bob Brown;\",\"Ann Lee;Bob Brown;\"]", groups.get("GroupContactNames").toString());
		assertEquals("[\"work@x.me\",\"me@x.me\"]", groups.get("GroupContactAccountName").toString());
		assertEquals("[\"com.x\",\"com.x\"]", groups.get("GroupContactAccountType").toString());
		assertEquals(2, groups.getInt("size"));
		assertEquals(groups.toString(), exec("ContactsGroupsPlugin", "GetContactGroups").getJSONObject("message").toString());
	}

	private void addGroup(long id, String title, String systemId) {
		ContentValues values = new ContentValues();
		values.put(Groups._ID, id);
		values.put(Groups.TITLE, title);
		values.put(Groups.SYSTEM_ID, systemId);
		values.put(Groups.ACCOUNT_NAME, systemId == null ? "me@x.me" : "work@x.me");
		values.put(Groups.ACCOUNT_TYPE, "com.x");
		activity.getContentResolver().insert(Groups.CONTENT_URI, values);
	}
}
