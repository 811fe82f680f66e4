/*
 * Upsell screen offering purchase of the full game. Cancel and back both return to the free title
 * screen, and a purchase that reports success moves on to the full title screen. While the screen
 * is shown, a Handler cycles styled review quotes in the praise view: each fade-in shows the next
 * quote over 1000 ms and schedules a fade-out 10 s later, which in turn schedules the next fade-in
 * 1 s later. The loop starts in onActivityCreated, and its pending callbacks are removed when the
 * transition out completes. Both transition directions fade the features, praise and background
 * together and slide the cancel and purchase buttons from opposite sides.
 */
package valrarix.canabalt;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import valrarix._engine30.GlobalRand;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Platform;
import valrarix.canabalt.ui.AnimationCue;
import valrarix.canabalt.ui.AnimationCueView;
import valrarix.canabalt.ui.FragmentInflatorFactory;
import valrarix.canabalt.ui.TextView;
import valrarix.canabalt.ui.Utility;

public class MenuUpsellFragment extends MenuFragment
{
    public void onCancelClicked(View view) {
    	playTransitionOut(MenuTitleFreeFragment.class);
    }
    
    public void onPurchaseClicked(View view) {
    	// The anonymous callback reaches the fragment through MenuUpsellFragment.this, both to
    	// play the transition and to give the purchase flow its hosting activity.
    	Global.platform.purchase(new Platform.PlatformPurchaseCallback() {
			@Override
			public void onPurchaseComplete(boolean success) {
				// Only a successful purchase leaves the screen; on failure nothing changes, and
				// cancel and back still work.
				if (success) {
			    	playTransitionOut(MenuTitleFragment.class);
				}
			}

			@Override
			public Activity getPurchaseActivity() {
				return MenuUpsellFragment.this.getActivity();
			}
    	});
    }
    
	@Override
	public boolean onBackPressed() {
    	playTransitionOut(MenuTitleFreeFragment.class);
		return true;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The Handler is bound to the calling thread's Looper. The first fade-in is posted rather
		// than run directly, so it executes after this lifecycle callback returns.
		handler = new Handler();
		handler.post(praiseFadeIn);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = FragmentInflatorFactory.inflatorFor(inflater, this).inflate(R.layout.menu_upsell, container, false);
		
		return view;
	}
	
	@Override
	protected void getTransitionIn(Class<? extends Fragment> source, AnimationCue root)
	{
		getTransition(getView(), root, TransitionType.IN);
	}

	@Override
	protected void getTransitionOut(Class<? extends Fragment> dest, AnimationCue root)
	{
		getTransition(getView(), root, TransitionType.OUT);
	}

	@Override
	protected void onTransitionInComplete(Class<? extends Fragment> source) {
		View view = getView();
		view.findViewById(R.id.menu_upsell_button_cancel).requestFocus();
	}

	@Override
	protected void onTransitionOutComplete(Class<? extends Fragment> dest) {
		// Both runnables are removed because either one may be pending; otherwise the quote loop
		// could keep rescheduling itself while the view still exists.
		handler.removeCallbacks(praiseFadeIn);
		handler.removeCallbacks(praiseFadeOut);
		
		super.onTransitionOutComplete(dest);
	}

	private void getTransition(View rootView, AnimationCue root, TransitionType type)
	{
		boolean in = TransitionType.IN == type;
		int visibility = in ? View.VISIBLE : View.INVISIBLE;
		
		View view;
		AnimationCueView animationCue;
		Animation slideAnim;
		AlphaAnimation fadeAnim;
		
		fadeAnim = new AlphaAnimation(in ? 0.0f : 1.0f, in ? 1.0f : 0.0f);
		// Fade-in takes 1000 ms and fade-out 500 ms. The praise layout fades together with the
		// features and background, separately from the quote loop's own animations on the praise
		// view.
		fadeAnim.setDuration(in ? 1000 : 500);
		animationCue = new AnimationCueView(visibility, fadeAnim);
		animationCue.addView(rootView.findViewById(R.id.menu_upsell_features));
		animationCue.addView(rootView.findViewById(R.id.menu_upsell_praise_layout));
		animationCue.addView(rootView.findViewById(R.id.menu_upsell_bg));
		root.addCue(animationCue);

		view = rootView.findViewById(R.id.menu_upsell_button_cancel);
		// Cancel slides on the first offset pair from -1 and purchase from +1, so the two buttons
		// enter from opposite sides and leave the same way.
		slideAnim = Utility.newAnimTranslate(view, in ? -1.0f : 0.0f, in ? 0.0f : -1.0f, 0, 0);
		slideAnim.setDuration(250);
		slideAnim.setInterpolator(new DecelerateInterpolator());
		animationCue = new AnimationCueView(visibility, slideAnim);
		animationCue.addView(view);
		root.addCue(animationCue);
		
		view = rootView.findViewById(R.id.menu_upsell_button_purchase);
		slideAnim = Utility.newAnimTranslate(view, in ? 1.0f : 0.0f, in ? 0.0f : 1.0f, 0, 0);
		slideAnim.setDuration(250);
		slideAnim.setInterpolator(new DecelerateInterpolator());
		animationCue = new AnimationCueView(visibility, slideAnim);
		animationCue.addView(view);
		root.addCue(animationCue);
	}
	
	/**
	 * Built once when the class loads; formatPraise gives each entry its quote and source in
	 * separate colours.
	 */
	private final static SpannableString []praise = {
		formatPraise("Canabalt is pure genius.", "necessarygames.com"),
		formatPraise("It's going to be quite some time before you find something so simple so thrilling again.", "Offworld"),
		formatPraise("Canabalt is a fun diversion and sports slick, black and white pixel graphics.", "IGN"),
		formatPraise("This \"daring escape\" platformer is simply beautiful and beautifully simple.", "Kotaku"),
		formatPraise("Perhaps I long to luxuriate in the luscious pixel art. Perhaps I'm desperate to beat my own high scores. Perhaps I'm just in love with the game's pacing.", "Destructoid"),
		formatPraise("Canabalt is actually much more intense than you'd assume of a game which requires a single finger to play.", "GameSpy"),
		formatPraise("It's all very lovely and full of poignant subtext. And awesomeness. Canabalt is a prime example of a simple idea executed extremely well.", "JayIsGames"),
		formatPraise("I have never seen a concept so richly and successfully realized in such a simple yet stunningly complete form. Canabalt represents the power and potential of small independent games.", "gameinmind.com"),
		formatPraise("Music is another component that is just perfect - it enhances the strange and unsettling setting of the game and also gives a sense of speed with a hint of hope that quick feet might be the salvation to the horror.", "bartsnews.net"),
	};
	
	/**
	 * The array is declared above, so it is already initialised when this static initialiser reads
	 * its length. Being static, the position carries over between instances. It starts at a random
	 * index and is incremented before use, so the first quote shown is the one after the random
	 * pick.
	 */
	private static int praiseIndex = GlobalRand.intRange(0, praise.length);
	/**
	 * Created in onActivityCreated; both runnables and onTransitionOutComplete use it, so they
	 * depend on that call having happened first.
	 */
	private Handler handler;
	
	// quoted text in white, source name in grey
	private static SpannableString formatPraise(String quote, String source)
	{
		SpannableString ps = new SpannableString(String.format("\"%s\" %s", quote, source));
		int pos = 0;
		int len;
		
		// len covers the quote plus its two quote marks, and pos then skips the single space. For
		// example, quote Hi with source X gives "Hi" X: white covers 0 to 4 ("Hi") and grey covers
		// 5 to 6 (X), end-exclusive.
		len = quote.length() + 2;
		ps.setSpan(new ForegroundColorSpan(Color.WHITE), pos, pos + len, 0);
		pos += len + 1;
		len = source.length();
		ps.setSpan(new ForegroundColorSpan(Color.argb(255, 176, 176, 191)), pos, pos + len, 0);
		
		return ps;
	}
	
	private final Runnable praiseFadeIn = new Runnable() {
		public void run() {
			View rootView = getView();
			// getView() returns null once the view is gone; the runnable then stops without
			// rescheduling, which ends the loop.
			TextView praiseView = rootView == null ? null : (TextView)rootView.findViewById(R.id.menu_upsell_praise);
			if (praiseView != null) {
				// The index advances modulo the array size, wrapping from the last quote back to
				// 0.
				praiseIndex = (praiseIndex + 1) % praise.length;
				praiseView.setText(praise[praiseIndex]);
				
				AlphaAnimation fadeAnim = new AlphaAnimation(0.0f, 1.0f);
				fadeAnim.setDuration(1000);
				praiseView.startAnimation(fadeAnim);
				
				// Fade-out is posted 10000 ms after this fade starts, so the quote sits fully
				// shown for about 9 s after its 1000 ms fade-in.
				handler.postDelayed(praiseFadeOut, 10000);
			}
		}
	};
	
	private final Runnable praiseFadeOut = new Runnable() {
		public void run() {
			View rootView = getView();
			TextView praiseView = rootView == null ? null : (TextView)rootView.findViewById(R.id.menu_upsell_praise);
			if (praiseView != null) {
				AlphaAnimation fadeAnim = new AlphaAnimation(1.0f, 0.0f);
				fadeAnim.setDuration(1000);
				praiseView.startAnimation(fadeAnim);
				
				// The next fade-in is posted 1000 ms out, just as this fade ends, so one full
				// quote cycle lasts 11 s.
				handler.postDelayed(praiseFadeIn, 1000);
			}
		}
	};
}
