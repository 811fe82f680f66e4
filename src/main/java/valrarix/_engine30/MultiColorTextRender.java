/*
 * Renders text with per-character colors taken from a list, either cycling through the list in
 * order or using a random pick per character, and multiplies every color by a tint. When no list
 * is set, one base color times the tint is applied once per draw in renderAdditionsGeneral.
 * Otherwise renderAdditionsCharacter sets the color before each character. Every setter that may
 * change text or layout calls updateColorOrder, so that the random order is rebuilt to match
 * _textArray's length.
 */
package valrarix._engine30;

import android.content.Context;

public class MultiColorTextRender extends TextRender
{	
	protected Vector4[] _colorList = null;
	protected int[] _colorOrder = null;
	protected boolean _randomizeColors = false;
	/**
	 * Opaque white, so multiplying by it leaves colors unchanged until a tint is set.
	 */
	protected Vector4 _tintColor = new Vector4(1,1,1,1);

	
	public MultiColorTextRender(String text, String fontImageName, float fontWidth, float wrapingTextWidth, float wrappingTextHeight, Context ctx)
	{
		super(text, fontImageName, fontWidth, wrapingTextWidth, wrappingTextHeight, ctx);
	}

	
	public MultiColorTextRender(String text, String fontImageName, float fontWidth, Context ctx)
	{
		super(text, fontImageName, fontWidth, ctx);	
	}
	

	@Override
	public void setText(String text)
	{
		super.setText(text);
		updateColorOrder();
	}
	
	
	public void setColorList(Vector4[] colors, boolean randomizeColors)
	{
		_colorList = colors;
		_randomizeColors = randomizeColors;
		updateColorOrder();
	}
	
	
	public void setTintColor(Vector4 color)
	{
		_tintColor.set(color);
	}
	
	
	public void setTintColor(float r, float g, float b, float a)
	{
		_tintColor.set(r, g, b, a);
	}


	@Override
	public void setScale(float scaleX, float scaleY, float scaleZ)
	{
		super.setScale(scaleX, scaleY, scaleZ);
		updateColorOrder();
	}
	
	
	@Override
	public void setSpacing(float horizontalSpace, float verticalSpace)
	{	
		super.setSpacing(horizontalSpace, verticalSpace);
		updateColorOrder();
	}
	
	
	@Override
	public void setMaxTextWidth(float width)
	{
		super.setMaxTextWidth(width);
		updateColorOrder();
	}
	
	
	@Override
	public void setMaxTextHeight(float height)
	{
		super.setMaxTextHeight(height);
		updateColorOrder();
	}


	@Override
	protected void renderAdditionsGeneral(RenderManager rm, ShaderProgram sp) 
	{
		// if text colors array exists, we're multi-color so colors are bound per character
		// if array doesnt exist, bind the single common color passed via setColor
		if (_colorList == null)
		{
			sp.setUniform(42, super.color.x * _tintColor.x, super.color.y * _tintColor.y, super.color.z * _tintColor.z, super.color.a * _tintColor.a);
		}
	}


	@Override
	protected void renderAdditionsCharacter(RenderManager rm, ShaderProgram sp, int character, int textArrayIndex)
	{
		if (_colorList != null)
		{
			Vector4 color;
			
			if (_randomizeColors)
			{
				// This relies on updateColorOrder having run since _textArray last changed, so
				// that the index fits _colorOrder.
				color = _colorList[ _colorOrder[textArrayIndex] ];
			}
			else
			{
				// Cycles through the list: with 3 colors, characters 0 to 4 get colors 0, 1, 2, 0,
				// 1.
				color = _colorList[ textArrayIndex % _colorList.length ];
			}
			// create a final color by multiplying the character color by the tint color
			sp.setUniform(42, color.x * _tintColor.x, color.y * _tintColor.y, color.z * _tintColor.z, color.a * _tintColor.a);
		}
	}
	
	
	protected void updateColorOrder()
	{
		// The order is cleared whenever it is not needed, because renderAdditionsCharacter reads
		// it only when randomizing.
		if (_randomizeColors == false || _colorList == null || _textArray == null)
		{
			_colorOrder = null;
		}
		else
		{
			int length = _textArray.length;
			int colorCount = _colorList.length;
			
			_colorOrder = new int[length];
			
			for(int i = 0; i < length; i++)
			{
				// Each character gets its own independent pick, so neighbouring characters can
				// share a color.
				_colorOrder[i] = GlobalRand.intRange(0, colorCount);
			}
		}
	}

}
