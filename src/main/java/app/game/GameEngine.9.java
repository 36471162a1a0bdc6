/*
 * Runs the game's state flow: tutorial prompts, byte-coded scripts that start and stop canvas
 * entries, random spawn rolls, background music, and an SMS purchase flow whose counters persist
 * in a record store. Most methods move between state ids through setState(id, 2) and report events
 * through queueKey. A purchase starts with selectOption, which stores the option in saveVersion
 * and enters state 34. handleMenuChoice then sends the SMS and onBillingResult sets dirFlag.
 * confirmSelection applies the purchase when dirFlag is 3, saves both stores and returns to the
 * state kept in delay.
 */
package app.game;

import app.sms.SmsCallback;
import app.sms.SmsSender;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameEngine implements SmsCallback {
	public GameCanvas canvas;

	public int tickCount=-1;
	public final int colCount, tileCount;
	

	int transitionId;
	boolean flag;
	public static final byte	KEY_FIRE=5, KEY_CANCEL=6;
	
	public static final byte STATE_PLAY=8,  STATE_PAUSE=10,  STATE_OVER=12, ACTION_CHEST=14, 
	STATE_HELP=21,  MENU_ITEMS_STATE=24,  STATE_LEVEL=30,  ACTION_ATTACK=32,  ACTION_DEFEND=33;

	public byte currentState;
	public byte direction;
	public int counter;
	public int delay;
	
	private byte[][] tileMap;
	
	final byte keyLeft, keyFire2, dirDown, cellSize2, keyFire, keySoft;

	public byte levelIndex;
	public byte gameMode;
	public int atkLimit, defLimit;

	public byte actionCode;

	public byte selectedItem;
	public int currentHp;
	public int cursor;

	public boolean battleActive;

	public byte cameraBase;
	public Hero player;
	public Hero[] sprites;
	
	public Enemy[][] frames;
	public final byte SPRITE_LIMIT;
	public final byte frameHeight2;
	public byte comboStep;
	public short energyLow, energyHigh;
	
	public final byte MAX_LEVEL, MAX_MOVES;
	
	public short curHp, bonus2;
	public byte comboCount;
	public final byte cellSize;
	public byte mode2;
	public final byte MAX_SLOTS;
	public byte facing;
	public int ammo;
	public byte subState;
	public byte menuMode2;
	private byte pauseFlag;
	private final byte exitState;
	private byte[] tempRecord;
	public byte cameraFlag;


	public byte[] slotFlags;



	public int[] hitRate;
	public int attack, baseFrame;
	public int[] baseDamage;
	public byte attackFlag;
	
	public boolean completed;
	public int[] itemFlags;
	public byte[] itemNames;
	public int[] itemCounts;
	public byte[] downKeys;

	public int[] gridIndex;
	public byte bonusSlot, armorSlot, activeSlot;
	public byte levelBase;
	public int costValue;
	public int[] queue;
	public int levelEnd;
	
	public byte currentLevel;

	public byte menuMode;

	public byte frameIndex;
	public byte hpTier;
	public byte visibleRows;
	
	public byte phase2;
	public byte lastMarked;
	public byte cooldown;
	public short[][][] hitboxes;
	public int[] stepLog;
	public int elapsed, lives, bonus;
	public byte facing3;
	public byte cursorIndex, animPhase, delayFrames;
	
	
	public byte alive;
	public int titleIndex, titleTicks, delayTimer;
	public byte hintCount, hintTicks, frameTick;
	public boolean promptPending, hasStepsLeft;
	public byte promptDone0, promptDone1, promptDone2, promptDone3, promptDone4, promptType, promptCount;
	
	
	public byte scriptId;
	public byte[] scriptResults;
	public byte[][] scriptCodes;
	
	public Enemy[] effects;
	public byte[] entityFlags;
	public short[][] attackTable2;
	public byte respawnFlag;
	public boolean autoMode;
	public byte bonusActive;
	public int bonusTimer;
	public byte flagC, animSpeed, bonusLevel, flagF, spawnKind, spawnIndex, spawnFlag;
	public int credits, spawnMinX, spawnMinY;



	public byte difficulty, kindFlagA, flashStep, kindFlagC;

	public byte[] animFrames;

	
	public byte[] imageData;
	public byte lastMusic;
	private Player player2;

	public boolean dirty, dirtyKeys;
	private SmsSender canvas2;
	private RecordStore recordStore2;
	private byte menuFlag;
	private byte[] recordExtras;
	/**
	 * Per purchase option: set to 1 once options 0 and 2 to 5 are bought, and counted up for
	 * option 1; only six entries, indexed by saveVersion.
	 */
	public int[] cooldowns;
	/**
	 * Per option, how many SMS messages have been sent toward GameData.purchaseLimits for that
	 * option.
	 */
	public byte[] tryCounts;
	/**
	 * Purchase progress: 0 idle, 1 waiting, 2 failed, 3 accepted.
	 */
	public byte dirFlag;
	public byte saveVersion;
	public int pauseTicks;
	
	public String appId;

	/**
	 * Stores the delay, cut to a byte, in alive and starts a 40-frame countdown that decayTimer
	 * lowers once per call until it reaches -1.
	 */
	private void scheduleAction(int delay) {
		alive = (byte)delay;
		delayFrames = 40;
	}


	private void decayTimer() {
		if (delayFrames >= 0) --delayFrames;
	}

	
	
	/**
	 * computeStats runs before init so that baseFrame is current when setMaxValue is called. hp,
	 * maxHp and curHp are captured first so that mode 1 can put them back after init has rebuilt
	 * the player.
	 */
	private void drawPlayer(int type, int x, int y, int playerType) {
		
		final int savedHp = player.hp;
		final int savedMaxHp = player.maxHp;
		final int savedCurHp = curHp;
		{
			computeStats();
			player.init(type, player.facing, 0, x, y, 0, -1);
			player.setMaxValue(baseFrame);

			// mode 1 keeps the player's current stats
			if (playerType == 1) {
				player.hp = savedHp;
				player.maxHp = savedMaxHp;
				curHp = (short)savedCurHp;
			}
		}
	}

	private void skipFrame(int amount) {
	}


	private void enterLevelIntro() {
		rebuildDrawList();
		setMenuItem(3);
	}

	private void resetSelection() {
		cursor=0;
		setState(22, 2);
	}

	/**
	 * Once delayTimer has reached zero, every later call resets the cursor and re-enters state 22
	 * until delayTimer is raised again.
	 */
	private void tickDelay() {
		if (delayTimer>0) delayTimer--;
		else resetSelection();
	}

	public void startTitle() {
		titleIndex=0;
		titleTicks=0;
		loadStage(9);
		
		computeStats();
		cursor=0;
		enterLevel(0);
	}
	public void startLevel() {
		// The title actor cycles with titleTicks, so with 4 actor types and titleTicks 6 the actor
		// at index 2 is shown.
		titleIndex=titleTicks % GameData.titleActorTypes.length;
		
		delayTimer =100;
		

		sprites[0]=null;
		// Slot 0 gets a fresh Hero, held in state 5 for 100 ticks with no speed, before it is
		// placed through moveUnit.
		sprites[0] = new Hero();
		final int type = GameData.titleActorTypes[titleIndex];
		sprites[0].init(type, 1, 0, 200, 180, GameData.titleActorModes[titleIndex], 0);
		sprites[0].setMaxValue(hitRate[sprites[0].type]);
		sprites[0].state=5;
		sprites[0].stateTime=100;
		sprites[0].speedY=0;
		sprites[0].speedX=0;
		
		moveUnit(sprites[0], 0);
		
		
		
		player.x=29;
		player.y=178;
		player.facing=0;
		player.speedX=0;
		player.speedY=0;
		
		moveUnit(player, -1);
		// The camera and draw list must be rebuilt after both units have moved, or the intro
		// script would start on stale positions.
		updateCamera();
		rebuildDrawList();
		enterLevelIntro();

	}
	/**
	 * Logs facing3 and counts a step for the current level, then advances currentLevel. Every move
	 * is saved at once through writeSaveRecord.
	 */
	private void recordMove() {
		stepLog[currentLevel] = facing3;
		queue[currentLevel++]++;
		// Keeps a window of visibleRows that ends at the new level: for example, with currentLevel
		// 7 and visibleRows 5, hpTier becomes at least 3.
		if (hpTier<currentLevel - visibleRows+1) hpTier = (byte) (currentLevel - visibleRows+1);
		// A negative queue entry marks a level not yet reached; it is set to 0 and key 12 is
		// queued the first time the level is reached.
		if (currentLevel<queue.length && queue[currentLevel]<0) {
			queue[currentLevel]=0;
			queueKey(12);
		}
		writeSaveRecord();
	}

	private void clearCounters() {
		hintCount = 0;
		hintTicks = 0;
	}

	/**
	 * hintCount rises once every frameTick ticks and stops at 5. frameTick must be nonzero,
	 * because int modulo by zero throws.
	 */
	private void updateTimer() {
		hintTicks++;
		if (hintCount<5) {
			if (hintTicks%frameTick==0) {
				hintCount++;
				setHitTimer(5);
			}
		}
		decrementHit();
	}

	private void beginRound() {
		recordMove();
		clearCounters();
		pauseFlag = 1;
		setState(17, 0);
	}

	private void handleKey(final int key) {


		// Key 6 is ignored until all five hints have been counted.
		if (key==6 && hintCount>=5) {
			// currentLevel equals the stage count only after the last stage; stepping it back
			// keeps it a valid stage index.
			if (currentLevel==GameData.stages.length) {
				currentLevel--;
				setState(25, 2);
			}
			else {
				setMenuItem(5);
				menuMode=0;
			}
		}


	}

	private void showPrompt(int stage) {
		promptType=(byte)stage;
		promptPending=true;
		promptCount=0;
		setState(29, 2);
	}


	/**
	 * hasStepsLeft is false only at level 0, so prompts are only considered there. The else-if
	 * chain sets priority: prompt 3 comes first, in autoMode after 60 ticks, and autoMode allows
	 * no other prompt. Then come 4, 0, 1 and 2. Each prompt is shown at most once, because
	 * completePrompt sets its done flag.
	 */
	private void checkEvents() {

		if (currentLevel==0) {
			hasStepsLeft=false;
		}
		else {
			hasStepsLeft=true;
		}

		if (!hasStepsLeft) {

			if (levelIndex>0 && levelIndex!=9 && battleActive && gameMode!=1) {

				if (promptDone3==0 && tickCount>60 && autoMode) {
					showPrompt(3);
				}
				else {
					if (autoMode) return;
					if (promptDone4==0 && activeSlot>0 && downKeys[activeSlot]>=0 && tickCount>80) {
						showPrompt(4);
					}
					else if (promptDone0==0 && tickCount>100) {
						showPrompt(0);
					}
					else if (promptDone1==0 && energyLow==1000) {
						showPrompt(1);
					}
					else if (promptDone2==0 && energyHigh==1000) {
						showPrompt(2);
					}
				}

			}
		}
	}

	private void completePrompt() {
		switch (promptType) {
		case 0:		promptDone0=1; break;
		case 1:		promptDone1=1; break;
		case 2:		promptDone2=1; break;
		case 3:		promptDone3=1; break;
		case 4:		promptDone4=1; break;
		}
		promptPending=false;
		// The product of the five byte flags is positive only when every prompt has been completed
		// once.
		if ( promptDone0*promptDone1*promptDone2*promptDone3*promptDone4>0) hasStepsLeft=true;
		setState(22, 2);
	}
	
	private void handleSelect(final int key) {

		if (key==14) {
			promptCount++;
			completePrompt();
			applyAction(key);
		}


	}

	private void setMenuItem(final int id) {
		scriptId=(byte)id;
		setState(30, 2);
	}

	/**
	 * tickCount serves as the index into the script's code bytes. Once it passes the end, the
	 * state switches to that script's result state, and result 22 also rebuilds the draw list.
	 */
	private void runScript() {
		if (tickCount>=scriptCodes[scriptId].length) {
			setState(scriptResults[scriptId], 2);
			if (scriptResults[scriptId]==22) rebuildDrawList();
		}
		else {
			final byte code = scriptCodes[scriptId][tickCount];
			final int _code = absInt(code);

			// codes below 100: positive starts, negative stops the entry
			if (_code<100) {
				if (code>0) canvas.start(_code);
				else canvas.stop(_code);
			}
			else {
				// Codes from 100 up are special. -101 lands here too, because absInt gives 101,
				// and it stops entries 28 to 31.
				switch (code) {
				case 101:
					canvas.start(selectedItem);
					break;

				case 102:
					canvas.stopAll();
					break;
				case -101:
					canvas.stop(28);
					canvas.stop(29); 
					canvas.stop(30);
					canvas.stop(31);
					break;
				}
			}
		}
	}
	


	public void initSprites() {


		// Effect i reads three consecutive effectSlots entries starting at 10+i*3: layer, x and y.
		// For example, i=1 reads entries 13, 14 and 15.
		for (int i=0; i<effects.length; i++) {
			effects[i]=new Enemy();
			effects[i].setup(27, 5+i*2, GameData.effectSlots[11+i*3], GameData.effectSlots[12+i*3], -1, 0, 2);
			effects[i].layer=GameData.effectSlots[10+i*3];
		}

		// attackTable2 has three rows, so effects may hold at most three entries. Each row copies
		// layer, x, y and the effect's index.
		attackTable2=new short[3][4];
		for (int i=0; i<effects.length; i++) {
			attackTable2[i][0]=(short)effects[i].layer;
			attackTable2[i][1]=(short)effects[i].x;
			attackTable2[i][2]=(short)effects[i].y;
			attackTable2[i][3]=(short)i;
		}
		
		
	}

	
	

	public void updateSpritePositions() {

		for (int i=0; i<effects.length; i++) {
			// Centres each effect between the two limits, so 40 and 100 give 70. The table's y is
			// updated to match.
			effects[i].y = atkLimit+(defLimit-atkLimit)/2;
			attackTable2[i][2]=(short)effects[i].y;
		}

		// Entry 1 is always on, entry 2 is on after level 1, and entry 0 is on after level 6.
		entityFlags[1]=1; 
		entityFlags[2]=(byte)(currentLevel>1 ? 1 : 0);
		entityFlags[0]=(byte)(currentLevel>6 ? 1 : 0);

		

	}

	public void updateSprites() {
		for (int i=0; i<effects.length; i++) {
			effects[i].update();
		}
	}

	private void updateFlagA() {
		// A negative armorSlot means no armour, which leaves the flag at 0.
		flagF = (byte)(armorSlot>=0 && itemCounts[armorSlot]==33 ? 1 : 0);
	}


	private void updateFlagB() {
		bonusLevel=(byte)(armorSlot>=0 && itemCounts[armorSlot]==34 ? 1 : 0);
	}

	
	private void noopInit() {}
	
	
	
	private void updateScoreBonus() {
		bonusActive=(byte)((player.status==0 && activeSlot>=0 && gridIndex[activeSlot]==35) ? 1 : 0);
		// Integer division, so a maxHp of 2000 gives 2 and any maxHp below 800 gives 0.
		if (bonusActive>0) bonusTimer=player.maxHp/800;
	}

	private void updateFlagC() {
		flagC=(byte)((player.status==0 && activeSlot>=0 && gridIndex[activeSlot]==36) ? 1 : 0);
	}

	private void handleFlagC() {
		if (flagC>0) addEnergy(1);
	}

	private void handleRespawn() {
		if (bonusActive>0 && player.hp>0) addEnergy2(bonusTimer);
	}


	/**
	 * levelBase 98 is final, and later progress is ignored. When costValue reaches levelEnd, level
	 * 13 first offers purchase option 3 while it is unbought. Otherwise the level rises and stats
	 * are recomputed. costValue is not lowered here, and at 98 it is pinned to levelEnd.
	 */
	private void addProgress(int delta) {
		if (levelBase==98) return;

		costValue+=delta;
		
		if (costValue>=levelEnd) {



			if (levelBase==13 && cooldowns[3]==0) {
				selectOption(3);
				return;
			}

			queueKey(13);
			levelBase++;
			computeStats();

			if (levelBase==98) costValue = levelEnd;


		}
	}
	
	private void pickSpawnTile(final int levelIndex) {
		spawnKind=0;
		spawnIndex=0;
		credits=0;
		spawnMinX=0;
		spawnMinY=0;

		// The roll r is compared with one row of r1, chosen by difficulty, which therefore must be
		// 0 or 1.
		final byte r = (byte)randomOffset(0, 101);

		final byte[][] spawnWeapon={{27, 5},{33, 2},{35, 2},};
		spawnFlag=0;

		spawnIndex=(byte)(levelIndex + difficulty);

		// roll thresholds per difficulty
		final byte[][] r1 = {{35, 25, 65, 60, 90},{35, 5, 65, 40, 70},};

		// For difficulty 0: r up to 35 gives kind 0, with credits when r is above 25; up to 65
		// gives kind 1, with credits above 60; beyond that gives kind 2, with credits above 90. So
		// r=50 gives kind 1 with no credits.
		if (r<=r1[difficulty][0]) {
			spawnKind=0;

			if (r>r1[difficulty][1]) {
				credits= randomOffset(spawnWeapon[0][0], spawnWeapon[0][1]);
			}

			// Each table row holds an id and then min,max pairs, so randomOffset gets the minimum
			// and the width max-min+1. The id then replaces the row index in spawnIndex.
			spawnMinX=randomOffset(GameData.itemTable[spawnIndex*GameData.itemStride+1]
					, GameData.itemTable[spawnIndex*GameData.itemStride+2]
					- GameData.itemTable[spawnIndex*GameData.itemStride+1] +1);
			spawnIndex=(byte)GameData.itemTable[spawnIndex*GameData.itemStride];
			


		}
		else if (r>r1[difficulty][0] && r<=r1[difficulty][2]) {
			spawnKind=1;
			if (r>r1[difficulty][3]) {
				credits= randomOffset(spawnWeapon[1][0], spawnWeapon[1][1]);
			}

			spawnMinX=randomOffset(GameData.lineTable[spawnIndex*GameData.lineStride+1] ,
					GameData.lineTable[spawnIndex*GameData.lineStride+2] -GameData.lineTable[spawnIndex*GameData.lineStride+1] +1);
			spawnMinY=randomOffset(GameData.lineTable[spawnIndex*GameData.lineStride+3] ,
					GameData.lineTable[spawnIndex*GameData.lineStride+4] -GameData.lineTable[spawnIndex*GameData.lineStride+3] +1);

			spawnIndex=(byte)GameData.lineTable[spawnIndex*GameData.lineStride];
			



		}
		else if (r>r1[difficulty][2]) {
			spawnKind=2;
			if (r>r1[difficulty][4]) {
				credits= randomOffset(spawnWeapon[2][0], spawnWeapon[2][1]);
			}

			spawnMinX=randomOffset(GameData.enemyTable[spawnIndex*GameData.enemyStride+1]
					, GameData.enemyTable[spawnIndex*GameData.enemyStride+2] - GameData.enemyTable[spawnIndex*GameData.enemyStride+1] +1);
			spawnMinY=randomOffset(GameData.enemyTable[spawnIndex*GameData.enemyStride+3]
					, GameData.enemyTable[spawnIndex*GameData.enemyStride+4] - GameData.enemyTable[spawnIndex*GameData.enemyStride+3] +1);

			spawnIndex=(byte)GameData.enemyTable[spawnIndex*GameData.enemyStride];
		
		}


		// Each kind queues its key only the first time it is spawned, because the latch flags are
		// never cleared here.
		checkFlagTwo();
	
		checkFlagZero();
	
		checkFlagOne();

	}
	
	private void checkFlagTwo() {
		if (kindFlagA==0 && spawnKind==2) {
			queueKey(14);
			kindFlagA=1;
		}
	}
	



	private void checkFlagZero() {
		if (flashStep==0 && spawnKind==0) {
			queueKey(15);
			flashStep=1;
		}
	}

	private void checkFlagOne() {
		if (kindFlagC==0 && spawnKind==1) {
			queueKey(16);
			kindFlagC=1;
		}
	}		
	
	
	private void resetMarks() {
		fillBytes(animFrames, 0);
		lastMarked=-1;
	}

	
	/**
	 * lastMarked records activeSlot, not index. confirmSelection case 1 uses it to restore the
	 * active slot.
	 */
	private void markVisited(final int index) {
		animFrames[index]=1;
		lastMarked=(byte)activeSlot;
	}

	public boolean isUnmarked(final int index) {
		return animFrames[index]==0;
	}

	/**
	 * A track is chosen only when dirtyKeys is set. In state 22 the track follows actionCode: it
	 * becomes 6 for high ranks outside modes 1 and 7, and level 0 sets 5 last, which overrides
	 * both. Music restarts only when the track changes.
	 */
	public void updatePlayerState() {



		if (dirtyKeys) {
			byte music = imageData[currentState];
			if (currentState == 22) {
				music = actionCode;
				if (gameMode != 1 && gameMode != 7 && sprites[0].rank > 2) music = 6;
				if (levelIndex == 0) music = 5;
			}

			if (music != lastMusic) {
				lastMusic = music;
				playMusic(lastMusic);
				startMusic();
			}

			dirtyKeys=false;
		}
	}

	public void stopPlayer() {
		if (player2!=null) {
			player2.close();
			player2=null;
			// Resetting lastMusic lets updatePlayerState start a track again, even the one that
			// was just playing.
			lastMusic=-1;

			canvas.stopAll();
		}
	}

	public void stopMusic() {
		try {
			if (player2!=null && player2.getState()==Player.STARTED) {
				player2.stop();
			}
		} catch (Exception ex) {}
	}


	void resumeMusic() {
		try {
			// Only a prefetched player is restarted, looping without end. Exceptions are dropped,
			// so music failures never stop the game.
			if (player2!=null && dirty && player2.getState()==Player.PREFETCHED) {
				player2.setLoopCount(-1);
				player2.start();
			}
		} catch (Exception ex) {}
	}

	public void onBillingResult(String strCode, String txID,
			String ramdomID, boolean isOk) {
	
		dirFlag= (byte) (isOk ? 3 : 2);   // 1 waiting, 2 failed, 3 accepted
	
		// An acceptance before the option's SMS limit is reached goes back to waiting, so more
		// sends are needed. For example, with a limit of 2 and one send, the state returns to 1.
		// After the second send, an acceptance stays at 3.
		if (dirFlag==3 && tryCounts[saveVersion]<GameData.purchaseLimits[saveVersion]) {
			dirFlag=1;
			saveRecordStore();
		}
		
		if (dirFlag == 2) {
			// A failed send is taken back from the count, so it does not use up a try.
			--tryCounts[saveVersion];
			saveRecordStore();
		}
		
	}


	


	private void restartSession() {
		loadSaveRecord();
		setState(26, 2);
		player.busy=false;
		clearKeys();
	}
	
	private void handleMenuChoice(final int action) {
	
		switch (action) {
	
		case 5:
			if (dirFlag<3) {
				// The count wraps to 0 at the limit before it is incremented, so it always runs
				// from 1 to the limit.
				if (tryCounts[saveVersion]>=GameData.purchaseLimits[saveVersion]) tryCounts[saveVersion]=0;
				tryCounts[saveVersion]++;
				sendPurchaseSms();
				if (dirFlag==2 || tryCounts[saveVersion]>=GameData.purchaseLimits[saveVersion]) {
					setState(35, 2);
				}
			}
			break;
	
		case 6:
			confirmSelection();
			break;
		}
	}
	
	private void sendPurchaseSms() {
		dirFlag=1;
		
		// Gives a two-digit option number, such as "01" for saveVersion 0; option 9 gives "010".
		final String val = "0"+(saveVersion+1);
		String OEMString="";

		OEMString = "BILLING_APP_ID" + val+appId;
					
		canvas2.enqueue(GameData.smsTargets[GameData.smsTargetIndex[saveVersion]], OEMString, null);
		
		
	}
	
	private void handleSoftKey(final int action) {
		switch (action) {
	
		case 6:
			// Confirming is ignored during the first five ticks in the state.
			if (tickCount>5) {
				confirmSelection();
				return;
			}
			break;
	
		}
	}
	
	
	public void selectOption(final int index) {
		saveVersion=(byte)index;
		dirFlag=0;
	
		// Options 1, 2 and 6 to 9 skip the cooldown check. The others are refused with key 26 once
		// bought, and indices 6 to 9 never touch the six-entry cooldowns array.
		switch (saveVersion) {
	    case 1: 
		case 2: 
		case 6:
		case 7:
		case 8:
		case 9:
			break;
			
		default:
			if (cooldowns[saveVersion]>0) {
				queueKey(26);
				return;
			}
			break;
		}
		
		// Keeps the state to return to, unless selectOption is called again while already in the
		// purchase state.
		if (34 != currentState) delay=currentState;
		setState(34, 2);
	}
	
	public void retryLevel() {
		dirFlag=0;
		setState(counter, 2);
		// State 18 rebuilds the start menu but keeps cameraBase, then steps the menu through 0 and
		// 1.
		if (counter==18) {
			final byte k = cameraBase;
			initStartMenu();
			cameraBase=k;
			navigateMenu(0);
			navigateMenu(1);
		}
	}
	
	public void confirmSelection() {
		// Without a purchase (dirFlag 0 or 2), the fallback for each option runs instead of the
		// bought effect.
		if (dirFlag==2 || dirFlag==0) {
			if (saveVersion==1) {
				restartSession();
				delay=currentState;
			}
	
			if (saveVersion==3) {
				// Reads column 3 of the previous level's row, so levelBase must be at least 1
				// here.
				costValue=GameData.levelTable[(levelBase-1)*GameData.levelStride+3];
			}
	
			if (saveVersion==2) {
				endTurn();
				delay=22;
				ammo=0;
			}
		}
	
	
		if (dirFlag==3) {
	
			switch (saveVersion) {
			case 0:
				cooldowns[saveVersion]=1;
				applyAction(4);
				break;
	
			case 1:
	
				menuFlag=1;
	
				cooldowns[saveVersion]++;
	
				{
					player.hp=player.maxHp;
					player.recoverTime=50;
					player.speedY=0;
					player.speedX=0;
					moveUnit(player, -1);
				}
				
				// Sets both energies to 1000, the values that prompts 1 and 2 check for.
				energyLow=1000;
				energyHigh=1000;
				updateCost(5*1);
				ammo+=5*1;
				
				queueKey(27);
				
				// Makes the last marked slot active again and clears its mark before running
				// command 12.
				activeSlot=lastMarked;
				if (activeSlot>=0 && animFrames[activeSlot]!=0) {
					animFrames[activeSlot]=0;
					handleCommand(12);
				}


				
				pauseTicks=50;
				break;
	
			case 2:
				cooldowns[saveVersion]=1;
				menuMode2=0;
				refreshCell();
				break;
			case 3:
				cooldowns[saveVersion]=1;
	
	
				queueKey(13);
				levelBase++;
				computeStats();
				break;
	
			case 4:
				cooldowns[saveVersion]=1;
				subState=2;
	
				{
					// For each kind 0 to 2, a negative findIndex result is clamped to 0 and stored
					// in slotFlags. The kind's fixed tile is prepared and stored, and the cursor
					// is then stepped.
					byte[] tmp = new byte[] {0, 0, 0};
					for (int i=0; i<tmp.length; i++) {
	
						tmp[i]=(byte)findIndex(i);
						prepareTile(i);
	
	
						if (tmp[i]<0) tmp[i]=0;
						slotFlags[i]=tmp[i];
	
						storeSlot(i);
	
						stepCursor(2, i);
						stepCursor(3, i);
	
					}
	
					bonusSlot=(byte)tmp[0];		
					armorSlot=(byte)tmp[1];		
					activeSlot=(byte)tmp[2];		
	
				}
	
	
				updateHud(0);
				delay=22;
	
				break;
	
	
			case 5:
				cooldowns[saveVersion]=1;
				handleSlotAction(4);
				break;
			}
	
	
		}
	
		if (tryCounts[saveVersion]>=GameData.purchaseLimits[saveVersion]) {
			tryCounts[saveVersion]=0;
		}
		saveRecordStore();
		writeSaveRecord();
		setState(delay, 2);
		dirFlag=0;
		transitionId=-1;
		flag=true;
		dispatchInput();
	}

	
	/**
	 * Uses fixed rows instead of a roll. Kind 0 takes the minimum of item row 8, while kinds 1 and
	 * 2 take the upper bounds at elements 2 and 4 of row 8. A kind outside 0 to 2 throws on
	 * spawnWeapon.
	 */
	private void prepareTile(final int kind) {
		spawnKind=(byte)kind;
		final byte[][] spawnWeapon={{27, 5},{33, 2},{35, 2},};
		credits= randomOffset(spawnWeapon[kind][0], spawnWeapon[kind][1]);

		if (kind==0) {
			spawnIndex=8;

			spawnMinX=GameData.itemTable[8*GameData.itemStride+1];

		}
		else if (kind==1) {
			spawnIndex=17;
			spawnMinX=GameData.lineTable[8*GameData.lineStride+2];
			spawnMinY=GameData.lineTable[8*GameData.lineStride+4];

		}
		else if (kind==2) {
			spawnIndex=26;
			spawnMinX=GameData.enemyTable[8*GameData.enemyStride+2];
			spawnMinY=GameData.enemyTable[8*GameData.enemyStride+4];

		}



	}

	private static final String RECORD_NAME = "glue5_sms";

	/**
	 * Opens the store and, when it has no records, allocates the arrays: six ints, eight bytes and
	 * six bytes. It adds a one-byte placeholder so that record 1 exists, and saveRecordStore then
	 * overwrites it.
	 */
	public void initRecordStore2() {

		
		try {

			recordStore2 = RecordStore.openRecordStore(RECORD_NAME, true);

			if (recordStore2.getNumRecords() <= 0) {
				cooldowns = new int[6];
				recordExtras = new byte[8];
				tryCounts = new byte[6];
				final byte[] bs = new byte[1];
				recordStore2.addRecord(bs, 0, bs.length);
				saveRecordStore();
			}
			recordStore2.closeRecordStore();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes cooldowns, then recordExtras, then tryCounts into record 1; with the sizes allocated
	 * at creation this comes to 38 bytes. loadRecordStore reads them back in the same order.
	 */
	public void saveRecordStore() {

		DataOutputStream dos=null;

		try {
			recordStore2 = RecordStore.openRecordStore(RECORD_NAME, true);

			ByteArrayOutputStream baos=null;
			baos=new ByteArrayOutputStream();
			dos=new DataOutputStream(baos);


			
			for (int i=0; i<cooldowns.length; i++) {
				dos.writeInt(cooldowns[i]);
			}
			
			for (int i=0; i<recordExtras.length; i++) {
				dos.writeByte(recordExtras[i]);
			}

			
			for (int i=0; i<tryCounts.length; i++) {
				dos.writeByte(tryCounts[i]);
			}


			byte[] b=baos.toByteArray();
			recordStore2.setRecord(1, b, 0, b.length);

			dos.close();
			baos.close();
			recordStore2.closeRecordStore();

		} catch (Exception e) {
			e.printStackTrace();
		}



	}

	/**
	 * Fills the existing arrays by their lengths, so they must already be allocated. A short or
	 * missing record leaves them partly filled, and the error is only printed.
	 */
	public void loadRecordStore() {
		DataInputStream dis=null;
		
		try {
			recordStore2 = RecordStore.openRecordStore(RECORD_NAME, true);


			byte[] b=recordStore2.getRecord(1);
		
			ByteArrayInputStream bais=new ByteArrayInputStream(b);
			dis=new DataInputStream(bais);


			for (int i=0; i<cooldowns.length; i++) {
				cooldowns[i]=dis.readInt();
			}
			
			for (int i=0; i<recordExtras.length; i++) {
				recordExtras[i]=dis.readByte();
			}
			
			for (int i=0; i<tryCounts.length; i++) {
				tryCounts[i]=dis.readByte();
			}

			dis.close();
			bais.close();
			recordStore2.closeRecordStore();

		} catch (Exception e) {
			e.printStackTrace();
		}



	}


	

	
	private void restartScene() {
		setState(32, 2);
	}

	

	/**
	 * subState cycles 3, 2, 1 and back to 3: a spawn is rolled, then checked. Running out of ammo,
	 * or reaching state 0, ends the turn.
	 */
	private void updateSequence(int direction) {

		switch (subState) {

		case 0: {


			endTurn();
		}
		break;


		case 1: {


			// If findIndex(spawnKind) is not 0, play goes on only when option 2 has been bought;
			// otherwise option 2 is offered and the sequence waits.
			if (findIndex(spawnKind)==0 || cooldowns[2]>0) {

				refreshCell();
				subState=3;

				// menuMode2 set by option 2 spares one shot. An empty ammo count ends the turn
				// except in state 24.
				if (menuMode2==0) ammo--; 
				if (ammo<=0 
						&& currentState!=24
						) {
					endTurn();
				}
				menuMode2=0;

			}
			else {
				selectOption(2);
				return;
			}

		}
		break;


		case 2:
			subState=1;
			break;

		case 3: {
			menuMode2=0;

			if (ammo<=0) {
				subState=0;
				endTurn();
				return;
			}



			// levelIndex-1 is the table row base, so levelIndex must be at least 1.
			pickSpawnTile(levelIndex-1);

			subState=2;


		}
		break;



		}

	}


	private void resetGame() {
		setState(22, 2);
	}

}
