/*
 * Runs one gameplay session on the engine's game thread. onCreate builds the layered scene
 * (landmarks, skylines, fill quads, jet, shards, three building sequences and foreground pieces)
 * into one entity list, then calls reset to place players, camera and backgrounds. Each onUpdate
 * clamps the frame time and checks goal achievements. Unless paused, it then advances the camera,
 * the player proxy, every entity and the shard collisions. onDraw submits frame setup and the
 * entities, then updates, collides and renders the active players, and tells the fragment once
 * when all of them are dead. pause and restart only set flags that the next frame reads.
 */
package valrarix.canabalt;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import valrarix._engine30.Vector3;
import valrarix.canabalt.engine.CollisionManager;
import valrarix.canabalt.engine.Entity;
import valrarix.canabalt.engine.GameThread;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Model;
import valrarix.canabalt.engine.RendererFrontend;
import valrarix.canabalt.engine.RendererQueue;
import valrarix.canabalt.engine.Sprite;

import java.util.ArrayList;

public class GamePlayThread extends GameThread {
	private final GamePlayFragment fragment;

	/**
	 * Every scene entity, updated and submitted for rendering in the order it was added, so
	 * earlier additions reach the render queue first.
	 */
	private final ArrayList<Entity> defaultGroup = new ArrayList<Entity>();

	private Sequence seqs[] = new Sequence[3];
	private boolean restart = false;
	private boolean paused;
	/**
	 * Remembers that the death callback already fired, so onDraw reports death only once per run;
	 * reset clears it.
	 */
	private boolean playersWereDead = false;

	/**
	 * Frame time capped at 0.05 s, shared by onUpdate and by the player updates in onDraw.
	 */
	private float timeDeltaS;

	private Sprite cameraTarget;

	private final int soundCrumble;

	private BG bgSkylineFar[];
	private BG bgSkylineNear[];

	private final Jet jet = new Jet();
	private final Walker bgWalker1 = new Walker();
	private final Walker bgWalker2 = new Walker();

	private final BG fgGirder = new BG(true);
	private final BG fgBar = new BG(true);

	private final Shards shardsA = new Shards();
	private final Shards shardsB = new Shards();

	private final SmokeEmitter[] smoke = new SmokeEmitter[4];

	private final HUD hud = new HUD();

	public GamePlayThread(GamePlayFragment inFragment, RendererFrontend rendererFrontend) {
		super(rendererFrontend);

		fragment = inFragment;

		soundCrumble = Global.soundManager.find("crumble");
	}

	/**
	 * Only stores the flag; onUpdate and onDraw act on it from their next frame, and reset clears
	 * it.
	 */
	public void pause(boolean inPaused) {
		paused = inPaused;
	}

	/**
	 * Deferred: onUpdate runs the reset on its next unpaused frame and then clears the flag, so a
	 * restart requested while paused waits.
	 */
	public void restart() {
		restart = true;
	}

	@Override
	public void onCreate(Bundle previousState, Context context) {
		super.onCreate(previousState,context);

		Global.camera.setFOV(25.940182f);
		Global.camera.setProjectionLimits(-1.0f, 1.0f, 1.0f, -1.0f);

		SharedPreferences prefs = fragment.getActivity().getSharedPreferences("ApplicationPrefs",Context.MODE_PRIVATE);
		// HD graphics default to on when the preference was never stored.
		boolean enable = prefs.getBoolean("pref_hdgraphics",true);
		Global.setHD(enable);

		// The four smoke emitters are ordinary entities and are also handed to Walker through a
		// static setter, so both walkers share this pool.
		for(int i=0;i<smoke.length;i++) {
			final SmokeEmitter e = new SmokeEmitter();
			smoke[i] = e;
			add(e);
		}
		Walker.setSmokeEmitters(smoke);

		{
			// Five landmarks are placed 700 units apart from x=800 with a tiny horizontal scroll
			// factor, each tied to its own discovery achievement.
			Sprite lm = new Landmark(Achievements.FIND_MOTHERSHIP);
			lm.setModel(Global.modelManager.get("mothership_filled"));
			lm.scrollFactor.set(0.015000001f, 0.0f, 0.0f);
			lm.position.set(800.0f, 0.0f, 0.0f);
			lm.setScaleFromDepth();
			add(lm);
		}

		{
			Sprite lm = new Landmark(Achievements.FIND_DARKTOWER);
			lm.setModel(Global.modelManager.get("dark_tower_filled"));
			lm.scrollFactor.set(0.015000001f, 0.0f, 0.0f);
			lm.position.set(1500.0f,0.0f, 0.0f);
			lm.setScaleFromDepth();
			add(lm);
		}

		{
			Sprite lm = new Landmark(Achievements.FIND_VOLCANO);
			lm.setModel(Global.modelManager.get("volcano_base"));
			lm.scrollFactor.set(0.015000001f, 0.0f, 0.0f);
			lm.position.set(2200.0f, 0.0f, 0.0f);
			lm.setScaleFromDepth();
			add(lm);
		}

		{
			Sprite lm = new Landmark(Achievements.FIND_FORTRESS);
			lm.setModel(Global.modelManager.get("drill_fortress"));
			lm.scrollFactor.set(0.015000001f, 0.0f, 0.0f);
			lm.position.set(2900.0f, 0.0f, 0.0f);
			lm.setScaleFromDepth();
			add(lm);
		}

		{
			Sprite lm = new Landmark(Achievements.FIND_DOMECITY);
			lm.setModel(Global.modelManager.get("dome_city"));
			lm.scrollFactor.set(0.015000001f, 0.0f, 0.0f);
			lm.position.set(3600.0f, 0.0f, 0.0f);
			lm.setScaleFromDepth();
			add(lm);
		}

		add(bgWalker1);
		add(bgWalker2);
		// A scroll factor 1% higher than the first walker's lets the two walkers drift apart
		// instead of moving in lockstep.
		bgWalker2.scrollFactor.x *= 1.01f;

		{
			Model modelBG = Global.modelManager.get("background_trimmed");
			// Enough tiles to span the camera width plus one spare for wrapping. With an extent of
			// 480 and a tile width of 256, ceil(1.875)+1 gives 3 tiles, and each BG wraps over
			// 3*256=768 units.
			bgSkylineFar = new BG[(int)Math.ceil((float)Global.cameraExtentX / (float)modelBG.width) + 1];
			for(int i=0;i<bgSkylineFar.length;i++) {
				BG bg = new BG(bgSkylineFar.length * modelBG.width);

				bg.setModel(modelBG);
				bg.scrollFactor.set(0.15f,0.25f,0.0f);
				bg.position.set((float)(i*modelBG.width),66.0f,0.0f);
				bg.setScaleFromDepth();
				add(bg);
				bgSkylineFar[i] = bg;
			}
		}

		{
			Model quad = Global.modelManager.get("bgQuad");
			// The quad model is created only on first use and found by name afterwards, so a later
			// thread reuses the one already registered.
			if (quad == null) {
				int w = (int)Math.ceil(Global.cameraExtentX);
				int h = 88;
				quad = Global.modelManager.addQuadModel("bgQuad", w, h, 0.5f, 0.5f, 0.5f, 0.5f);
				quad.setMaterial(false, Global.materialManager.find("tiles"));
				quad.setMaterial(true, Global.materialManager.find("tiles_hd"));
			}
			Sprite sp = new Sprite();
			sp.setModel(quad);
			// Centred on x=0 with a horizontal scroll factor of 0, so it stays fixed sideways
			// while following a quarter of the vertical scroll, at the far skyline's depth.
			sp.position.set(-quad.width / 2.0f, 114.0f, 0.0f);
			sp.scrollFactor.set(0.0f, 0.25f, 0.0f);
			sp.position.z = bgSkylineFar[0].position.z;
			add(sp);
		}

		{
			Model modelMG1 = Global.modelManager.get("midground1_trimmed");
			Model modelMG2 = Global.modelManager.get("midground2_trimmed");
			bgSkylineNear = new BG[(int)Math.ceil((float)Global.cameraExtentX / (float)modelMG1.width) + 1];
			for(int i=0;i<bgSkylineNear.length;i++) {
				final BG bg = new BG(bgSkylineNear.length * modelMG1.width);

				// Alternates the two midground models, but spacing and wrap length both use the
				// first model's width.
				bg.setModel((i % 2 == 0) ? modelMG1 : modelMG2);
				bg.scrollFactor.set(0.4f, 0.5f, 0.0f);
				bg.position.set((float) (i * modelMG1.width), 112.0f, 0.0f);
				bg.setScaleFromDepth();
				add(bg);
				bgSkylineNear[i] = bg;
			}
		}

		{
			Model quad = Global.modelManager.get("mgQuad");
			if(quad == null) {
				int w = (int)Math.ceil(Global.cameraExtentX);
				int h = 223;
				quad = Global.modelManager.addQuadModel("mgQuad", w, h, 0.475f, 0.375f, 0.475f, 0.375f);
				quad.setMaterial(false, Global.materialManager.find("tiles"));
				quad.setMaterial(true,Global.materialManager.find("tiles_hd"));
			}
			Sprite sp = new Sprite();
			sp.setModel(quad);
			sp.position.set(-quad.width / 2.0f,209.0f,0.0f);
			sp.scrollFactor.set(0.0f,0.5f,0.0f);
			sp.position.z = bgSkylineNear[0].position.z;
			add(sp);
		}

		// The jet flies halfway in depth between the camera and the midground quad.
		jet.position.z = bgSkylineNear[0].position.z / 2.0f;
		add(jet);

		add(shardsA);
		add(shardsB);

		for(int i=0;i<seqs.length;i++) {
			Sequence seq = new Sequence(shardsA,shardsB,fragment);
			seqs[i] = seq;
			add(seq);
		}

		{
			Model modelGirder = Global.modelManager.get("girder_tall");
			fgGirder.setModel(modelGirder);
			// Scroll factors above 1 (3 here, 4 for the bar) make these foreground pieces pass
			// faster than the camera.
			fgGirder.scrollFactor.set(3.0f,0.0f,0.0f);
			fgGirder.position.set(3000.0f, 0.0f, 0.0f);
			add(fgGirder);
		}

		{
			Model modelBar = Global.modelManager.get("bar");
			fgBar.setModel(modelBar);
			fgBar.scrollFactor.set(4.0f,0.0f,0.0f);
			fgBar.position.set(3000.0f,0.0f,0.0f);
			add(fgBar);
		}


		// The camera follows this 1x1 sprite, which is moved each frame instead of following a
		// player directly.
		cameraTarget = new Sprite();
		cameraTarget.size.set(1.0f, 1.0f, 0.0f);
		Global.camera.setTarget(cameraTarget);
		Global.camera.setDepthRange(130.0f, 46500.0f);

		Global.track("StartFrom/Main");

		// Must come last, because reset uses cameraTarget, the sequences and both skyline arrays
		// built above.
		reset();
	}

	@Override
	protected void onUpdate(float timeDeltaWall) {
		// Caps the simulation step: a 0.12 s hitch advances the world by only 0.05 s, while the
		// HUD still gets the real wall time.
		timeDeltaS = (timeDeltaWall < 0.05f)?timeDeltaWall:0.05f;

		hud.update(timeDeltaWall);

		setSmoothTimeDelta(CanabaltGlobal.prefTimeSmooth);

		// Runs before the pause check, so goals are still checked while paused.
		boolean enable2P = (CanabaltGlobal.playersActive > 1);
		Achievements achievement = Achievements.get(CanabaltGlobal.gameType,enable2P);
		if(achievement != null) {
			final double distanceSinceReset = (double)CanabaltGlobal.getPlayersDistance();
			final double distanceToGoal = (double)CanabaltGlobal.gameType.goal;
			if(distanceSinceReset >= distanceToGoal) {
				achievement.unlock();
				// Game types without an achievement are skipped.
				boolean challengeAll = true;
				// challengeAll stays true only if every game type that has an achievement for this
				// player count is unlocked.
				for(GameType gt : GameType.values()) {
					try {
						challengeAll = (challengeAll && Achievements.get(gt, enable2P).isUnlocked());
					}
					catch(NullPointerException e) {
						continue;
					}
				}
				if(challengeAll) {
					if(enable2P) {
						Achievements.CHALLENGE_ALL_2P.unlock();
					}
					else {
						Achievements.CHALLENGE_ALL.unlock();
					}
				}
			}
		}


		if(paused) {
			// While paused, only the camera updates, with zero time; nothing else advances.
			Global.camera.update(0.0f);
			return;
		}

		if(restart) {
			Global.track("StartFrom/Retry");

			reset();
			restart = false;
		}

		Global.camera.update(timeDeltaS);

		CanabaltGlobal.playerProxy.update(timeDeltaS);


		// The target sits half a screen width ahead of the proxy and 57.6 above it, plus 20 while
		// airborne; a proxy in the air at y=100 gives 177.6.
		cameraTarget.position.x = CanabaltGlobal.playerProxy.position.x + Global.cameraExtentX * 0.5f;
		cameraTarget.position.y = CanabaltGlobal.playerProxy.position.y + 57.600002f + (CanabaltGlobal.playerProxy.onFloor ? 0 : 20);


		for(int i=0;i<defaultGroup.size();i++) {
			defaultGroup.get(i).update(timeDeltaS);
		}

		// Shards are collided against every sequence's collision data after all entities have
		// moved.
		for(int i=0;i<seqs.length;i++) {
			Sequence seq = seqs[i];

			CollisionManager.collideGroup(shardsA,seq.getCollision());
			CollisionManager.collideGroup(shardsB,seq.getCollision());
		}

		// Sound requests gathered during the frame are submitted once, at its end.
		Global.soundManager.submit();
	}

	@Override
	protected void onDraw(RendererQueue renderQueue) {
		// Frame setup commands are submitted before any entity, so they come first in the queue.
		renderQueue.submit((byte) 3,Color.argb(0xFF,0xB0,0xB0,0xBE));
		renderQueue.submit((byte) 4,1);
		renderQueue.submit((byte) 2, 16640);
		renderQueue.submit((byte) 5, 0);

		for (int i=0;i<defaultGroup.size();i++) {
			defaultGroup.get(i).render(renderQueue);
		}

		// Players are advanced and collided here rather than in onUpdate, and only when not
		// paused; they are still rendered while paused.
		for(int i=0;i<CanabaltGlobal.playersActive;i++) {
			Player player = CanabaltGlobal.players[i];
			if(!paused) {
				player.update(timeDeltaS);

				for (int j = 0; j < seqs.length; j++) {
					Sequence seq = seqs[j];

					CollisionManager.collideObject(player, seq.getCollision());
				}
			}
			player.render(renderQueue);
		}
		CanabaltGlobal.playerProxy.postPlayerUpdate();

		final boolean playersAreDead = CanabaltGlobal.arePlayersDead();
		// Edge trigger: it fires only on the frame the players become dead and passes the
		// sequences to the fragment.
		if(playersAreDead && !playersWereDead) {
			playersWereDead = true;
			fragment.onPlayerDied(seqs);
		}

		// The HUD goes into the next render phase and is drawn only while running with live
		// players.
		if(!paused && !playersAreDead) {
			renderQueue.nextPhase();
			hud.render(renderQueue);
		}
	}

	private void add(Entity entity) {
		defaultGroup.add(entity);
	}


	private void reset() {
		// Resets the active players, then always shifts players[1] 24 units right, so players must
		// hold at least two entries even in one-player games.
		for(int i=0;i<CanabaltGlobal.playersActive;i++) {
			CanabaltGlobal.players[i].reset();
		}
		CanabaltGlobal.players[1].position.x += 24.0f;
		CanabaltGlobal.playerProxy.reset();


		// Same camera-target formula as in onUpdate, so the first frame starts without a jump.
		cameraTarget.position.x = CanabaltGlobal.playerProxy.position.x + Global.cameraExtentX * 0.5f;
		cameraTarget.position.y = CanabaltGlobal.playerProxy.position.y + 57.600002f;
		cameraTarget.position.y += (CanabaltGlobal.playerProxy.onFloor)?0:20;

		// Scroll starts at the target's position, except that x is set to minus half the camera
		// extent.
		Global.scroll.set(cameraTarget.position);
		Global.scroll.x = -Global.cameraExtentX / 2.0f;

		Sequence.resetProgression();

		// Links the sequences into a ring: with three, sequence 0 gets neighbours 2 and 1, and
		// sequence 2 gets 1 and 0.
		for(int i=0;i<seqs.length;i++) {
			final int prev = (i - 1 + seqs.length) % seqs.length;
			final int next = (i + 1) % seqs.length;
			seqs[i].setNeighbors(seqs[prev],seqs[next]);
		}

		jet.reset();
		bgWalker1.reset();
		bgWalker2.reset();


		// Far tiles start one tile left of the origin (i=0 at -width), while near tiles start at
		// 0.
		for(int i=0;i<bgSkylineFar.length;i++) {
			final BG bg = bgSkylineFar[i];
			final Model model = bg.getModel();
			bg.reset((float)((i - 1) * model.width));
		}
		for(int i=0;i<bgSkylineNear.length;i++) {
			final BG bg = bgSkylineNear[i];
			final Model model = bg.getModel();
			bg.reset((float)(i * model.width));
		}

		fgGirder.reset(3000.0f);
		fgBar.reset(3000.0f);

		// The quake and the crumble sound start on every run, including the first one called from
		// onCreate.
		Global.camera.startQuake(2.5f, 0.007f);
		Global.soundManager.play(soundCrumble);

		Global.track("StartHD/"+Global.isHD());
		// Tracked label: "null" with no active profile, "Guest" for id -1, otherwise "Online" or
		// "Local".
		String ap = "null";
		ProfileManager.Profile profile = ProfileManager.getActiveProfile();
		if(profile != null) {
			if(-1 == profile.id) {
				ap = "Guest";
			}
			else if(profile.online) {
				ap = "Online";
			}
			else {
				ap = "Local";
			}
		}
		Global.track("StartProfile/"+ap);

		playersWereDead = false;
		paused = false;
	}
}
