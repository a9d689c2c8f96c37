/*
 * Opens Android's "insert contact" editor prefilled from a JSON contact object that the JavaScript
 * side passes to the plugin. execute handles only the "updateContact" action. It reads the first
 * argument, then a series of map methods each append ContentValues rows to one shared list: one
 * row per phone, email, postal address and website, plus single organization, name and nickname
 * rows. That list becomes the intent's Insert.DATA extra. Type words are turned into
 * ContactsContract type constants by the lookup methods, and unknown words fall back to
 * TYPE_CUSTOM with the original word stored as the row's label.
 */
package cordova.plugin.contact;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaNativeContacts extends CordovaPlugin {
	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		// Only this action does any work; any other action name skips everything and returns
		// false.
		if (action.equals("updateContact")) {
			try {

				// Opens the system "insert contact" screen prefilled with the given data
				Context applicationContext = cordova.getActivity().getApplication();
				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
				// A missing or non-object first argument throws here and is reported through the
				// error callback by the catch below.
				JSONObject contact = args.getJSONObject(0);

				// All mapper calls append to this one list, so the call order below is the order
				// of rows handed to the editor.
				ArrayList<ContentValues> data = new ArrayList<>();

				mapPhones(data, contact);
				mapEmails(data, contact);
				mapOrganization(data, contact);
				mapPostalAddresses(data, contact);
				mapWebsites(data, contact);
				// This mapper also receives the intent because it sets the top-level NAME extra as
				// well as adding a data row.
				mapStructuredName(data, contact, intent);
				mapNickname(data, contact);

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("finishActivityOnSaveCompleted", true);
				intent.putParcelableArrayListExtra(
						ContactsContract.Intents.Insert.DATA, data);
				// Success is reported as soon as the editor is launched; the callback never learns
				// whether the user actually saved the contact.
				applicationContext.startActivity(intent);
				callbackContext.success();
				return true;
			} catch (Exception ex) {
				// Any failure is caught here, including a failure to find an activity for the
				// intent, and its message goes back to JavaScript.
				callbackContext.error(ex.getMessage());
			}

		}
		return false;
	}

	/**
	 * Reads a single "nickname" object with "type" and "value" keys. A JSONException inside is
	 * swallowed, so a malformed nickname adds no row and the rest of the contact still goes
	 * through.
	 */
	private void mapNickname(ArrayList<ContentValues> data, JSONObject contact)
			throws JSONException {
		try {
			if (contact.has("nickname")) {
				JSONObject nickname = contact.getJSONObject("nickname");
				ContentValues row = new ContentValues();
				// A missing type becomes "" and therefore maps to TYPE_CUSTOM with an empty label.
				// For example, "Initials" lowercases to "initials" and maps to TYPE_INITIALS,
				// while "stage" maps to TYPE_CUSTOM with label "stage".
				Integer nicknameType = getNicknameType(safeGetString(nickname,"type"));
				row.put(ContactsContract.CommonDataKinds.Nickname.MIMETYPE,
						ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
				row.put(ContactsContract.CommonDataKinds.Nickname.NAME,safeGetString(nickname,"value"));
				row.put(ContactsContract.CommonDataKinds.Nickname.TYPE,
						nicknameType);
				// nicknameType is an Integer and TYPE_CUSTOM is an int, so == unboxes and compares
				// values. The other mappers' custom checks rely on the same rule.
				if (nicknameType == ContactsContract.CommonDataKinds.Nickname.TYPE_CUSTOM) {
					row.put(ContactsContract.CommonDataKinds.Nickname.LABEL,safeGetString(nickname,"type"));
				}

				data.add(row);
			}
		} catch (JSONException e) {
		}

	}

	private void mapStructuredName(ArrayList<ContentValues> data,
			JSONObject contact, Intent intent) throws JSONException {
		try {
			if (contact.has("name")) {
				JSONObject structuredName = contact.getJSONObject("name");
				ContentValues row = new ContentValues();

				// Every part defaults to "" when absent, so each column below is written even when
				// the input omits it.
				String prefix = safeGetString(structuredName, "prefix");
				String firstName = safeGetString(structuredName, "given_name");
				String middleName = safeGetString(structuredName, "middle_name");
				String lastName = safeGetString(structuredName, "family_name");
				String suffix = safeGetString(structuredName, "suffix");

				// For example, prefix "Dr", given_name "Ana", family_name "Ruiz" and no middle
				// name or suffix give "Dr Ana Ruiz".
				String displayName = joinNonBlankStringArray(new String[] {
						prefix, firstName, middleName, lastName, suffix }, " ");

				row.put(
						ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

				// The same joined name is set both as the intent's NAME extra and as the row's
				// DISPLAY_NAME.
				intent.putExtra(ContactsContract.Intents.Insert.NAME,
						displayName);

				row.put(
						ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
						displayName);
				row.put(
						ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
						firstName);
				row.put(
						ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
						lastName);
				row.put(
						ContactsContract.CommonDataKinds.StructuredName.PREFIX,
						prefix);
				row.put(
						ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
						middleName);

				row.put(
						ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
						suffix);

				row.put(
						ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
						safeGetString(structuredName, "phonetic_given_name"));
				row.put(
						ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
						safeGetString(structuredName, "phonetic_middle_name"));
				row.put(
						ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
						safeGetString(structuredName, "phonetic_family_name"));

				data.add(row);
			}
		} catch (JSONException e) {
		}
	}

	private void mapOrganization(ArrayList<ContentValues> data,
			JSONObject contact) throws JSONException {
		try {
			if (contact.has("organization")) {
				// A single object, not an array, so at most one organization row is added. Its
				// "name" key supplies the COMPANY column.
				JSONObject organization = contact.getJSONObject("organization");
				ContentValues row = new ContentValues();
				Integer orgType = getOrganizationType(safeGetString(organization,
						"type"));

				row.put(Organization.MIMETYPE,
						Organization.CONTENT_ITEM_TYPE);
				row.put(Organization.TYPE,
						orgType);
				row.put(Organization.COMPANY,
						safeGetString(organization, "name"));
				row.put(Organization.TITLE,
						safeGetString(organization, "title"));
				row.put(Organization.DEPARTMENT,
						safeGetString(organization, "department"));
				row.put(Organization.JOB_DESCRIPTION,
						safeGetString(organization, "job_description"));
				row.put(Organization.SYMBOL,
						safeGetString(organization, "symbol"));
				row.put(Organization.PHONETIC_NAME,
						safeGetString(organization, "phonetic_name"));
				row.put(Organization.OFFICE_LOCATION,
						safeGetString(organization, "office_location"));

				// Only "work" and "other" are known organization types; any other word, including
				// an empty one, is kept as the label.
				if (orgType == Organization.TYPE_CUSTOM) {
					row.put(Organization.LABEL,
							safeGetString(organization, "type"));
				}

				data.add(row);
			}
		} catch (JSONException e) {
		}

	}

	private String safeGetString(JSONObject object, String name)
			throws JSONException {
		// Absent keys yield "" rather than throwing, which is why the type lookups can call
		// toLowerCase without a null check.
		return object.has(name) ? object.getString(name) : "";
	}

	private void mapPostalAddresses(ArrayList<ContentValues> data,
			JSONObject contact) throws JSONException {
		try {
			if (contact.has("postalAddresses")) {
				JSONArray postalAddresses = contact
						.getJSONArray("postalAddresses");
				if (postalAddresses instanceof JSONArray
						&& postalAddresses != null) {
					// Produces one row per array element. A non-object element throws, which ends
					// the loop; rows already added for earlier elements stay in the list.
					for (int iPostal = 0; iPostal < postalAddresses.length(); iPostal++) {
						ContentValues row = new ContentValues();
						JSONObject postalAddress = postalAddresses
								.getJSONObject(iPostal);
						Integer postalType = getPostalType(safeGetString(
								postalAddress, "type"));
						String street = safeGetString(postalAddress, "street");
						String city = safeGetString(postalAddress, "city");
						String pobox = safeGetString(postalAddress, "pobox");
						String region = safeGetString(postalAddress, "region");
						String postcode = safeGetString(postalAddress,
								"postcode");
						String country = safeGetString(postalAddress, "country");
						String neighborhood = safeGetString(postalAddress,
								"neighborhood");

						// The formatted address joins the parts in this order, skipping blanks.
						// For example, street "1 Main St", city "Springfield" and postcode "12345"
						// give "1 Main St Springfield 12345".
						String address = joinNonBlankStringArray(new String[] {
								street, pobox, neighborhood, city, region,
								postcode, country }, " ");

						row.put(
								ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE,
								ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
						row.put(
								ContactsContract.CommonDataKinds.StructuredPostal.STREET,
								street);
						row.put(
								ContactsContract.CommonDataKinds.StructuredPostal.CITY,
								city);
						row.put(
								ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
								pobox);
						row.put(
								ContactsContract.CommonDataKinds.StructuredPostal.REGION,
								region);
						row.put(
								ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
								postcode);
						row.put(
								ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
								country);
						row.put(
								ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
								neighborhood);
						row.put(
								ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
								address);
						row.put(
								ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
								postalType);

						// Any type other than home, work or other also stores the caller's
						// original word as the label.
						if (postalType == StructuredPostal.TYPE_CUSTOM) {
							row.put(
									ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
									safeGetString(postalAddress, "type"));
						}

						data.add(row);
					}
				}
			}
		} catch (JSONException e) {
		}
	}

	private void mapWebsites(ArrayList<ContentValues> data, JSONObject contact)
			throws JSONException {
		try {
			if (contact.has("websites")) {
				// Each element's "value" becomes the URL and its "type" goes through
				// getWebsiteType.
				JSONArray websites = contact.getJSONArray("websites");
				if (websites instanceof JSONArray && websites != null) {
					for (int iWebsite = 0; iWebsite < websites.length(); iWebsite++) {
						ContentValues row = new ContentValues();
						JSONObject website = websites.getJSONObject(iWebsite);
						Integer websiteType = getWebsiteType(safeGetString(
								website, "type"));

						row.put(
								ContactsContract.CommonDataKinds.Website.MIMETYPE,
								ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
						row.put(
								ContactsContract.CommonDataKinds.Website.TYPE,
								websiteType);
						row.put(
								ContactsContract.CommonDataKinds.Website.URL,
								safeGetString(website, "value"));

						if (websiteType == Website.TYPE_CUSTOM) {
							row.put(
									ContactsContract.CommonDataKinds.Website.LABEL,
									safeGetString(website, "type"));
						}

						data.add(row);
					}
				}
			}
		} catch (JSONException e) {
		}

	}

	private void mapEmails(ArrayList<ContentValues> data, JSONObject contact)
			throws JSONException {
		try {
			if (contact.has("emails")) {
				// Each element's "value" becomes the address. An element with no "type" gets
				// TYPE_CUSTOM with an empty label.
				JSONArray emails = contact.getJSONArray("emails");
				if (emails instanceof JSONArray && emails != null) {
					for (int iEmail = 0; iEmail < emails.length(); iEmail++) {
						ContentValues row = new ContentValues();
						JSONObject email = emails.getJSONObject(iEmail);
						Integer emailType = getEmailType(safeGetString(email,
								"type"));

						row.put(
								ContactsContract.CommonDataKinds.Email.MIMETYPE,
								ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);

						row.put(
								ContactsContract.CommonDataKinds.Email.TYPE,
								emailType);
						row.put(
								ContactsContract.CommonDataKinds.Email.ADDRESS,
								safeGetString(email, "value"));

						if (emailType == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
							row.put(
									ContactsContract.CommonDataKinds.Email.LABEL,
									safeGetString(email, "type"));
						}

						data.add(row);
					}
				}
			}
		} catch (JSONException e) {
		}
	}

	private Integer getNicknameType(String type) {
		Integer value;
		// Matching is case-insensitive. The input is never null here because callers pass the
		// result of safeGetString.
		switch (type.toLowerCase()) {
		case "default":
			value = ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT;
			break;
		case "othername":
			value = ContactsContract.CommonDataKinds.Nickname.TYPE_OTHER_NAME;
			break;
		case "maidenname":
			// The constant's spelling is the platform's own field name and must be kept as is.
			value = ContactsContract.CommonDataKinds.Nickname.TYPE_MAINDEN_NAME;
			break;
		case "shortname":
			value = ContactsContract.CommonDataKinds.Nickname.TYPE_SHORT_NAME;
			break;
		case "initials":
			value = ContactsContract.CommonDataKinds.Nickname.TYPE_INITIALS;
			break;
		default:
			value = ContactsContract.CommonDataKinds.Nickname.TYPE_CUSTOM;
			break;
		}
		return value;
	}

	private void mapPhones(ArrayList<ContentValues> data, JSONObject contact)
			throws JSONException {
		try {
			if (contact.has("phones")) {
				// Phones are mapped first, so their rows come first in the list given to the
				// editor.
				JSONArray phones = contact.getJSONArray("phones");
				if (phones instanceof JSONArray && phones != null) {
					for (int iPhone = 0; iPhone < phones.length(); iPhone++) {
						ContentValues row = new ContentValues();
						JSONObject phone = phones.getJSONObject(iPhone);
						// For example, "Cell" maps to TYPE_MOBILE, while "mobile" or "fax" fall to
						// TYPE_CUSTOM and are stored as the label.
						Integer phoneType = getPhoneType(safeGetString(phone,
								"type"));

						row.put(
								ContactsContract.CommonDataKinds.Phone.MIMETYPE,
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

						row.put(
								ContactsContract.CommonDataKinds.Phone.TYPE,
								phoneType);
						row.put(
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								safeGetString(phone, "value"));

						if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
							row.put(
									ContactsContract.CommonDataKinds.Phone.LABEL,
									safeGetString(phone, "type"));
						}

						data.add(row);
					}
				}
			}
		} catch (JSONException e) {
		}
	}

	private Integer getPhoneType(String type) {
		Integer value;
		// Only three words are recognised; everything else, including "", becomes TYPE_CUSTOM.
		switch (type.toLowerCase()) {
		case "home":
			value = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
			break;
		case "cell":
			value = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
			break;
		case "work":
			value = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
			break;
		default:
			value = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
			break;
		}
		return value;
	}

	private Integer getEmailType(String type) {
		Integer value;
		// Like phones, "cell" maps to the mobile type. The email lookup also accepts "other".
		switch (type.toLowerCase()) {
		case "home":
			value = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
			break;
		case "cell":
			value = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
			break;
		case "work":
			value = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
			break;
		case "other":
			value = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
			break;
		default:
			value = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
			break;
		}
		return value;
	}

	private Integer getOrganizationType(String type) {
		Integer value;
		switch (type.toLowerCase()) {
		case "work":
			value = ContactsContract.CommonDataKinds.Organization.TYPE_WORK;
			break;
		case "other":
			value = ContactsContract.CommonDataKinds.Organization.TYPE_OTHER;
			break;
		default:
			value = ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM;
			break;
		}
		return value;
	}

	private Integer getPostalType(String type) {
		Integer value;
		// Recognises home, work and other. Any other word, such as "billing", becomes TYPE_CUSTOM,
		// and mapPostalAddresses keeps that word as the label.
		switch (type.toLowerCase()) {
		case "home":
			value = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
			break;
		case "work":
			value = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
			break;
		case "other":
			value = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
			break;
		default:
			value = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
			break;
		}
		return value;
	}

	private Integer getWebsiteType(String type) {
		Integer value;
		// Seven words are recognised. "homepage" and "home" are distinct and map to different
		// constants.
		switch (type.toLowerCase()) {
		case "homepage":
			value = ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE;
			break;
		case "blog":
			value = ContactsContract.CommonDataKinds.Website.TYPE_BLOG;
			break;
		case "profile":
			value = ContactsContract.CommonDataKinds.Website.TYPE_PROFILE;
			break;
		case "home":
			value = ContactsContract.CommonDataKinds.Website.TYPE_HOME;
			break;
		case "work":
			value = ContactsContract.CommonDataKinds.Website.TYPE_WORK;
			break;
		case "ftp":
			value = ContactsContract.CommonDataKinds.Website.TYPE_FTP;
			break;
		case "other":
			value = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
			break;
		default:
			value = ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM;
			break;
		}
		return value;
	}

	// Joins the non-blank entries and drops the trailing one-character separator
	public String joinNonBlankStringArray(String[] parts, String separator) {
		// Parts that are null or only whitespace are skipped, but kept parts are appended
		// untrimmed, so " Ana" keeps its leading space.
		StringBuilder sb = new StringBuilder();
		if (parts != null && parts.length > 0) {
			for (String part : parts) {
				if (part != null && !part.trim().isEmpty()) {
					sb.append(part);
					sb.append(separator);
				}
			}
		}
		// If nothing was appended the result is "", which also avoids substring(0, -1) on an empty
		// builder. For example, parts {"Dr", "", "Ana"} with " " build "Dr Ana ", and cutting the
		// last character gives "Dr Ana".
		return (sb.toString().trim().isEmpty()) ? "" : sb.substring(0,
				sb.length() - 1);
	}
}
