/*
 * A runner whose per-frame update ramps forward speed in bands, turns held input into a jump whose
 * length grows with speed, plays step and jump sounds, chooses run, jump, fall or stumble
 * animations and unlocks distance and building achievements. reset loads the shared sound ids once
 * and sets physics, model and materials, so it must run before update. setSequence is fed the
 * building segment under the runner. The engine's landing and wall callbacks handle fall stumbles
 * and wall stops. Falling below y 484 flags death, and a wall hit zeroes forward acceleration so
 * only base physics runs afterwards.
 */
package valrarix.canabalt;

import valrarix._engine30.GlobalRand;
import valrarix.canabalt.BuildingBase.Type;
import valrarix.canabalt.engine.Entity;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Material;

public class Player extends Character
{
	private static final int ANIMCOUNT = 10;
	private static final int ANIM_RUN1 = 0;
	private static final int ANIM_RUN2 = 1;
	private static final int ANIM_RUN3 = 2;
	private static final int ANIM_RUN4 = 3;
	private static final int ANIM_JUMP = 4;
	private static final int ANIM_FALL = 5;
	private static final int ANIM_STUMBLE1 = 6;
	private static final int ANIM_STUMBLE2 = 7;
	private static final int ANIM_STUMBLE3 = 8;
	private static final int ANIM_STUMBLE4 = 9;
	
	/**
	 * Entries of -1 mean not loaded. reset checks soundTumble alone as the flag for the whole
	 * group.
	 */
	private static final int soundsStep[] = { -1, -1, -1, -1 };
	private static final int soundsStepCrane[] = { -1, -1, -1, -1 };
	private static final int soundsJump[] = { -1, -1, -1 };
	private static int soundTumble = -1;
	private static int soundHitWall = -1;

	private Material materialSD; 
	private Material materialHD; 

	private boolean stumble = false;
	
	private int sequenceId = 0;
	private int sequenceIdLastTouched = 0;
	
	/**
	 * Footstep timing: ft is the step interval computed each grounded frame, and fc is the time
	 * since the last step sound.
	 */
	public float ft;
	public float fc;
	public boolean craneFeet;

	/**
	 * jump counts seconds of held input. 0 means ready, a positive value means rising, and -1
	 * means spent until a landing with input released.
	 */
	public float jump;
	public float jumpLimit;
	/**
	 * my is the time spent falling at the vertical speed cap. hitBottom uses it to decide on a
	 * landing stumble.
	 */
	public float my;
	
	public String epitaphString;
	public Type epitaphTypeCurrent;
	public Type epitaphTypePrev;
	
	/**
	 * Package-visible so PlayerProxy can read it.
	 */
	boolean dead;
	
	public Player()
	{
		super(ANIMCOUNT);

		offset.set(6, 11, 0);
		size.set(16, 18, 0);
		
		solid = true;
		dynamic = true;
		
		addAnimation(ANIM_RUN1, 0, 15, 15, true);
		addAnimation(ANIM_RUN2, 0, 15, 28, true);
		addAnimation(ANIM_RUN3, 0, 15, 40, true);
		addAnimation(ANIM_RUN4, 0, 15, 60, true);
		addAnimation(ANIM_JUMP, 16, 19, 12, false);
		addAnimation(ANIM_FALL, 20, 26, 14, true);
		addAnimation(ANIM_STUMBLE1, 27, 37, 14, true);
		addAnimation(ANIM_STUMBLE2, 27, 37, 21, true);
		addAnimation(ANIM_STUMBLE3, 27, 37, 28, true);
		addAnimation(ANIM_STUMBLE4, 27, 37, 35, true);
	}
	
	public void reset()
	{
		if (soundTumble < 0)
		{
			for (int i = 0; i < soundsStep.length; ++i)
			{
				soundsStep[i] = Global.soundManager.find("foot" + (i + 1));
				soundsStepCrane[i] = Global.soundManager.find("footc" + (i + 1));
			}
			for (int i = 0; i < soundsJump.length; ++i)
				soundsJump[i] = Global.soundManager.find("jump" + (i + 1));
			soundTumble = Global.soundManager.find("tumble");
			soundHitWall = Global.soundManager.find("wall");
		}
		
		position.set(0, 66, 16);
		drag.set(640, 0, 0);
		acceleration.set(1, 1200, 0);
		maxVelocity.set(1000, 360, 0);
		velocity.set(125, 0, 0);
		my = 0;
		
		fc = 0;
		craneFeet = false;
		jump = 0;
		jumpLimit = 0;
		dead = false;
		epitaphString = "";
		epitaphTypeCurrent = Type.HALLWAY;
		epitaphTypePrev = Type.ROOF;
		sequenceId = 0;
		sequenceIdLastTouched = 0;
		
		String gender = GlobalRand.flipCoin() ? "male" : "female";
		// Player slot 0 gets the black skin and any other slot white. Gender is rolled again on
		// each reset.
		String skin = (this == CanabaltGlobal.players[0] ? "black" : "white");
		String nameHD;
		
		// Names are built up as player_<gender> for the model, then _<skin> for the normal
		// material, then _hd for the high-detail one.
		nameHD = "player_" + gender;
		model = Global.modelManager.get(nameHD);
		
		nameHD += "_" + skin;
		materialSD = Global.materialManager.find(nameHD);
		nameHD += "_hd";
		materialHD = Global.materialManager.find(nameHD);
		
		setAnimation(ANIM_RUN1);
	}
	
	public void stumble()
	{
		Global.soundManager.play(soundTumble);
		stumble = true;
		
		// Faster runners get faster stumble playback, e.g. 350 picks STUMBLE3.
		if (velocity.x > 500)
			setAnimation(ANIM_STUMBLE4);
		else if (velocity.x > 300)
			setAnimation(ANIM_STUMBLE3);
		else if (velocity.x > 150)
			setAnimation(ANIM_STUMBLE2);
		else
			setAnimation(ANIM_STUMBLE1);
	}
	
	@Override
	public void update(float timeDeltaS)
	{
		if (position.y > 484)
		{
			dead = true;
		}
		else if (acceleration.x <= 0)
		{
			super.update(timeDeltaS);
		}
		else
		{
			// Outside FAST mode, with everyone alive, acceleration shrinks by speed band, e.g. 300
			// gets 24. In FAST mode, or once a player is dead, it stays at 60.
			if (GameType.FAST != CanabaltGlobal.gameType && !CanabaltGlobal.isAPlayerDead())
			{
				if (velocity.x < 0)
					velocity.x = 0;
				else if (velocity.x < 100)
					acceleration.x = 60;
				else if (velocity.x < 250)
					acceleration.x = 36;
				else if (velocity.x < 400)
					acceleration.x = 24;
				else if (velocity.x < 600)
					acceleration.x = 12;
				else
					acceleration.x = 4;
			}
			else if (velocity.x < 0)
			{
				velocity.x = 0;
			}
			else
			{
				acceleration.x = 60;
			}
			
			// Maximum hold time scales with speed: at 500 with a cap of 1000 it is 500/2500 = 0.2
			// s, and it reaches the 0.35 s limit at 875.
			jumpLimit = velocity.x / (maxVelocity.x * 2.5f);
			if (jumpLimit > 0.35f)
				jumpLimit = 0.35f;
			// Holding input keeps the jump going, and the first frame plays one random jump sound.
			// Releasing early or passing jumpLimit sets -1, so the jump cannot resume mid-air.
			if (jump >= 0 && inputPressed())
			{
				if (jump == 0)
				{
					int i = GlobalRand.intRange(0, soundsJump.length);
					Global.soundManager.play(soundsJump[i]);
				}
				jump += timeDeltaS;
				if (jump > jumpLimit)
					jump = -1;
			}
			else
				jump = -1;
			
			if (jump > 0)
			{
				craneFeet = false;
				// For the first 0.08 s the lift is 65% of the vertical cap (234 of 360), then the
				// full cap.
				if (jump < 0.08)
					velocity.y = -maxVelocity.y * 0.65f;
				else
					velocity.y = -maxVelocity.y; 
			}

			if (onFloor)
			{
				// Step interval shrinks with speed: at 600 of 1000 it is 0.4 × 0.35 = 0.14, raised
				// to the 0.15 floor.
				ft = (1.0f - (velocity.x / maxVelocity.x)) * 0.35f;
				if (ft < 0.15)
					ft = 0.15f;
				
				fc += timeDeltaS;
				if (fc > ft)
				{
					int[] sounds = (craneFeet ? soundsStepCrane : soundsStep);
					int i = GlobalRand.intRange(0, sounds.length);
					Global.soundManager.play(sounds[i]);
					fc = 0;
				}
			}
			
			if (onFloor)
			{
				// A stumble animation plays to its end before running animations take over again.
				if (stumble && isAnimFinished())
					stumble = false;
				
				if (!stumble)
				{
					if (velocity.x < 150)
						setAnimation(ANIM_RUN1);
					else if (velocity.x < 300)
						setAnimation(ANIM_RUN2);
					else if (velocity.x < 550)
						setAnimation(ANIM_RUN3);
					else
						setAnimation(ANIM_RUN4);
				}
			}
			else if (velocity.y < -140)
			{
				setAnimation(ANIM_JUMP);
			}
			else if (velocity.y > -140)
			{
				setAnimation(ANIM_FALL);
				stumble = false;
			}
			
			if (onFloor)
			{
				// Landing after the sequence id has moved by more than one since the last grounded
				// frame unlocks the building jump achievement.
				if (sequenceId - sequenceIdLastTouched > 1)
					Achievements.JUMPBUILDING.unlock();
				sequenceIdLastTouched = sequenceId;
			}
			
			super.update(timeDeltaS);
			
			// Counts only frames ending exactly at the cap, e.g. a long drop.
			if (velocity.y == maxVelocity.y)
				my += timeDeltaS;
			
			float distance = getDistance();
			// getDistance divides x by 10, so this threshold means x ≥ 421950.
			if (distance >= 42195) // 42195 = marathon, 21097 = half marathon
			{
				if (CanabaltGlobal.playersActive > 1)
					Achievements.RUN_MARATHON_2P.unlock();
				else
					Achievements.RUN_MARATHON.unlock();
			}
			else if (distance >= 21097) // 42195 = marathon, 21097 = half marathon
			{
				if (CanabaltGlobal.playersActive > 1)
					Achievements.RUN_HALFMARATHON_2P.unlock();
				else
					Achievements.RUN_HALFMARATHON.unlock();
			}
		}
	}
	
	public void setSequence(Sequence seq)
	{
		// Repeated calls with the same id change nothing, so the current and previous types shift
		// once per new segment.
		if (seq.getId() != sequenceId)
		{
			sequenceId = seq.getId();
			epitaphTypePrev = epitaphTypeCurrent;
			epitaphTypeCurrent = seq.getType();
			
			craneFeet = (Type.CRANE == epitaphTypeCurrent || Type.IBEAM == epitaphTypeCurrent);
			
			if (Type.LEG == epitaphTypePrev)
				Achievements.WALKER.unlock();
		}
	}
	
	@Override
	public void hitBottom(Entity entity, float splitDeltaS)
	{
		// Falling more than 0.16 s at the cap forces a stumble. jump resets only with input
		// released, so a held button does not jump again on landing.
		if (my > 0.16f)
			stumble();
		if (!inputPressed())
			jump = 0;
		my = 0;
		
		super.hitBottom(entity, splitDeltaS);
	}
	
	@Override
	public void hitLeft(Entity entity, float splitDeltaS)
	{
		Global.soundManager.play(soundHitWall);
		// Zero forward acceleration sends later updates into the plain physics branch. The raised
		// vertical cap lets the fall after the wall speed up.
		acceleration.x = 0;
		velocity.x = 0;
		maxVelocity.y = 1000;
		epitaphString = "hit";
		super.hitLeft(entity, splitDeltaS);
	}
	
	public int getDistance()
	{
		// Truncates toward zero, e.g. x 1239 gives 123.
		return (int)(position.x / 10);
	}
	
	@Override
	protected Material getMaterial(boolean hdOverride)
	{
		return (hdOverride ? materialHD : materialSD);
	}
	
	private boolean inputPressed()
	{
		boolean result = false;
		if (1 == CanabaltGlobal.playersActive)
		{
			// With one player, either side's input counts. With two, player 0 uses left and the
			// other uses right.
			result = (Global.inputL || Global.inputLDebounced || Global.inputR || Global.inputRDebounced);
		}
		else
		{
			if (this == CanabaltGlobal.players[0])
				result = Global.inputL || Global.inputLDebounced;
			else
				result = Global.inputR || Global.inputRDebounced;
		}
		
		return result;
	}

}
