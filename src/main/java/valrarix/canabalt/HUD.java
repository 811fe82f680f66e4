package valrarix.canabalt;

import valrarix._engine30.Matrix4;
import valrarix._engine30.Utility;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Material;
import valrarix.canabalt.engine.Model;
import valrarix.canabalt.engine.RendererDrawable;
import valrarix.canabalt.engine.RendererQueue;

/**
 * Draws the distance scores and the pause button in a fixed 320-unit-high screen space, with the
 * width taken from Global.cameraExtentX.
 */
public class HUD
{
	// horizontal alignment of hud text
	private enum Alignment
	{
		LEFT,
		RIGHT
	}

	private int fps;
	private final Model digits[] = new Model[10];
	private final Matrix4 camera = new Matrix4();
	private final Model units;
	private final Model playerLabel;
	private final Model pause;

	private final Material material;

	public HUD()
	{
		for (int i = 0; i < 10; i++)
		{
			digits[i] = Global.modelManager.get("font_" + i);
		}

		units = Global.modelManager.get("font_m");
		playerLabel = Global.modelManager.get("font_p");
		pause = Global.modelManager.get("hud_pause");

		camera.matrixOrtho(0.0f, Global.cameraExtentX, 320.0f, 0.0f, -0.01f, 1.0f);

		// just grab a single material for all the render elements
		material = units.getMaterial(false);
	}

	public void update(float timeDeltaS)
	{
		// A zero time delta gives infinity, which the int cast turns into Integer.MAX_VALUE.
		fps = (int) (1.0f / timeDeltaS);
	}

	public void render(RendererQueue renderQueue)
	{
		// single player shows one score on the right, two players show one score on each side
		boolean isSinglePlayer = (1 == CanabaltGlobal.playersActive);
		if (isSinglePlayer)
		{
			renderScore(renderQueue, 0, Alignment.RIGHT);
		}
		else
		{
			renderScore(renderQueue, 0, Alignment.LEFT);
			renderScore(renderQueue, 1, Alignment.RIGHT);
		}

		// show the pause button if we are touchable
		if (Global.platform.isTouchable())
		{
			float buttonX;

			if (isSinglePlayer)
			{
				// top left
				buttonX = 8.0f;
			}
			else
			{
				// top middle
				buttonX = (Global.cameraExtentX - pause.width) / 2.0f;
			}

			renderModel(renderQueue, pause, buttonX, 6.0f);
		}
	}

	private void renderScore(RendererQueue queue, int playerIndex, Alignment alignment)
	{
		float startX;

		if (Alignment.LEFT == alignment)
		{
			startX = 5;
		}
		else
		{
			// The 5-unit margin mirrors the left side.
			startX = Global.cameraExtentX - 5;
		}

		// in multiplayer mode, show the player flag + distance
		if (CanabaltGlobal.playersActive > 1)
		{
			startX = renderPlayerLabel(queue, playerIndex + 1, startX, alignment);
		}

		// render score
		int distance;
		distance = CanabaltGlobal.players[playerIndex].getDistance();
		renderDistance(queue, distance, startX, alignment);
	}

	/**
	 * For right alignment dx is the right edge and moves left before drawing. For left alignment
	 * dx is the left edge and moves right after drawing.
	 */
	private float renderAligned(RendererQueue queue, Model digit, float dx, Alignment alignment)
	{
		// if we are right aligned, move past the character we're about to render first
		if (Alignment.RIGHT == alignment)
		{
			dx -= digit.width;
		}

		renderModel(queue, digit, dx, 5.0f);

		// this is the cursor update...if left, the next render destination will be one additional width
		if (Alignment.LEFT == alignment)
		{
			dx += digit.width;
		}

		return dx;
	}

	private float renderPlayerLabel(RendererQueue queue, int playerNumber, float startPosition, Alignment alignment)
	{
		float dx = startPosition;

		if (Alignment.LEFT == alignment)
		{
			// "p" followed by the player number, then a gap of one "p" width
			dx = renderAligned(queue, playerLabel, dx, alignment);
			// playerNumber indexes the digit models, so it must be 0 to 9.
			dx = renderAligned(queue, digits[playerNumber], dx, alignment);
			// Leaves a gap one "p" wide between the label and the distance.
			dx += playerLabel.width;
		}
		else if (Alignment.RIGHT == alignment)
		{
			dx = renderAligned(queue, digits[playerNumber], dx, alignment);
			dx = renderAligned(queue, playerLabel, dx, alignment);
			dx -= playerLabel.width;
		}

		return dx;
	}

	private float renderDistance(RendererQueue queue, int distance, float startPosition, Alignment alignment)
	{
		float dx = startPosition;

		// 50m

		if (Alignment.RIGHT == alignment)
		{
			// render the units letter
			dx = renderAligned(queue, units, dx, alignment);
		}

		dx = renderNumber(queue, distance, dx, alignment);

		if (Alignment.LEFT == alignment)
		{
			// render the units letter
			dx = renderAligned(queue, units, dx, alignment);
		}

		return dx;
	}

	/**
	 * Example, 120 left-aligned: the flip gives 21 with digitCount 3. The loop then emits 1, 2,
	 * and finally 0 (kept alive by digitCount), drawing "120". Right-aligned, 120 emits 0, 2, 1,
	 * each placed to the left of the previous digit.
	 */
	private float renderNumber(RendererQueue renderQueue, int number, float dx, Alignment alignment)
	{
		// we do understand left alignment because sometimes the score bar is on the left.

		// number of digits to render for left alignment, so that trailing zeros survive the flip
		int digitCount = (0 == number) ? 1 : 0;

		if (Alignment.LEFT == alignment)
		{
			int tempNumber = 0;

			// flip the number around!
			// assumes the score is positive or zero
			while (number > 0)
			{
				tempNumber *= 10;
				tempNumber += (number % 10);
				number /= 10;
				digitCount++;
			}

			number = tempNumber;
		}

		// digits are taken from the least significant end. for left alignment the number was flipped above, so they come out
		// in reading order; for right alignment they come out in reverse, and the position updates occur before the render.
		while (number > 0 || digitCount > 0)
		{
			int currentDigit = number % 10;
			number /= 10;
			digitCount--;

			Model digit = digits[currentDigit];
			dx = renderAligned(renderQueue, digit, dx, alignment);
		}

		return dx;
	}

	private float renderModel(RendererQueue renderQueue, Model model, float dx, float dy)
	{
		// create a simple model-view matrix
		RendererDrawable.transformScratch.setIdentity();
		RendererDrawable.transformScratch.translate(dx, dy, 0.0f);

		// multiply model-view with the camera to finish the model transform
		Matrix4.matrixMultiply(RendererDrawable.transformScratch, camera, RendererDrawable.transformScratch);

		RendererDrawable drawable = renderQueue.reserveDrawable();

		drawable.mesh = model.getMesh(false);

		// copy the transform into the drawable
		Utility.putArrayToBuffer(RendererDrawable.transformScratch._m, 0, drawable.transform, 16);

		// rewind the transform buffer
		drawable.transform.position(0);

		renderQueue.submit(drawable, material, 0.0f);

		return model.width;
	}


}
