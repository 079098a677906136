package com.belrorix.voxox.ui.preferences.other;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.digi.omni.R;
import com.belrorix.voxox.internal.datatypes.OpenSourceLibraryAbout;
import com.belrorix.voxox.internal.datatypes.OpenSourceLibraryAbout.OpenSourceLibraryAboutBuilder;
import com.belrorix.voxox.ui.BaseActivity;
import com.belrorix.voxox.ui.adapters.OpenSourceLibraryAdapter;

import app.api.response.JsonHelper;
import app.util2.AppLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity displays the list of libraries included in the app for which this app gives credit,
 * read from the asset file named open_source_libraries_about_info.json.
 */
public class OpenSourceLibrariesAboutActivity extends BaseActivity {
	private List<OpenSourceLibraryAbout> libraries = new ArrayList<>();
	private ListView licenseList;
	private OpenSourceLibraryAdapter licenseAdapter;
	
	/**
	 * Constructs a {@link OpenSourceLibraryAbout} from the given values.
	 * 
	 * @param name      - the library name
	 * @param url       - the library url
	 * @param copyright - the library copyright
	 * @param licenseInfo - the library licenseInfo
	 * @return the built item, or null if the builder rejects the parameters
	 */
	private OpenSourceLibraryAbout buildLibraryItem(String name, String url, String copyright, String licenseInfo) {
		// Stays null when the builder throws ExceptionInInitializerError; no other error is caught
		// here.
		OpenSourceLibraryAbout libraryItem = null;

		try {
			OpenSourceLibraryAboutBuilder builder = new OpenSourceLibraryAboutBuilder();
			builder.setName(name);
			builder.setUrl(url);
			builder.setCopyright(copyright);
			builder.setLicenseInfo(licenseInfo);
			libraryItem = builder.build(); 
		} catch (ExceptionInInitializerError e) {
			AppLog.debug("OpenSourceLibrariesAboutActivity", "buildItem() : OpenSourceLibraryAbout parameters not valid");
		}
		
		return libraryItem;
	}

	//load open source libraries from assets
	private void loadLibrariesFromAssets() {
		AssetManager manager = getAssets();

		try {
			InputStream inputStream = manager.open("open_source_libraries_about_info.json");
			int size = inputStream.available();
			byte[] buffer = new byte[size];

			//read into buffer
			if (inputStream.read(buffer, 0, size) != -1) {
				// Decodes with the platform default charset.
				String jsonInString = new String(buffer);

				//parse content
				JSONObject jsonObject = new JSONObject(jsonInString);
				// A null array leaves the list empty.
				JSONArray componentsArr = JsonHelper.getJsonArray("components", jsonObject);

				if (componentsArr != null) {
					for (int i = 0, LEN = componentsArr.length(); i < LEN; ++i) {
						JSONObject component = JsonHelper.getJsonObjectAt(i, componentsArr);

						// Keys are case-sensitive; the link is read from "URL" while the other
						// fields use lower-case keys.
						OpenSourceLibraryAbout libraryItem = buildLibraryItem(
								JsonHelper.getString("name", component),
								JsonHelper.getString("URL", component),
								JsonHelper.getString("copyright", component),
								JsonHelper.getString("licenseInfo", component)
						);

						libraries.add(libraryItem);
					}
				}


			}
		} catch (Exception e) {
			AppLog.errorWithException("OpenSourceLibrariesAboutActivity", "Error handling open_source_libraries_about_info.json file - ", e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fills the list on the main thread before the adapter is created; the adapter gets the
		// same list object.
		loadLibrariesFromAssets();
		setContentView(R.layout.activity_open_source_library_about_list);
		
		// setup action bar items
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.pref_open_source_libraries));
		}
		
		licenseAdapter = new OpenSourceLibraryAdapter(this, R.layout.open_source_library_about_item, libraries);
		licenseList = (ListView) findViewById(R.id.OpenSourceLibrariesAboutActivity_list);
		licenseList.setAdapter(licenseAdapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == android.R.id.home) {
			// Up goes through onBackPressed, so it acts the same as the back key.
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

}
