/*
 * Lists saved profiles and lets the player pick one, open the profile creator, or sign in to an
 * online service. onCreateView inflates the layout and decides which sign-in button shows.
 * onActivityCreated loads profiles through ProfileManager and binds them with ProfileArrayAdapter,
 * which gives each row a relative last-played label. Tapping a saved profile makes it active and
 * closes the fragment, while the entry with id -1 switches to ProfileCreator. A sign-in click
 * locks the controls until the service's callback, and if the fragment is not resumed then, the
 * exit waits for onResume via requestFinish.
 */
package valrarix.canabalt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class ProfilePicker extends ProfileFragment.Menu implements View.OnClickListener {
	private ListView profileListView;
	private Button scoreLoopButton;
	private Button googleGamesSignInButton;
	
	/**
	 * True from a sign-in click until its completion callback. onBackPressed returns it, so back
	 * is consumed while a request is pending.
	 */
	private boolean processingSignInRequest=false;
	
	/**
	 * Set when a sign-in completes while the fragment is not resumed; onResume then performs the
	 * exit.
	 */
	private boolean requestFinish=false;
	
	private class ProfileArrayAdapter extends ArrayAdapter<ProfileManager.Profile> {
		/**
		 * This is the same list the adapter was built with, so positions here match the adapter's.
		 */
		private ArrayList<ProfileManager.Profile> profiles;
		
		public ProfileArrayAdapter(Context context, ArrayList<ProfileManager.Profile> profiles) {
			super(context, R.layout.profile_picker_listitem, profiles);
			this.profiles=profiles;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=convertView;
			ProfileManager.Profile profile=profiles.get(position);
			
			// A new row is inflated only when there is no recycled view. A recycled row keeps its
			// old text until the code below overwrites it.
			if (v == null) {
				LayoutInflater vi=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v=vi.inflate(R.layout.profile_picker_listitem, parent, false);
			}
			
			TextView profileNameTextView=(TextView)v.findViewById(R.id.profileitem_name);
			TextView profileLastPlayedTextView=(TextView)v.findViewById(R.id.profileitem_lastplayed);
			
			// A null entry or id -1 marks the create-profile row rather than a saved profile.
			if (profile != null && profile.id != -1L) {
				//profile exists, show it
				if (profileNameTextView != null) {
					profileNameTextView.setText(profile.agentName);
				}
				
				if (profileLastPlayedTextView != null) {
					// Position 0 shows a single space in place of a last-played label.
					if (position == 0) {
						profileLastPlayedTextView.setText(" ");
					} else {
						//how many days between now and this profile's last played time?
						Date now=new Date();
						// Counts whole days since last play, rounded down. For example, 36 hours
						// gives floor(1.5)=1, which reads as yesterday. A last-played time in the
						// future gives a negative count, which the first branch treats as today.
						int daysBetween=(int)Math.floor((now.getTime() - profile.lastPlayed.getTime()) / (double)(1000*60*60*24));
						String lastPlayed="";
						
						// The counted labels use integer division. For example, 20 days gives
						// 20/7=2 weeks, 200 days gives 200/30=6 months, and 800 days gives
						// 800/365=2 years. Anything from 360 to 729 days gets the single-year
						// label.
						if (daysBetween <= 0) {
							//today
							lastPlayed=getString(R.string.profiles_lastplayed_today);
						} else if (daysBetween == 1) {
							//yesterday
							lastPlayed=getString(R.string.profiles_lastplayed_yesterday);
						} else if (daysBetween < 7) {
							//sometime this week, show number of days ago (e.g., 3 days ago)
							lastPlayed=String.format(getString(R.string.profiles_lastplayed_days), daysBetween);
						} else if (daysBetween < 14) {
							//last week
							lastPlayed=getString(R.string.profiles_lastplayed_week);
						} else if (daysBetween < 30) {
							//within the last several weeks. Show number of weeks ago (e.g., 3 weeks ago)
							lastPlayed=String.format(
								getString(R.string.profiles_lastplayed_weeks), (daysBetween / 7)
							);
						} else if (daysBetween < 60) {
							//last month
							lastPlayed=getString(R.string.profiles_lastplayed_month);
						} else if (daysBetween < 360) {
							//last several months
							lastPlayed=String.format(
								getString(R.string.profiles_lastplayed_months), (daysBetween / 30)
							);
						} else if (daysBetween < 730) {
							//last year
							lastPlayed=getString(R.string.profiles_lastplayed_year);
						} else {
							//more than a year ago
							lastPlayed=String.format(
								getString(R.string.profiles_lastplayed_years), (daysBetween / 365)
							);
						}
						
						profileLastPlayedTextView.setText(lastPlayed);
					}
				}
			} else {
				//this profile does not exist! it's a button that lets the user create a new profile
				profileNameTextView.setText(R.string.profiles_create);
				profileLastPlayedTextView.setText(R.string.profiles_create_desc);
			}
			
			return v;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Profiles must be loaded before the adapter is built, since it wraps the list from
		// getProfileList. Focus goes to the list so key navigation starts there.
		ProfileManager.loadProfiles(getActivity());
		profileListView.setAdapter(new ProfileArrayAdapter(getActivity(), ProfileManager.getProfileList()));
		profileListView.setFocusable(true);
		profileListView.requestFocus();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view=inflater.inflate(R.layout.profile_picker, container, false);
		
		profileListView=(ListView)view.findViewById(R.id.profilepicker_accountlist);
		// A sign-in click later removes this listener, which blocks profile picks while the
		// request runs.
		profileListView.setOnItemClickListener(new ProfileOnClickListener());
		
		scoreLoopButton=(Button)view.findViewById(R.id.profilepicker_scorelooptos);
		googleGamesSignInButton=(Button)view.findViewById(R.id.profilepicker_googlegamessignin);
		
		// On the Blackberry build, only the ScoreLoop terms button can show, and only while its
		// terms are not accepted. Elsewhere, only the Google Play Games button can show, and only
		// when that service is enabled and not signed in. A button gets this class as its click
		// listener only when it is made visible.
		if (CanabaltGlobal.isBlackberryVersion) {
			googleGamesSignInButton.setVisibility(View.GONE);
			
			if (!ScoreLoopManager.getTOSAccepted()) {
				//TOS not already accepted
				scoreLoopButton.setVisibility(View.VISIBLE);
				scoreLoopButton.setOnClickListener(this);
			} else {
				scoreLoopButton.setVisibility(View.GONE);
			}
		} else {
			scoreLoopButton.setVisibility(View.GONE);
			
			if (!GooglePlayGamesManager.getGooglePlayGamesEnabled() || GooglePlayGamesManager.isSignedIn()) {
				googleGamesSignInButton.setVisibility(View.GONE);
			} else {
				googleGamesSignInButton.setVisibility(View.VISIBLE);
				googleGamesSignInButton.setOnClickListener(this);
			}
		}
		
		// The divider is hidden whenever GooglePlayGamesManager reports the service disabled, on
		// either build.
		if (!GooglePlayGamesManager.getGooglePlayGamesEnabled()) {
			View divider=(View)view.findViewById(R.id.profilepicker_service_divider);
			divider.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs an exit deferred from a sign-in that finished while not resumed. The flag is
		// cleared first so the exit fires once.
		if (requestFinish) {
			requestFinish=false;
			requestFragmentExit();
		}
	}
	
	@Override
	public boolean onBackPressed() {
		//don't exit menu if a signin request is pending
		return processingSignInRequest;
	}
	
	@Override
	public void onClick(View v) {
		// Both branches lock the pressed button and the list, then start the request. The callback
		// clears processingSignInRequest and either exits now or, if not resumed, sets
		// requestFinish for onResume. Every completion path leaves the fragment, so nothing here
		// re-enables the controls.
		if (v == scoreLoopButton) {
			processingSignInRequest=true;
			scoreLoopButton.setClickable(false);
			scoreLoopButton.setEnabled(false);
			profileListView.setClickable(false);
			profileListView.setEnabled(false);
			profileListView.setOnItemClickListener(null);
			
			ScoreLoopManager.queryTermsOfService(
				getActivity(),
				new ScoreLoopManager.OnTermsOfServiceQueryCompleteListener() {
					@Override public void onTermsOfServiceQueryComplete() {
						processingSignInRequest=false;
						
						if (isResumed()) {
							requestFragmentExit();
						} else {
							requestFinish=true;
						}
					}
				}
			);
		} else if (v == googleGamesSignInButton) {
			processingSignInRequest=true;
			googleGamesSignInButton.setClickable(false);
			googleGamesSignInButton.setEnabled(false);
			profileListView.setClickable(false);
			profileListView.setEnabled(false);
			profileListView.setOnItemClickListener(null);
			
			GooglePlayGamesManager.doSignIn(
				getActivity(),
				new GooglePlayGamesManager.OnSignInCompleteListener() {
					@Override public void onSignInComplete() {
						processingSignInRequest=false;
						
						if (isResumed()) {
							requestFragmentExit();
						} else {
							requestFinish=true;
						}
					}
				}
			);
		}
	}
	
	@Override
	protected void onVisibilityChanged(boolean visible) {
		// Focus returns to the list whenever setVisible(true) shows this menu.
		if (visible) {
			profileListView.requestFocus();
		}
	}
	
	private class ProfileOnClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			//which profile is clicked?
			ProfileManager.Profile profile=ProfileManager.getProfile(position);
			
			if (profile != null) {
				if (profile.id == -1L) {
					//show profile creator
					setMenu(ProfileCreator.class);
				} else {
					//set active profile
					ProfileManager.setActiveProfile(position);
					//profile picking is done - close fragment
					requestFragmentExit();
				}
			}
		}
	}
}
