package cordova.plugin.contact;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * Example host: does a Cordova app's part and no more. Robolectric stands in for the device;
 * Cordova's own PluginManager finds the plug-in through plugin.xml and calls it as the JavaScript
 * bridge does. Run it with
 * mvn -q test -Dtest=ExampleHost -Daction=updateContact -Dargs='[{"phones":[{"type":"cell","value":"555"}]}]'
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	/** What the web view was handed through sendPluginResult. */
	final List<PluginResult> results = new ArrayList<>();
	PluginManager pluginManager;

	void start() throws Exception {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
		ConfigXmlParser config = new ConfigXmlParser();
		try (Reader reader = new FileReader("plugin.xml")) {
			XmlPullParser xml = Xml.newPullParser();
			xml.setInput(reader);
			config.parse(xml);
		}
		CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(
				CordovaWebView.class.getClassLoader(), new Class<?>[] { CordovaWebView.class },
				(proxy, method, args) -> {
					if (method.getName().equals("sendPluginResult")) {
						results.add((PluginResult) args[0]);
					}
					return null;
				});
		pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity),
				config.getPluginEntries());
	}

	/** Calls the plug-in as cordova.exec does and returns the first result that came back. */
	PluginResult exec(String action, String rawArgs) {
		results.clear();
		pluginManager.exec("CordovaNativeContacts", action, "CordovaNativeContacts1", rawArgs);
		return results.get(0);
	}

	/** The screen that the plug-in started, or null. */
	Intent startedScreen() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void run() throws Exception {
		start();
		PluginResult result = exec(System.getProperty("action", "updateContact"),
				System.getProperty("args", "[{}]"));
		System.out.println("result: " + PluginResult.StatusMessages[result.getStatus()]
				+ " " + result.getMessage());
		Intent screen = startedScreen();
		if (screen == null) {
			System.out.println("no screen started");
			return;
		}
		System.out.println("screen: " + screen.getAction() + " type=" + screen.getType()
				+ " flags=0x" + Integer.toHexString(screen.getFlags()));
		System.out.println("name: " + screen.getStringExtra(ContactsContract.Intents.Insert.NAME));
		System.out.println("finishActivityOnSaveCompleted: "
				+ screen.getBooleanExtra("finishActivityOnSaveCompleted", false));
		ArrayList<ContentValues> rows =
				screen.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
		for (ContentValues row : rows) {
			StringBuilder line = new StringBuilder("row:");
			for (String key : new TreeSet<>(row.keySet())) {
				line.append(' ').append(key).append('=').append(row.get(key));
			}
			System.out.println(line);
		}
	}
}
