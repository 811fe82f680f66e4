/*
 * Upsell menu screen that extends MenuActivity and holds a static table of review quotes, each
 * styled with colour spans. The parent's animateIn and animateOut hooks both go through
 * animateTransition, which fills the given AnimationGroup: the panels fade while the cancel and
 * purchase buttons slide from opposite sides. onCreate creates the Handler and posts the hide
 * runnable, and stopPendingCallbacks removes both runnables before deferring to the parent.
 * Purchases go through AppContext.store, which also gets first claim on activity results, while
 * back and cancel both lead to MenuTitleFreeActivity.
 */
package valrarix.canabalt;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import valrarix._engine20.Utility;
import valrarix.canabalt.app.AppContext;
import valrarix.canabalt.ui.AnimatedViewGroup;
import valrarix.canabalt.ui.AnimationGroup;
import valrarix.canabalt.ui.Animations;

public class MenuUpsellActivity extends MenuActivity {
	// Quote text (with its quotation marks) in white, the source in grey.
	private static SpannableString formatQuote(String quote, String source) {
		SpannableString quoteFormat = new SpannableString(String.format("\"%s\" %s", quote, source));
		// The quoted part spans the two added quotation marks plus the quote, and the source
		// starts after one space; for quote "Hi" and source "x" the text is "Hi" x, white covers
		// 0–4 and grey covers 5–6. Inner quotation marks, as in the Kotaku entry, are counted by
		// length() and do not shift the spans.
		int quoteEnd = quote.length() + 2;
		quoteFormat.setSpan(new ForegroundColorSpan(Color.WHITE), 0, quoteEnd, 0);
		quoteFormat.setSpan(new ForegroundColorSpan(Color.argb(255, 176, 176, 191)), quoteEnd + 1, quoteEnd + 1 + source.length(), 0);
		return quoteFormat;
	}
	
	static final SpannableString[] quotes = new SpannableString[] {
		formatQuote("Canabalt is pure genius.", "necessarygames.com"),
		
		formatQuote("It's going to be quite some time before you find something so simple so thrilling again.", "Offworld"),
		
		formatQuote("Canabalt is a fun diversion and sports slick, black and white pixel graphics.", "IGN"),
		
		formatQuote("This \"daring escape\" platformer is simply beautiful and beautifully simple.", "Kotaku"),
		
		formatQuote("Perhaps I long to luxuriate in the luscious pixel art. Perhaps I'm desperate to beat my own high scores. Perhaps I'm just in love with the game's pacing.", "Destructoid"),
		
		formatQuote("Canabalt is actually much more intense than you'd assume of a game which requires a single finger to play.", "GameSpy"),
		
		formatQuote("It's all very lovely and full of poignant subtext. And awesomeness. Canabalt is a prime example of a simple idea executed extremely well.", "JayIsGames"),
		
		formatQuote("I have never seen a concept so richly and successfully realized in such a simple yet stunningly complete form. Canabalt represents the power and potential of small independent games.", "gameinmind.com"),
		
		formatQuote("Music is another component that is just perfect - it enhances the strange and unsettling setting of the game and also gives a sense of speed with a hint of hope that quick feet might be the salvation to the horror.", "bartsnews.net"),
	};
	
	/**
	 * Static, so it is picked once when the class is initialized and shared by every instance of
	 * this screen.
	 */
	static int quoteIndex = Utility.randomInt(0, quotes.length);
	
	/**
	 * Created in onCreate, so stopPendingCallbacks relies on onCreate having run first.
	 */
	Handler handler;
	
	/**
	 * Kept as final fields so the same instances that are posted can later be matched by
	 * removeCallbacks, which compares by identity.
	 */
	final Runnable hideRunnable = new UpsellHideRunnable(this);
	
	final Runnable showRunnable = new UpsellShowRunnable(this);
	
	@Override
	protected int getLayoutId() {
		return R.layout.menu_upsell;
	}

	@Override
	protected void focusCancelButton(Class targetActivityClass) {
		// The target class is ignored; focus always goes to the cancel button.
		findViewById(R.id.menu_upsell_button_cancel).requestFocus();
	}

	@Override
	protected void animateOut(Class targetActivityClass, AnimationGroup animationGroup) {
		animateTransition(animationGroup, TransitionDirection.OUT);
	}

	@Override
	protected void stopPendingCallbacks(Class targetActivityClass) {
		// Both runnables are cleared before the parent's own cleanup, so neither fires after a
		// transition away has begun.
		handler.removeCallbacks(hideRunnable);
		handler.removeCallbacks(showRunnable);
		super.stopPendingCallbacks(targetActivityClass);
	}
	
	@Override
	protected void animateIn(Class targetActivityClass, AnimationGroup animationGroup) {
		animateTransition(animationGroup, TransitionDirection.IN);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The store gets first chance at the result, and the parent only sees results the store
		// reports as not handled.
		if (!AppContext.store.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		transitionTo(MenuTitleFreeActivity.class);
	}
	
	/**
	 * The View parameter matches the signature Android requires for handlers named in a layout's
	 * onClick attribute.
	 */
	public void onCancelClicked(View view) {
		transitionTo(MenuTitleFreeActivity.class);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    handler = new Handler();
	    handler.post(hideRunnable);
	}
	
	public void onPurchaseClicked(View view) {
		// The callback receives this activity so it can act on the screen once the purchase flow
		// reports back.
		AppContext.store.purchase(new UpsellPurchaseCallback(this));
	}
	
	private void animateTransition(final AnimationGroup animationGroup, final TransitionDirection direction) {
		boolean transitionIn = TransitionDirection.IN == direction;
		
		// Entering passes VISIBLE and leaving passes INVISIBLE to each AnimatedViewGroup built
		// below.
		int visibility = transitionIn ? View.VISIBLE : View.INVISIBLE;
		
		float startAlpha = transitionIn ? 0.0f : 1.0f;
		float endAlpha = transitionIn ? 1.0f : 0.0f;
		AlphaAnimation animation = new AlphaAnimation(startAlpha, endAlpha);
		// Fading in takes 1000 ms and fading out takes 500 ms, so the screen leaves faster than it
		// arrives.
		animation.setDuration(transitionIn ? 1000 : 500);
		AnimatedViewGroup animatedViewGroup = new AnimatedViewGroup(visibility, animation);
		animatedViewGroup.addView(findViewById(R.id.menu_upsell_features));
		animatedViewGroup.addView(findViewById(R.id.menu_upsell_praise_layout));
		animatedViewGroup.addView(findViewById(R.id.menu_upsell_bg));
		animationGroup.add(animatedViewGroup);
		
		View cancelButton = findViewById(R.id.menu_upsell_button_cancel);
		float endTransX = transitionIn ? 0.0f : -1.0f;
		// The cancel button moves from -1 to 0 when entering and from 0 to -1 when leaving, the
		// mirror of the purchase button's 1 and 0 below.
		Animation buttonAnimation = Animations.translate(cancelButton, transitionIn ? -1.0f : 0.0f, endTransX, 0.0f, 0.0f);
		buttonAnimation.setDuration(250);
		buttonAnimation.setInterpolator(new DecelerateInterpolator());
		animatedViewGroup = new AnimatedViewGroup(visibility, buttonAnimation);
		animatedViewGroup.addView(cancelButton);
		animationGroup.add(animatedViewGroup);
		
		View purchaseButton = findViewById(R.id.menu_upsell_button_purchase);
		float startTransX = transitionIn? 1.0f : 0.0f;
		// This reuses endTransX from the cancel button, so it must be set again here before the
		// purchase button's animation is built.
		endTransX = transitionIn ? 0.0f : 1.0f;
		buttonAnimation = Animations.translate(purchaseButton, startTransX, endTransX, 0.0f, 0.0f);
		buttonAnimation.setDuration(250);
		buttonAnimation.setInterpolator(new DecelerateInterpolator());
		animatedViewGroup = new AnimatedViewGroup(visibility, buttonAnimation);
		animatedViewGroup.addView(purchaseButton);
		animationGroup.add(animatedViewGroup);
	}
}
