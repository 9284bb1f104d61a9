/*
 * Tests the pages reached from the main screen's menu and their own controls, reading the intents
 * Robolectric records instead of running each next page. startMain here builds the main screen
 * without starting BackendServer or waiting for a search, because these tests need only menu
 * routing. The filter test sends a FilterParams through extras. The page shows the given values in
 * its controls, and the confirm button returns the edited filter.
 */
package com.taobao.mobile.taoaddictive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taobao.mobile.taoaddictive.activity.AboutActivity;
import com.taobao.mobile.taoaddictive.activity.FeedbackActivity;
import com.taobao.mobile.taoaddictive.activity.FilterSetActivity;
import com.taobao.mobile.taoaddictive.activity.MainActivity;
import com.taobao.mobile.taoaddictive.activity.PreferenceConfigActivity;
import com.taobao.mobile.taoaddictive.activity.SwitchCityActivity;
import com.taobao.mobile.taoaddictive.activity.TextShowActivity;
import com.taobao.mobile.taoaddictive.db.DatabaseHelper;
import com.taobao.mobile.taoaddictive.entity.FilterParams;
import com.taobao.mobile.taoaddictive.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuPagesTest {

	static MainActivity startMain() {
		Location loc = new Location("test");
		// Same point as AppTestSupport.TEST_LOCATION, with a shorter address extra.
		loc.setLatitude(30.2791);
		loc.setLongitude(120.1231);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra(Constants.MAPPING_KEY_LOCATION, loc);
		intent.putExtra("GeoAddress", "杭州市");
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void eachMenuEntryOpensItsPage() {
		MainActivity main = startMain();
		int[] items = { R.id.menu_switch_city, R.id.menu_feedback, R.id.menu_settings, R.id.menu_about };
		Class<?>[] pages = { SwitchCityActivity.class, FeedbackActivity.class,
				PreferenceConfigActivity.class, AboutActivity.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(main).clickMenuItem(items[i]);
			// Each entry starts its page for a result, and reading the started intent consumes it,
			// so each pass of the loop sees its own page.
			Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
			assertEquals(pages[i].getName(), started.getComponent().getClassName());
		}
		// an item of no page, such as home, opens nothing
		shadowOf(main).clickMenuItem(android.R.id.home);
		// All earlier starts were consumed, so null means home started nothing.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void filterPageShowsTheGivenFilterAndReturnsTheNewOne() {
		FilterParams given = FilterParams.obtain();
		// sex 2 shows as the female radio button, and male comes back as 1 below.
		given.sex = 2;
		given.minAge = 20;
		given.maxAge = 30;
		// Sign 3 shows as grid position 2 in the check further down.
		given.toggleSign(3);
		Intent intent = new Intent().putExtras(given.toBundle());
		FilterSetActivity page = Robolectric.buildActivity(FilterSetActivity.class, intent).setup().get();

		RadioGroup gender = (RadioGroup) page.findViewById(R.id.filter_gender_radiogroup);
		assertEquals(R.id.radio_gender_female, gender.getCheckedRadioButtonId());
		// The age range is shown as min, a dash, max and the unit.
		assertEquals("20 - 30 岁", ((TextView) page.findViewById(R.id.age_range_value)).getText().toString());
		GridView signs = (GridView) page.findViewById(R.id.filter_sign_gridview);
		assertEquals(12, signs.getAdapter().getCount());
		assertTrue(signs.isItemChecked(2));

		gender.check(R.id.radio_gender_male);
		page.findViewById(R.id.confirm_button).performClick();
		assertTrue(page.isFinishing());
		// Result code 0 is the code the main screen test feeds back from this page.
		assertEquals(0, shadowOf(page).getResultCode());
		FilterParams back = FilterParams.obtain(shadowOf(page).getResultIntent().getExtras());
		assertEquals(1, back.sex);
		assertEquals(20, back.minAge);
		// Fields the user did not touch come back unchanged.
		assertTrue(back.signs.contains(3));
	}

	@Test
	public void feedbackPageRefusesEmptyText() {
		FeedbackActivity page = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		assertEquals(View.VISIBLE, page.findViewById(R.id.feedback_content).getVisibility());
		page.findViewById(R.id.confirm_button).performClick();
		assertEquals(page.getString(R.string.message_feedback_empty), ShadowToast.getTextOfLatestToast());
		// With empty content, confirm shows only the empty-text toast and the page stays open.
		assertTrue(!page.isFinishing());
	}

	@Test
	public void settingsPageShowsTheLimitDataSwitch() {
		PreferenceConfigActivity page = Robolectric.buildActivity(PreferenceConfigActivity.class).setup().get();
		// The switch is looked up by the key from the string resource.
		CheckBoxPreference pref = (CheckBoxPreference) page.findPreference(page.getString(R.string.config_key_limit_data));
		assertEquals(page.getString(R.string.config_title_limit_data), pref.getTitle().toString());
	}

	@Test
	public void aboutPageOpensTheTextOfEachButton() {
		AboutActivity page = Robolectric.buildActivity(AboutActivity.class).setup().get();
		page.findViewById(R.id.about_copyright_button).performClick();
		Intent started = shadowOf(page).getNextStartedActivity();
		assertEquals(TextShowActivity.class.getName(), started.getComponent().getClassName());
		// The clicked button's id travels as the extra, and TextShowActivity picks its title and
		// text by that id, as the next test shows.
		assertEquals(R.id.about_copyright_button, started.getIntExtra(Constants.MAPPING_KEY_SHOW_TEXT_ACTION, 0));
		page.findViewById(R.id.about_feedback).performClick();
		assertEquals(FeedbackActivity.class.getName(),
				shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void textPageShowsTheTextOfTheButton() {
		Intent intent = new Intent().putExtra(Constants.MAPPING_KEY_SHOW_TEXT_ACTION, R.id.about_tips_button);
		Activity page = Robolectric.buildActivity(TextShowActivity.class, intent).setup().get();
		assertEquals(page.getString(R.string.label_use_tips),
				((TextView) page.findViewById(R.id.title_textview_on_top)).getText().toString());
		assertEquals(page.getString(R.string.text_content_use_tips),
				((TextView) page.findViewById(R.id.text_content_textview)).getText().toString());
	}

	@Test
	public void switchCityPageListsHotCities() {
		// The city page reads the database, so DatabaseHelper must be given the application first.
		DatabaseHelper.init(RuntimeEnvironment.getApplication());
		Activity page = Robolectric.buildActivity(SwitchCityActivity.class).setup().get();
		ListView hot = (ListView) page.findViewById(R.id.hot_city_list);
		assertEquals(5, hot.getAdapter().getCount());
		assertEquals("北京", hot.getAdapter().getItem(0).toString());
	}
}
