/*
 * Checks the daily free credits: a fresh store gives five, and each use takes one. The restock
 * time stored in the credits preferences must be the next local midnight, and moving it back a day
 * makes the count restock to five.
 */
package valrarix.canabalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FreeCreditsTest {
	@Test
	public void eachPlayUsesACreditAndTheNextDayRestocksFive() {
		assertEquals(5, CanabaltGlobal.getFreeCredits());
		CanabaltGlobal.useFreeCredit();
		CanabaltGlobal.useFreeCredit();
		assertEquals(3, CanabaltGlobal.getFreeCredits());

		// The restock is due at the next local midnight.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("credits", Context.MODE_PRIVATE);
		long due = prefs.getLong("date", 0), now = System.currentTimeMillis();
		assertTrue(due > now && due <= now + TimeUnit.DAYS.toMillis(1));
		Calendar midnight = Calendar.getInstance();
		midnight.setTimeInMillis(due);
		// Hour, minute and second are each at least zero, so their sum is 0 only at exactly
		// midnight.
		assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY) + midnight.get(Calendar.MINUTE) + midnight.get(Calendar.SECOND));

		// A day passes: the clock cannot be moved, so the due time moves back a day instead.
		prefs.edit().putLong("date", due - TimeUnit.DAYS.toMillis(1)).commit();
		// Since due is at most now plus a day, due minus a day is at most now, so the restock is
		// already due.
		assertEquals(5, CanabaltGlobal.getFreeCredits());
		CanabaltGlobal.useFreeCredit();
		assertEquals(4, CanabaltGlobal.getFreeCredits());
	}
}
