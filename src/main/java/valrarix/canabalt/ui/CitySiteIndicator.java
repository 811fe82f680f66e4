/*
 * Image view that shows whether the active profile has reached the goal score, in one-player and
 * in two-player play, for the GameType in its XML attributes. The image is chosen only when
 * refresh is called. The one-argument constructor leaves the type null.
 */
package valrarix.canabalt.ui;

import android.content.Context;
import android.util.AttributeSet;

import valrarix.canabalt.GameType;
import valrarix.canabalt.ProfileManager;
import valrarix.canabalt.R;

public class CitySiteIndicator extends ImageView {
    private GameType type;
    
    public CitySiteIndicator(Context context) {
        super(context);
    }
    
    public CitySiteIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(context, attrs);
    }
    
    public CitySiteIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttributes(context, attrs);
    }

    public void refresh() {
        ProfileManager.Profile p = ProfileManager.getActiveProfile();
        // A score equal to the goal counts as reached; the scores for 1 and 2 players are checked
        // separately.
        boolean on1P = p.getScore(type, 1) >= type.goal;
        boolean on2P = p.getScore(type, 2) >= type.goal;
        
        // No Filter
        if(on1P && on2P) {
            // Each of the four combinations has its own image; for example, 1P at or above the
            // goal with 2P below it selects the on1p_off2p image.
            setImageResource(R.drawable.menu_city_site_indicator_on1p_on2p_unfiltered);
        } else if(on1P && !on2P) {
            setImageResource(R.drawable.menu_city_site_indicator_on1p_off2p_unfiltered);
        } else if(!on1P && on2P) {
            setImageResource(R.drawable.menu_city_site_indicator_off1p_on2p_unfiltered);
        } else  {
            setImageResource(R.drawable.menu_city_site_indicator_off1p_off2p_unfiltered);
        }
    }

    private void setAttributes(Context context, AttributeSet attrs) {
        type = GameType.fromXMLAttributes(context, attrs);
    }

}
