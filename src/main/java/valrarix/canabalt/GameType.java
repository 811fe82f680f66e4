/*
 * Lists the selectable game modes, each with a fixed UUID, a goal distance and a string resource
 * id. A mode can be looked up by UUID or by an integer layout attribute used as an index.
 */
package valrarix.canabalt;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import valrarix.canabalt.engine.Global;

import java.util.Locale;
import java.util.UUID;

public enum GameType {
	ORIGIN("5138E320-805E-11E2-9E96-0800200C9A66",-1),
	WINDOWS("51390A30-805E-11E2-9E96-0800200C9A66",1000),
	BOMBS("51390A31-805E-11E2-9E96-0800200C9A66",2000),
	PURE("51390A32-805E-11E2-9E96-0800200C9A66",3000),
	LEGS("51390A33-805E-11E2-9E96-0800200C9A66",1000),
	COLLAPSE("51390A34-805E-11E2-9E96-0800200C9A66",2000),
	INVISIBLE("51390A35-805E-11E2-9E96-0800200C9A66",1000),
	FAST("51390A36-805E-11E2-9E96-0800200C9A66",2000),
	OBSTACLES("51390A37-805E-11E2-9E96-0800200C9A66",1000);

	public final UUID id;
	public final int name,goal;

	/**
	 * Reads attribute 0 of the CitySite styleable and uses it as an index into values(), so it
	 * must match declaration order; 2 gives BOMBS.
	 */
	public static GameType fromXMLAttributes(Context context,AttributeSet attrs) {
		int index;
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.CitySite);
		index = a.getInt(0,-1);
		a.recycle();
		final GameType[] gameTypes = values();
		return gameTypes[index];
	}

	/**
	 * Linear scan that returns null when no constant has the given UUID.
	 */
	public static GameType fromUUID(UUID inId) {
		for(GameType gt : values()) {
			if(gt.id.equals(inId)) {
				return gt;
			}
		}
		return null;
	}

	GameType(String inId,int inGoal) {
		id = UUID.fromString(inId);
		// The resource name comes from the constant's name, so WINDOWS looks up
		// "gametype_windows".
		name = Global.getResourceID("gametype_" + this.name().toLowerCase(Locale.US),"string");
		goal = inGoal;
	}
}
