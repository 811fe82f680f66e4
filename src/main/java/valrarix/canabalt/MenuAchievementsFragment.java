/*
 * The Achievements menu page. onCreateView sets the title by putting the active profile's
 * agentName into the achievement_title format. onActivityCreated attaches a sorted, non-clickable
 * list adapter and focuses the list. As on the other sub-pages, the list is hidden during the
 * transition out and shown when the transition in completes.
 */
package valrarix.canabalt;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import valrarix.canabalt.engine.Global;
import valrarix.canabalt.ui.AnimationCue;
import valrarix.canabalt.ui.FragmentInflatorFactory;
import valrarix.canabalt.ui.TextView;

import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;

public class MenuAchievementsFragment extends MenuSubFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final LayoutInflater inflaterWithFactory = FragmentInflatorFactory.inflatorFor(inflater, this);
		View view = inflaterWithFactory.inflate(R.layout.menu_achievements, container, false);
		
		String format = getResources().getString(R.string.achievement_title);
		String title = String.format(format, ProfileManager.getActiveProfile().agentName);
		TextView textView = (TextView)view.findViewById(R.id.menu_sub_title);
		textView.setText(title);
		
		return view;
	}
	
	@Override
	protected void getTransitionOut(Class<? extends Fragment> dest, AnimationCue root)
	{
		getView().findViewById(R.id.menu_achievements_list).setVisibility(View.INVISIBLE);
		
		super.getTransitionOut(dest, root);
	}
	
	@Override
	protected void onTransitionInComplete(Class<? extends Fragment> source)
	{
		getView().findViewById(R.id.menu_achievements_list).setVisibility(View.VISIBLE);
		
		super.onTransitionInComplete(source);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		AchievementsAdapter adapter = new AchievementsAdapter(getActivity());
		
		View view = getView();
		ListView achievementsList = (ListView)view.findViewById(R.id.menu_achievements_list);
		achievementsList.setAdapter(adapter);
		achievementsList.requestFocus();
	}
	
	private static class AchievementsAdapter extends ArrayAdapter<Achievements>
	{
		public AchievementsAdapter(Context context)
		{
			// The adapter sorts the array it is given, so it receives a clone.
			super(context, R.layout.menu_achievements_listitem, (Achievements[])Achievements.values().clone());
			
			Comparator<Achievements> comparator = new Comparator<Achievements>()
			{
				public int compare(Achievements lhs, Achievements rhs)
				{
					// Base order is order of definition - secrets after regulars.
					// Unlocked achievements come first, sorted by unlock date
					// descending.
					long scoreLHS = lhs.ordinal() - lhs.getTimestamp() + (lhs.secret ? 1000 : 0);
					long scoreRHS = rhs.ordinal() - rhs.getTimestamp() + (rhs.secret ? 1000 : 0);
					long result = scoreLHS - scoreRHS;
					
					// Timestamp differences can exceed the int range, so the long result is
					// clamped before the cast to keep its sign correct.
					return (int)Math.min(Integer.MAX_VALUE, Math.max(Integer.MIN_VALUE, result));
				}
			};
			sort(comparator);
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Every row returns false, so rows cannot be selected or clicked.
			return false;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			
			// Rows are recycled, so each branch below resets every color, the filter and the
			// texts; otherwise a reused row would keep the previous achievement's look.
			if (view == null)
			{
				LayoutInflater inflater = (LayoutInflater)Global.context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.menu_achievements_listitem, parent, false);
			}
			
			final Achievements achievement = getItem(position);
			
			TextView name = (TextView)view.findViewById(R.id.achievement_name);
			name.setText(achievement.nameResID);
			
			TextView desc = (TextView)view.findViewById(R.id.achievement_listitem_desc);
			desc.setText(achievement.descResID);
			
			TextView statusText = (TextView)view.findViewById(R.id.achievement_listitem_status_text);
			
			ImageView icon = (ImageView)view.findViewById(R.id.achievement_listitem_icon);
			
			if (achievement.isUnlocked())
			{
				// The unlock time is formatted with the default DateFormat and inserted into the
				// achievement_unlocked string.
				Date dateUnlocked = new Date(achievement.getTimestamp());
				String dateUnlockedString = DateFormat.getInstance().format(dateUnlocked);
				String format = Global.context.getResources().getString(R.string.achievement_unlocked);
				statusText.setText(String.format(format, dateUnlockedString));
				
				icon.clearColorFilter();
				name.setTextColor(Color.WHITE);
				desc.setTextColor(0xFFCCCCCC);
				statusText.setTextColor(Color.WHITE);
			}
			else
			{
				// A locked secret achievement replaces the name and description that were already
				// set with placeholder strings.
				if (achievement.secret)
				{
					name.setText(R.string.achievement_secret_name);
					desc.setText(R.string.achievement_secret_desc);
				}
				
				// Locked icons are dimmed by multiplying them with gray, and clearColorFilter
				// undoes this for unlocked rows.
				icon.setColorFilter(0xFF999999, PorterDuff.Mode.MULTIPLY);
				name.setTextColor(0xFF999999);
				desc.setTextColor(0xFF777777);
				statusText.setText(R.string.achievement_locked);
				statusText.setTextColor(0xFF999999);
			}
			
			return view;
		}
	}
}
