/*
 * The About menu page. The scroll area is hidden before the transition out and shown once the
 * transition in completes, so the text is never visible during animations.
 */
package valrarix.canabalt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import valrarix.canabalt.ui.AnimationCue;
import valrarix.canabalt.ui.FragmentInflatorFactory;
import valrarix.canabalt.ui.TextView;

public class MenuAboutFragment extends MenuSubFragment
{
	@Override
	protected void onTransitionInComplete(Class<? extends Fragment> source)
	{
		getView().findViewById(R.id.menu_about_scroll).setVisibility(View.VISIBLE);
		
		super.onTransitionInComplete(source);
	}
	
	@Override
	protected void getTransitionOut(Class<? extends Fragment> dest, AnimationCue root)
	{
		getView().findViewById(R.id.menu_about_scroll).setVisibility(View.INVISIBLE);
		
		super.getTransitionOut(dest, root);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The view is inflated through FragmentInflatorFactory, so the custom TextView class is
		// used for the rows.
		final LayoutInflater inflaterWithFactory = FragmentInflatorFactory.inflatorFor(inflater, this);
		View view = inflaterWithFactory.inflate(R.layout.menu_about, container, false);
		
		TextView textView = (TextView)view.findViewById(R.id.about_thanks_people_07);
		// Thanks rows 07 and 08 are optional. When the people text of a row is empty, both its
		// people and reasons views are set to GONE, which also removes their space from the
		// layout.
		if (textView.getText().equals(""))
		{
			textView.setVisibility(View.GONE);
			textView = (TextView)view.findViewById(R.id.about_thanks_reasons_07);
			textView.setVisibility(View.GONE);
		}
		
		textView = (TextView)view.findViewById(R.id.about_thanks_people_08);
		if (textView.getText().equals(""))
		{
			textView.setVisibility(View.GONE);
			textView = (TextView)view.findViewById(R.id.about_thanks_reasons_08);
			textView.setVisibility(View.GONE);
		}
		
		return view;
	}
}
