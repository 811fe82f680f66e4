/*
 * Shows the about screen. Its scroll view is visible only between the end of the enter animation
 * and the start of the exit animation, and optional credit rows whose name text is empty are
 * hidden.
 */
package valrarix.canabalt;

import android.os.Bundle;
import android.view.View;

import valrarix.canabalt.ui.AnimationGroup;
import valrarix.canabalt.ui.TextView;

public class MenuAboutActivity extends BaseOptionsActivity
{
	@Override
	protected int getLayoutId()
	{
		return R.layout.menu_about;
	}

	@Override
	protected void onEnterFinished(Class previous)
	{
		findViewById(R.id.menu_about_scroll).setVisibility(View.VISIBLE);
		super.onEnterFinished(previous);
	}
	
	@Override
	protected void animateOut(Class next, AnimationGroup parent)
	{
		findViewById(R.id.menu_about_scroll).setVisibility(View.INVISIBLE);
		super.animateOut(next, parent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Each thanks row is hidden together with its reasons row when the people text is empty,
		// so no reason line is left on its own.
		TextView thanks = (TextView)findViewById(R.id.about_thanks_people_07);
		if(thanks.getText().equals(""))
		{
			thanks.setVisibility(View.GONE);			
			((TextView)findViewById(R.id.about_thanks_reasons_07)).setVisibility(View.GONE);
		}
		
		thanks = (TextView)findViewById(R.id.about_thanks_people_08);
		if(thanks.getText().equals(""))
		{
			thanks.setVisibility(View.GONE);
			((TextView)findViewById(R.id.about_thanks_reasons_08)).setVisibility(View.GONE);
		}
	}
}
