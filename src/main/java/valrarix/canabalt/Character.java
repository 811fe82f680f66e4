/*
 * Sprite with keyframe animation: each instance keeps a table of animations by ID and one player
 * that advances frames with elapsed time. Each update steps the base sprite first, then the
 * player, and copies the player's previous frame into tileVariant for drawing. In HD, drawing also
 * passes the next frame's mesh and the fraction of the way to it, so the model can blend the two
 * poses. Subclasses must register animations with addAnimation before setAnimation, since the
 * table starts empty.
 */
package valrarix.canabalt;

import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.RendererDrawable;
import valrarix.canabalt.engine.RendererQueue;
import valrarix.canabalt.engine.Sprite;

public class Character extends Sprite
{
	private static class AnimationPlayer
	{
		public static class Animation
		{
			public Animation(int frame_start, int frame_end, float frame_rate, boolean loop)
			{
				this.frameStart = frame_start;
				this.frameEnd = frame_end;
				this.frameInterval = 1.0f / frame_rate;
				this.loop = loop;
			}

			/**
			 * Looping animations shift the frame by whole cycles into range, e.g. start 0 and end
			 * 2 turn 3 into 0 and -1 into 2; non-looping ones clamp to the ends.
			 */
			public int wrap(int frame)
			{
				if (loop)
				{
					while (frame < frameStart)
					{
						frame += getFramesCount();
					}
					while (frame > frameEnd)
					{
						frame -= getFramesCount();
					}
				}
				else
				{
					if (frame < frameStart)
					{
						frame = frameStart;
					}
					if (frame > frameEnd)
					{
						frame = frameEnd;
					}
				}
				return frame;
			}

			public int getFramesCount()
			{
				return frameEnd - frameStart + 1;
			}

			public final int frameStart, frameEnd;
			public final float frameInterval;
			public final boolean loop;
		}


		private Animation animation = null;
		private int animationLoops = 0;
		private int framePrev = -1;
		private int frameNext = -1;
		private float frameBlendAmount = 0;
		private float timeS = 0;
		
		
		/**
		 * Consumes accumulated time in whole frame intervals, one frame per interval, so a large
		 * delta can step several frames in one call. A step back to an equal or lower frame counts
		 * as a loop, so a non-looping animation held at its last frame adds a loop every interval.
		 */
		public void update(float timeDeltaS)
		{
			if (null != animation)
			{
				timeS += timeDeltaS;
				while (timeS >= animation.frameInterval)
				{
					timeS -= animation.frameInterval;
					framePrev = frameNext;
					frameNext = animation.wrap(frameNext + 1);
					if (frameNext <= framePrev)
					{
						animationLoops++;
					}
				}
				// Leftover time as a fraction of one interval, e.g. at 15 fps the interval is
				// 0.0667 s, and 0.1 s of time leaves 0.0333 s, a blend of 0.5.
				frameBlendAmount = timeS / animation.frameInterval;
			}
		}

		/**
		 * The first animation sets both frames from the offset; later switches keep framePrev and
		 * retarget only frameNext, so the blend runs from the old pose into the new one. timeS is
		 * rebuilt from the current blend so the in-between position survives a change of frame
		 * rate.
		 */
		public void setAnimation(Animation anim, int frame_offset)
		{
			if (null == animation)
			{
				framePrev = anim.wrap(anim.frameStart + frame_offset);
				frameNext = anim.wrap(framePrev + 1);
			}
			else
			{
				frameNext = anim.wrap(anim.frameStart + frame_offset);
			}

			animation = anim;
			timeS = frameBlendAmount * anim.frameInterval;
			animationLoops = 0;
		}

		public Animation getAnimation()
		{
			return animation;
		}

		public int getFramePrev()
		{
			return framePrev;
		}

		public int getFrameNext()
		{
			return frameNext;
		}

		public float getFrameBlendAmount()
		{
			return frameBlendAmount;
		}

		public boolean hasLooped()
		{
			return animationLoops > 0;
		}
	}

	public Character(int animsCount)
	{
		animations = new AnimationPlayer.Animation[animsCount];
	}

	@Override
	public void update(float timeDeltaS)
	{
		super.update(timeDeltaS);

		player.update(timeDeltaS);

		tileVariant = player.getFramePrev();
	}

	protected void setAnimation(int animID)
	{
		AnimationPlayer.Animation anim = animations[animID];

		// Reselecting the current animation is ignored, so it does not restart.
		if (player.getAnimation() != anim)
		{
			player.setAnimation(anim, 0);
		}
	}

	protected void addAnimation(int id, int frame_start, int frame_end, float frame_rate, boolean loop)
	{
		animations[id] = new AnimationPlayer.Animation(frame_start, frame_end, frame_rate, loop);
	}

	/**
	 * For a non-looping animation this turns true once it has reached and held its last frame.
	 */
	protected boolean isAnimFinished()
	{
		return player.hasLooped();
	}

	@Override
	protected RendererDrawable reserveDrawable(RendererQueue renderQueue)
	{
		RendererDrawable out = super.reserveDrawable(renderQueue);
		if (Global.isHD())
		{
			out.morphMesh = model.getMesh(true, player.getFrameNext());
			out.morphAmount = player.getFrameBlendAmount();
		}
		return out;
	}


	private final AnimationPlayer player = new AnimationPlayer();
	private final AnimationPlayer.Animation[] animations;
}
