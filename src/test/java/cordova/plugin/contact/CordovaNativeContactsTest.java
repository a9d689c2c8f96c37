/*
 * Tests the contacts plug-in end to end through ExampleHost, which loads it from plugin.xml and
 * calls it as the JavaScript bridge does. Each test sends an action and raw JSON arguments with
 * host.exec, then checks the returned PluginResult and the insert Intent that the plug-in started.
 * rowsFor, mimetypes and types reduce that Intent's Insert.DATA rows to lists, so one assertEquals
 * checks which kinds came out, in what order, and how each type word mapped. startedScreen pops
 * the next started activity, so a null there means the plug-in launched nothing.
 */
package cordova.plugin.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.BaseTypes;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Intents.Insert;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drives the plug-in through the example host, as Cordova's PluginManager finds and calls it. */
@RunWith(RobolectricTestRunner.class)
public class CordovaNativeContactsTest {
	/**
	 * JUnit builds a new test instance for each test method, so every test gets its own host and
	 * result list.
	 */
	private final ExampleHost host = new ExampleHost();

	@Before
	public void start() throws Exception {
		// Loads plugin.xml and builds the PluginManager; exec and getPlugin rely on it, so this
		// must run before any test body.
		host.start();
	}

	/** Sends one contact to updateContact, expects OK and returns the started screen's rows. */
	private List<ContentValues> rowsFor(String contact) {
		// Checking OK first makes a failed call fail here, instead of later on a missing screen or
		// null rows.
		assertEquals(PluginResult.Status.OK.ordinal(),
				host.exec("updateContact", "[" + contact + "]").getStatus());
		return host.startedScreen().getParcelableArrayListExtra(Insert.DATA);
	}

	private static List<String> mimetypes(List<ContentValues> rows) {
		// Keeps row order, so comparing the list checks both the kinds emitted and their sequence.
		return rows.stream().map(row -> row.getAsString(Data.MIMETYPE)).collect(Collectors.toList());
	}

	/** TYPE and LABEL of each row but the name's, as "type:label", "-" for no label; every such
	 * kind keeps them in the columns that Phone names. */
	private static List<String> types(List<ContentValues> rows) {
		// The name row has no TYPE, so it is skipped. For example, a home phone gives
		// Phone.TYPE_HOME + ":-", an unknown word "Mobile" gives TYPE_CUSTOM + ":Mobile", and a
		// missing type gives TYPE_CUSTOM + ":" because its label is present but empty.
		return rows.stream()
				.filter(row -> !StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE)))
				.map(row -> row.getAsInteger(Phone.TYPE) + ":"
						+ (row.containsKey(Phone.LABEL) ? row.getAsString(Phone.LABEL) : "-"))
				.collect(Collectors.toList());
	}

	@Test
	public void updateContactOpensTheInsertScreenWithEachRowAndAnswersOk() {
		// Fills every section the plug-in maps, with one entry each, so each kind of row appears
		// exactly once.
		PluginResult result = host.exec("updateContact", "[{"
				+ "\"phones\":[{\"type\":\"home\",\"value\":\"555\"}],"
				+ "\"emails\":[{\"type\":\"work\",\"value\":\"ann@example.org\"}],"
				+ "\"organization\":{\"type\":\"work\",\"name\":\"Acme\",\"title\":\"Chief\"},"
				+ "\"postalAddresses\":[{\"type\":\"home\",\"street\":\"1 Main St\",\"city\":\"Springfield\"}],"
				+ "\"websites\":[{\"type\":\"blog\",\"value\":\"http://ann.example.org\"}],"
				+ "\"name\":{\"given_name\":\"Ann\",\"family_name\":\"Lee\"},"
				+ "\"nickname\":{\"type\":\"initials\",\"value\":\"AL\"}}]");

		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		Intent screen = host.startedScreen();
		assertEquals(Intent.ACTION_INSERT, screen.getAction());
		assertEquals(Contacts.CONTENT_TYPE, screen.getType());
		// Compares the whole flag set, so any extra flag the plug-in adds makes this fail.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, screen.getFlags());
		// This extra tells the contacts app to close after saving, so control returns to the
		// calling app.
		assertTrue(screen.getBooleanExtra("finishActivityOnSaveCompleted", false));
		// The NAME extra is built from the given and family name parts, joined by a space.
		assertEquals("Ann Lee", screen.getStringExtra(Insert.NAME));
		List<ContentValues> rows = screen.getParcelableArrayListExtra(Insert.DATA);
		assertEquals(Arrays.asList(Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE,
				Organization.CONTENT_ITEM_TYPE, StructuredPostal.CONTENT_ITEM_TYPE,
				Website.CONTENT_ITEM_TYPE, StructuredName.CONTENT_ITEM_TYPE,
				Nickname.CONTENT_ITEM_TYPE), mimetypes(rows));
		assertEquals("555", rows.get(0).getAsString(Phone.NUMBER));
		assertEquals("ann@example.org", rows.get(1).getAsString(Email.ADDRESS));
		assertEquals("Acme", rows.get(2).getAsString(Organization.COMPANY));
		assertEquals("Chief", rows.get(2).getAsString(Organization.TITLE));
		assertEquals("Springfield", rows.get(3).getAsString(StructuredPostal.CITY));
		assertEquals("http://ann.example.org", rows.get(4).getAsString(Website.URL));
		assertEquals("Ann Lee", rows.get(5).getAsString(StructuredName.DISPLAY_NAME));
		assertEquals("Lee", rows.get(5).getAsString(StructuredName.FAMILY_NAME));
		assertEquals("AL", rows.get(6).getAsString(Nickname.NAME));
		// Known type words map to their kind's own constant and leave no label.
		assertEquals(Arrays.asList(Phone.TYPE_HOME + ":-", Email.TYPE_WORK + ":-",
				Organization.TYPE_WORK + ":-", StructuredPostal.TYPE_HOME + ":-",
				Website.TYPE_BLOG + ":-", Nickname.TYPE_INITIALS + ":-"), types(rows));
	}

	@Test
	public void noContactAnswersTheErrorAndOpensNothing() {
		// An empty argument array has no contact at index 0.
		PluginResult result = host.exec("updateContact", "[]");

		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		// The plug-in passes on the text of the error from reading element 0 of the empty array.
		assertEquals("Index 0 out of range [0..0)", result.getStrMessage());
		assertNull(host.startedScreen());
	}

	@Test
	public void anotherActionAnswersInvalidActionAndOpensNothing() {
		// An action the plug-in does not handle makes PluginManager answer INVALID_ACTION, and no
		// screen is started.
		PluginResult result = host.exec("deleteContact", "[{}]");

		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), result.getStatus());
		assertNull(host.startedScreen());
	}

	@Test
	public void joinNonBlankStringArrayJoinsTheNonBlankParts() {
		// Takes the instance the manager created, so the helper can be called directly.
		CordovaNativeContacts plugin =
				(CordovaNativeContacts) host.pluginManager.getPlugin("CordovaNativeContacts");

		// Null, empty and whitespace-only parts are skipped. The kept parts are joined with single
		// spaces.
		assertEquals("Dr Ann Lee",
				plugin.joinNonBlankStringArray(new String[] { "Dr", " ", "Ann", null, "", "Lee" }, " "));
	}

	@Test
	public void joinNonBlankStringArrayKeepsPartsUntrimmedAndCutsOneSeparatorCharacter() {
		CordovaNativeContacts plugin =
				(CordovaNativeContacts) host.pluginManager.getPlugin("CordovaNativeContacts");

		// Parts are not trimmed, so the leading space stays.
		assertEquals(" Ann", plugin.joinNonBlankStringArray(new String[] { " Ann" }, " "));
		// When every part is blank, the result is empty, not a lone separator.
		assertEquals("", plugin.joinNonBlankStringArray(new String[] { " ", null, "" }, " "));
		assertEquals("", plugin.joinNonBlankStringArray(null, " "));
		// Only one trailing character is cut. "a, b, " loses its final space and keeps the comma,
		// giving "a, b,".
		assertEquals("a, b,", plugin.joinNonBlankStringArray(new String[] { "a", "b" }, ", "));
	}

	@Test
	public void typeWordsOfEachMapperMatchWithoutRegardToCase() {
		// Words match in any case. "Cell" maps to TYPE_MOBILE for both phones and emails.
		assertEquals(Arrays.asList(Phone.TYPE_HOME + ":-", Phone.TYPE_MOBILE + ":-", Phone.TYPE_WORK + ":-",
				Email.TYPE_HOME + ":-", Email.TYPE_MOBILE + ":-", Email.TYPE_WORK + ":-", Email.TYPE_OTHER + ":-",
				StructuredPostal.TYPE_HOME + ":-", StructuredPostal.TYPE_WORK + ":-",
				StructuredPostal.TYPE_OTHER + ":-",
				Website.TYPE_HOMEPAGE + ":-", Website.TYPE_BLOG + ":-", Website.TYPE_PROFILE + ":-",
				Website.TYPE_HOME + ":-", Website.TYPE_WORK + ":-", Website.TYPE_FTP + ":-",
				Website.TYPE_OTHER + ":-"),
				types(rowsFor("{\"phones\":[{\"type\":\"HOME\"},{\"type\":\"Cell\"},{\"type\":\"wOrK\"}],"
						+ "\"emails\":[{\"type\":\"Home\"},{\"type\":\"CELL\"},{\"type\":\"Work\"},{\"type\":\"OTHER\"}],"
						+ "\"postalAddresses\":[{\"type\":\"hOME\"},{\"type\":\"WORK\"},{\"type\":\"Other\"}],"
						+ "\"websites\":[{\"type\":\"HomePage\"},{\"type\":\"BLOG\"},{\"type\":\"Profile\"},"
						+ "{\"type\":\"Home\"},{\"type\":\"WORK\"},{\"type\":\"Ftp\"},{\"type\":\"oTHER\"}]}")));

		// Organization and nickname are single objects, not arrays, so each word needs its own
		// call.
		String[] organizationWords = { "WORK", "Other" };
		int[] organizationTypes = { Organization.TYPE_WORK, Organization.TYPE_OTHER };
		for (int i = 0; i < organizationWords.length; i++) {
			assertEquals(Arrays.asList(organizationTypes[i] + ":-"),
					types(rowsFor("{\"organization\":{\"type\":\"" + organizationWords[i] + "\"}}")));
		}
		String[] nicknameWords = { "DEFAULT", "OtherName", "maidenNAME", "ShortName", "Initials" };
		int[] nicknameTypes = { Nickname.TYPE_DEFAULT, Nickname.TYPE_OTHER_NAME, Nickname.TYPE_MAINDEN_NAME,
				Nickname.TYPE_SHORT_NAME, Nickname.TYPE_INITIALS };
		for (int i = 0; i < nicknameWords.length; i++) {
			assertEquals(Arrays.asList(nicknameTypes[i] + ":-"),
					types(rowsFor("{\"nickname\":{\"type\":\"" + nicknameWords[i] + "\"}}")));
		}
	}

	@Test
	public void unknownTypeIsCustomWithTheRawWordAndMissingTypeWithAnEmptyLabel() {
		String custom = BaseTypes.TYPE_CUSTOM + ":";
		// "Mobile" is not a word any mapper knows, since phones use "cell". Every kind therefore
		// falls back to TYPE_CUSTOM with the raw word as its label.
		assertEquals(Arrays.asList(custom + "Mobile", custom + "Mobile", custom + "Mobile", custom + "Mobile",
				custom + "Mobile", custom + "Mobile"),
				types(rowsFor("{\"phones\":[{\"type\":\"Mobile\"}],\"emails\":[{\"type\":\"Mobile\"}],"
						+ "\"organization\":{\"type\":\"Mobile\"},\"postalAddresses\":[{\"type\":\"Mobile\"}],"
						+ "\"websites\":[{\"type\":\"Mobile\"}],\"nickname\":{\"type\":\"Mobile\"}}")));
		// An entry with no type still yields a row, typed TYPE_CUSTOM with an empty label.
		assertEquals(Arrays.asList(custom, custom, custom, custom, custom, custom),
				types(rowsFor("{\"phones\":[{}],\"emails\":[{}],\"organization\":{},"
						+ "\"postalAddresses\":[{}],\"websites\":[{}],\"nickname\":{}}")));
	}

	@Test
	public void badArrayEntryKeepsTheRowsBeforeItAndDropsItAndTheRest() {
		// The bare number 7 at index 1 of each array is not an object. The row from index 0 is
		// kept, while the bad entry and the one after it are lost. The other sections are still
		// processed.
		List<ContentValues> rows = rowsFor("{\"phones\":[{\"value\":\"1\"},7,{\"value\":\"3\"}],"
				+ "\"emails\":[{\"value\":\"1\"},7,{\"value\":\"3\"}],"
				+ "\"postalAddresses\":[{\"street\":\"1\"},7,{\"street\":\"3\"}],"
				+ "\"websites\":[{\"value\":\"1\"},7,{\"value\":\"3\"}]}");

		assertEquals(Arrays.asList(Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE,
				StructuredPostal.CONTENT_ITEM_TYPE, Website.CONTENT_ITEM_TYPE), mimetypes(rows));
		assertEquals("1", rows.get(0).getAsString(Phone.NUMBER));
		assertEquals("1", rows.get(1).getAsString(Email.ADDRESS));
		assertEquals("1", rows.get(2).getAsString(StructuredPostal.STREET));
		assertEquals("1", rows.get(3).getAsString(Website.URL));
	}

	@Test
	public void aMappersJsonErrorDropsOnlyItsOwnRows() {
		// A string where an array or object belongs drops only that section's rows. An empty name
		// object still yields a name row.
		assertEquals(Arrays.asList(Email.CONTENT_ITEM_TYPE, StructuredPostal.CONTENT_ITEM_TYPE,
				StructuredName.CONTENT_ITEM_TYPE),
				mimetypes(rowsFor("{\"phones\":\"x\",\"emails\":[{}],\"organization\":\"x\","
						+ "\"postalAddresses\":[{}],\"websites\":\"x\",\"name\":{},\"nickname\":\"x\"}")));
		// The same case with the sections swapped, showing that each section fails on its own.
		assertEquals(Arrays.asList(Phone.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE,
				Website.CONTENT_ITEM_TYPE, Nickname.CONTENT_ITEM_TYPE),
				mimetypes(rowsFor("{\"phones\":[{}],\"emails\":\"x\",\"organization\":{},"
						+ "\"postalAddresses\":\"x\",\"websites\":[{}],\"name\":\"x\",\"nickname\":{}}")));
	}

	@Test
	public void displayNameAndFormattedAddressJoinTheirPartsInOrder() {
		// The name and address parts are listed in reverse of the order in which they are joined.
		// The output therefore follows a fixed part order, not the order of the JSON keys.
		host.exec("updateContact", "[{\"name\":{\"suffix\":\"Jr\",\"family_name\":\"Lee\","
				+ "\"middle_name\":\"B\",\"given_name\":\"Ann\",\"prefix\":\"Dr\"},"
				+ "\"postalAddresses\":[{\"country\":\"US\",\"postcode\":\"12345\",\"region\":\"IL\","
				+ "\"city\":\"Springfield\",\"neighborhood\":\"Old Town\",\"pobox\":\"PO 9\","
				+ "\"street\":\"1 Main St\"}]}]");
		Intent screen = host.startedScreen();
		// The address row comes first and the name row second, as in the full example.
		List<ContentValues> rows = screen.getParcelableArrayListExtra(Insert.DATA);

		// Street, PO box, neighborhood, city, region, postcode and country are joined by single
		// spaces.
		assertEquals("1 Main St PO 9 Old Town Springfield IL 12345 US",
				rows.get(0).getAsString(StructuredPostal.FORMATTED_ADDRESS));
		assertEquals("Old Town", rows.get(0).getAsString(StructuredPostal.NEIGHBORHOOD));
		assertEquals("Dr Ann B Lee Jr", rows.get(1).getAsString(StructuredName.DISPLAY_NAME));
		// The NAME extra repeats the name row's display name, including the prefix, middle name
		// and suffix.
		assertEquals("Dr Ann B Lee Jr", screen.getStringExtra(Insert.NAME));
	}
}
