/*
 * Checks the default screen-size preference: it is 100 with nothing stored and drops to 95 once
 * the "overscan" flag is stored as true.
 */
package valrarix.canabalt;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionDefinitionTest {
	@Test
	public void screenSizeDefaultFollowsTheOverscanFlag() {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = context.getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals(100, VersionDefinition.getPrefScreenSizeDefault(prefs));
		// commit writes at once, so the read on the next line already sees the flag.
		prefs.edit().putBoolean("overscan", true).commit();
		assertEquals(95, VersionDefinition.getPrefScreenSizeDefault(prefs));
	}
}
