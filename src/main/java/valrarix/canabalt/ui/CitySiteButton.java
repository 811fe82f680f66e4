/*
 * Radio button that carries a GameType read from its XML attributes, returned by getGameType. The
 * one-argument constructor reads no attributes, so the type stays null.
 */
package valrarix.canabalt.ui;

import android.content.Context;
import android.util.AttributeSet;

import valrarix.canabalt.GameType;

public class CitySiteButton extends RadioButton {
    private GameType type;
    
    public CitySiteButton(Context context) {
        super(context);
    }
    
    public CitySiteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(context, attrs);
    }
    
    public CitySiteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttributes(context, attrs);
    }
    
    public GameType getGameType() {
        return type;
    }
    
    private void setAttributes(Context context, AttributeSet attrs) {
        type = GameType.fromXMLAttributes(context, attrs);
    }
    
}
