/*
 * Runs a game's state machine, where handlers take a key code and either call setState or change
 * shared fields directly. setState switches state at once, or stores a target and starts a fade
 * that commitPendingState completes once fadeStage reaches 2. It also manages three equipment
 * categories, each a set of parallel arrays with a cursor and a scroll window, and fills slots
 * from freshly rolled items. Level entry and turn ending move mapIndex forward. MIDI music plays
 * through the MIDP media API. Each tick, player input becomes actions, and every active sprite
 * gets hitboxes, a facing and an AI choice.
 */
package app.game;

import app.sms.SmsCallback;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameEngine implements SmsCallback
{

	public Codec renderer;

	/**
	 * Ticks spent in the current state; every state change resets it to 0, and while it is below
	 * 10 updateActors clears sprite AI actions other than 11.
	 */
	public int tickCount = -1;

	/**
	 * updateActors runs no sprite logic until this reaches 20.
	 */
	public int stageFrames = -1;

	public int baseX;

	/**
	 * Input waiting for applyResult; setState clears it to -1 so a key pressed before a state
	 * change does not act in the new state.
	 */
	int inputAction;

	/**
	 * Handlers compare their argument against these codes; code 4 is also accepted as a confirm
	 * key alongside KEY_FIRE.
	 */
	public static final byte KEY_FIRE = 5;

	public static final byte KEY_CANCEL = 6;

	public static final byte ACTION_CHEST = 14;

	public static final byte ACTION_NEXT = 17;

	public static final byte ACTION_MAP = 20;

	public static final byte ACTION_ATTACK = 32;

	public static final byte ACTION_DEFEND = 33;

	/**
	 * Changing this resets tickCount to 0, and entering a state listed in musicData sets
	 * dirtyKeys.
	 */
	public byte currentState;

	/**
	 * Holds the state that was left; an immediate setState does not record leaving state 9, and a
	 * committed fade does not record leaving the direction state.
	 */
	public byte prevState2;

	/**
	 * Target stored by setState with mask 0, applied by commitPendingState.
	 */
	public byte nextState2;

	/**
	 * State id that handleConfirm switches to.
	 */
	public byte direction;

	private byte[][] grid;

	public int cursorX;

	public int cursorY;

	final byte menuTop;

	final byte menuLeft;

	final byte menuWidth;

	final byte menuHeight;

	final byte menuGap;

	/**
	 * Default level for loadStage; checkBonus also needs it to be above 2.
	 */
	public byte levelIndex;

	/**
	 * Mode 1 moves the player with applyMove and sprites with decideAction; modes 1 and 7 change
	 * which level and frame enterLevel loads.
	 */
	public byte gameMode;

	/**
	 * updateActors uses these as the box {hpLimit, atkLimit, maxX, defLimit} and tests a
	 * pending-hit sprite's body box against it.
	 */
	public int hpLimit;

	public int maxX;

	public int atkLimit;

	public int defLimit;

	public byte actionCode;

	/**
	 * 0 means no fade; setState with mask 0 sets 1 and commitPendingState moves 2 to 3; while it
	 * is positive setState drops every request.
	 */
	public int fadeStage;

	public int transitionTimer;

	public boolean battleActive;

	public boolean bossDefeated;

	/**
	 * State ids for the main menu rows; the entry -1 opens the renderer menu instead of a state.
	 */
	private byte[] menuItems;

	/**
	 * Index of the selected menuItems entry, clamped to 0..length-1 without wrapping.
	 */
	public byte fuel;

	/**
	 * Screen row of the cursor, 0..3; the cursor is drawn at y = 90 + 50 * row.
	 */
	public byte menuSubIndex;

	/**
	 * First visible menu item, kept equal to fuel - menuSubIndex whenever the row clamps.
	 */
	public byte menuScroll;

	public byte menuDepth;

	private byte[] gameMenuItems;

	/**
	 * Selected gameMenuItems index; unlike fuel it wraps at both ends.
	 */
	public byte cameraBase;

	public Hero player;

	public Hero[] sprites;

	/**
	 * Action tables indexed by player.equipSlot: stateTable for key 4, cityTable for key 11 when
	 * player.kind is at most 9, castleTable above that.
	 */
	public byte[] stateTable;

	public byte[] cityTable;

	public byte[] castleTable;

	/**
	 * Three menu sprites rebuilt by createSprites; element 0 is the moving cursor.
	 */
	public Enemy[] buttons;

	public final byte buttonLimit;

	public Vector bullets;

	/**
	 * While set, handleMenuKey ignores every key.
	 */
	public boolean fadeActive;

	public byte menuMode;

	/**
	 * Player kind saved before switching to kind 6 and restored when switching back; handleCommand
	 * 12 also draws with attackCount - 3.
	 */
	public byte attackCount;

	public byte nextMode;

	/**
	 * Each counter triggers a special action when it reaches exactly 1000 (see action 13 in
	 * applyAction).
	 */
	public short energyLow;

	public short energyHigh;

	public final short energyCap;

	public final byte limitLow;

	public final byte limitHigh;

	/**
	 * Set to 1 or 2 by action 13; any non-zero value stops setActorAnimation from running in
	 * updateActors.
	 */
	public byte lockFlag;

	public short goldAmount;

	public final byte stageCount;

	public short elapsedTicks;

	public short bonus2;

	public byte selectState;

	public short hits;

	public byte waveIndex;

	public final byte waveLimit;

	public byte eventFlag;

	public byte talkState;

	/**
	 * enterLevel in mode 7 adds to it, and handleResult offers another roll while it is positive.
	 */
	public int ammo;

	public byte confirmFlag;

	public short[] pathPoints;

	public byte redrawFlag;

	/**
	 * One-shot level override read by enterLevel and endTurn; -1 means none, and both reset it to
	 * -1 after use.
	 */
	public int frameCount2;

	/**
	 * Set by handleResult: 2 when a new item was rolled, 3 when ammo remains, 0 when the turn
	 * ended.
	 */
	public byte subState;

	public byte menuMode2;

	private byte phase;

	private byte prevState;

	private final byte pageLimit;

	/**
	 * Selected slot per equipment category 0..2, moved by stepCursor.
	 */
	public byte[] slotFlags;

	/**
	 * First visible slot per category; stepCursor keeps slotFlags within [slotScroll, slotScroll +
	 * slotWindow - 1].
	 */
	public byte[] slotScroll;

	public byte slotWindow;

	public byte slotCount;

	public int[] valueTable;

	public byte exitFlag;

	public byte extraFlag;

	public boolean paused;

	/**
	 * Category 0 item data as parallel arrays indexed by slot; an entry of -1 marks an empty slot,
	 * which findIndex searches for.
	 */
	public byte[] itemIcons;

	public byte[] itemIconGrades;

	public int[] itemIconBonuses;

	public int[] itemIconMinX;

	/**
	 * Category 1 item data; unlike category 0 it also keeps a MinY value per slot.
	 */
	public byte[] itemNames;

	public byte[] itemNameGrades;

	public int[] itemNameBonuses;

	public int[] itemNameMinX;

	public int[] itemNameMinY;

	/**
	 * Category 2 item data, parallel to the arrays above; slotLocks can block a slot here.
	 */
	public byte[] downKeys;

	public byte[] downKeyGrades;

	public int[] downKeyBonuses;

	public int[] downKeyMinX;

	public int[] downKeyMinY;

	/**
	 * Equipped slot per category, set by updateHighlight; a negative activeSlot makes
	 * handleCommand 12 queue key 24.
	 */
	public byte bonusSlot;

	public byte armorSlot;

	public byte activeSlot;

	/**
	 * updateCost offsets its level row by this value.
	 */
	public byte levelBase;

	public int costValue;

	/**
	 * Entry position passed to moveToEntry when a level is entered.
	 */
	public byte entryCount;

	public short homeX;

	public short homeY;

	/**
	 * Set to 1 when the task ends; while it is non-zero, key 4 in autoMode does not fire
	 * attackTable2 events.
	 */
	private byte inputDebounce;

	public byte stageMode;

	public int mapIndex;

	public int taskEnd;

	public int[] routeX;

	public int[] routeY;

	/**
	 * castDirection, hasSkip and lastStep are requests that count when positive; endTurn consumes
	 * each one and resets it to -1.
	 */
	public byte castDirection;

	public byte hasSkip;

	public byte lastStep;

	/**
	 * When 0 or more, handleResult rolls the item with this index; when negative, it adds
	 * -nextLevel progress instead.
	 */
	public int nextLevel;

	public short[][] conditions;

	public short[][][] hitboxes;

	public int[] stats;

	public int lives;

	public int bestTimes;

	public byte cursorIndex;

	public byte pendingLoad;

	public byte animPhase;

	public byte heroAction;

	private int startMapIndex;

	public byte alive;

	public byte frameTick;

	public int titleTicks;

	public byte selection;

	/**
	 * Row eventIndex2, column 0 holds the value passed to handleAction2 when autoMode handles key
	 * 4.
	 */
	public short[][] attackTable2;

	public byte eventIndex2;

	public boolean autoMode;

	public byte animSpeed;

	/**
	 * The last rolled item: its category (0..2), index, grade and two stat values; storeSlot
	 * copies them into a slot.
	 */
	public byte spawnKind;

	public byte spawnIndex;

	public byte spawnGrade;

	public int bonus;

	public int spawnMinX;

	public int spawnMinY;

	/**
	 * A non-zero entry stops the matching category 2 slot from being equipped or used.
	 */
	public byte[] slotLocks;

	private Player musicPlayer;

	public boolean musicEnabled;

	/**
	 * playMusic sets the player level to volume * 10, so startGame's 4 becomes 40.
	 */
	public int volume;

	private VolumeControl volumeControl;

	public boolean dirtyKeys;

	/**
	 * State ids whose entry sets dirtyKeys.
	 */
	public byte[] musicData;

	private byte menuFlag;

	/**
	 * checkBonus reads entries 0, 2 and 4, and updateHighlight reads entry 5.
	 */
	public int[] itemCounts2;

	public byte saveVersion;

	public byte stepFlag;

	public String appId;

	/**
	 * axis 2 moves up and axis 3 moves down, wrapping at both ends. Example with slotCount 10 and
	 * slotWindow 4: up from 0 gives slot 9 and scroll 6; down from 5 with scroll 1 gives slot 6,
	 * and scroll rises to 6 - 4 + 1 = 3.
	 */
	private void stepCursor(final int axis, final int cat)
	{
		switch(axis) {
			case 2:
				if(--this.slotFlags[cat] < 0) {
					this.slotFlags[cat] = (byte)(this.slotCount - 1);
					this.slotScroll[cat] = (byte)(this.slotCount - this.slotWindow);
				}
				else if(this.slotScroll[cat] > this.slotFlags[cat]) {
					this.slotScroll[cat] = this.slotFlags[cat];
				}
			break;

			case 3:
				if(++this.slotFlags[cat] >= this.slotCount) {
					this.slotFlags[cat] = 0;
					this.slotScroll[cat] = 0;
				}
				else if(this.slotScroll[cat] < (this.slotFlags[cat] - this.slotWindow + 1)) {
					this.slotScroll[cat] = (byte)(this.slotFlags[cat] - this.slotWindow + 1);
				}
			break;
		}
	}

	/**
	 * Equips the selected slot of a category only when it holds an item (index 0 or more). A
	 * category 2 slot must also be unlocked. When itemCounts2[5] is 0, an item index above 18
	 * opens option 5 instead of being equipped.
	 */
	private void updateHighlight(final int cat)
	{
		switch(cat) {
			case 0:
				if(this.itemIcons[this.slotFlags[0]] >= 0) {
					this.bonusSlot = this.slotFlags[0];
				}
			break;

			case 1:
				if(this.itemNames[this.slotFlags[1]] >= 0) {
					this.armorSlot = this.slotFlags[1];
				}
			break;

			case 2:
				if(this.downKeys[this.slotFlags[2]] >= 0 && this.slotLocks[this.slotFlags[2]] == 0) {
					if(this.itemCounts2[5] == 0 && this.downKeys[this.slotFlags[2]] > 18) {
						this.selectOption(5);
						return;
					}
					else {
						this.activeSlot = this.slotFlags[2];
					}
				}
			break;
		}
	}

	/**
	 * Writes the spawn fields into the selected slot of the category, overwriting what was there;
	 * category 0 has no MinY array and leaves spawnMinY out.
	 */
	private void storeSlot(final int cat)
	{
		final byte index = this.slotFlags[cat];

		switch(cat) {
			case 0:
				this.itemIcons[index] = this.spawnIndex;
				this.itemIconGrades[index] = this.spawnGrade;
				this.itemIconBonuses[index] = this.bonus;
				this.itemIconMinX[index] = this.spawnMinX;
			break;

			case 1:
				this.itemNames[index] = this.spawnIndex;
				this.itemNameGrades[index] = this.spawnGrade;
				this.itemNameBonuses[index] = this.bonus;
				this.itemNameMinX[index] = this.spawnMinX;
				this.itemNameMinY[index] = this.spawnMinY;
			break;

			case 2:
				this.downKeys[index] = this.spawnIndex;
				this.downKeyGrades[index] = this.spawnGrade;
				this.downKeyBonuses[index] = this.bonus;
				this.downKeyMinX[index] = this.spawnMinX;
				this.downKeyMinY[index] = this.spawnMinY;
			break;
		}
	}

	private void onIdle(final int cat)
	{
	}

	private void openOptions2()
	{
		this.setState(21, 2);
	}

	/**
	 * Confirm keys return to the direction state immediately.
	 */
	private void handleConfirm(final int cat)
	{
		if(cat == 4 || cat == KEY_FIRE) {
			this.setState(this.direction, 2);
		}
	}

	private void handleBack(final int cat)
	{
		if(cat == KEY_CANCEL) {
			this.enterLevel();
			this.redrawFlag = 0;
		}
	}

	/**
	 * Rebuilds the current level and puts the player back at its entry. The entry position and the
	 * mode are captured first, so the steps after loadStage use the values in force when this was
	 * called. The order is loadStage, then drawPlayer at home, then moveToEntry. Per-level
	 * counters restart at 0.
	 */
	public void enterLevel()
	{
		this.menuFlag = 0;
		byte frame = this.player.kind;
		int lv = this.levelIndex;
		final byte pos = this.entryCount;
		final byte last = this.gameMode;

		if(this.gameMode == 1) {
			frame = this.heroAction;

			if(this.frameCount2 >= 0) {
				lv = this.frameCount2;
			}
		}

		if(this.gameMode == 7) {
			// Example: titleTicks 25 stores 24 in stats[4] and adds 4 ammo; ammo is added only
			// from titleTicks 22 up.
			this.stats[4] = this.titleTicks - 1;

			if((this.titleTicks - 1) > 20) {
				this.ammo += (this.titleTicks - 21);
			}
			lv = this.frameCount2;
		}

		this.loadStage(lv);
		this.drawPlayer(frame, this.homeX, this.homeY, 0);
		this.stageMode = 0;
		this.frameCount2 = -1;
		this.moveToEntry(pos);
		this.player.action = 0;
		this.player.actionTimer = 0;

		this.elapsedTicks = 0;
		this.bonus2 = 0;
		this.hits = 0;

		// Modes 1 and 7 continue through handleSelect(1); every other mode goes straight to state
		// 22.
		if(last == 1 || last == 7) {
			this.handleSelect(1);
		}
		else {
			this.setState(22, 2);
		}
	}

	private void handleNextKey(final int key)
	{
		if(key == KEY_CANCEL) {
			this.setState(27, 2);
		}
	}

	/**
	 * Keys 0 and 1 step cameraBase with wrapping and move cursor button 0 to y = 80 + 40 * index,
	 * for example y 160 for index 2.
	 */
	private void navigateMenu(final int key)
	{
		if(key == 0) {
			if(--this.cameraBase < 0) {
				this.cameraBase = (byte)(this.gameMenuItems.length - 1);
			}

			this.buttons[0].setFrame(27, 0, this.baseX, 80 + (this.cameraBase * 40), -1, 0, 1);
		}
		else if(key == 1) {
			if(++this.cameraBase >= this.gameMenuItems.length) {
				this.cameraBase = 0;
			}

			this.buttons[0].setFrame(27, 0, this.baseX, 80 + (this.cameraBase * 40), -1, 0, 1);
		}
		else if(key == KEY_FIRE || key == 4) {
			// Items 3, 7 and 34 run their own logic; any other item value is used directly as a
			// state id.
			switch(this.gameMenuItems[this.cameraBase]) {
				case 3:
					this.prepareStage();
					this.bossDefeated = true;
					this.handleSelect(2);
					this.menuFlag = 0;
				break;

				case 7:
					this.loadHelp();
				break;

				case 34:
					this.checkBonus();
				break;

				default:
					this.setState(this.gameMenuItems[this.cameraBase], 2);
				break;
			}
		}
		else if(key == KEY_CANCEL) {
			this.setState(this.gameMenuItems[0], 2);
		}
	}

	/**
	 * Offers option 4 only when itemCounts2[0] and itemCounts2[2] are both non-zero,
	 * itemCounts2[4] is 0 and levelIndex is above 2.
	 */
	private void checkBonus()
	{
		if(this.itemCounts2[0] * this.itemCounts2[2] == 0 || this.itemCounts2[4] > 0 || this.levelIndex <= 2) {
			return;
		}

		this.selectOption(4);
	}

	/**
	 * Command 12 switches the player's form. It is refused in mode 1 and while moveState is above
	 * 1. With no equipped category 2 slot, or a locked one, it queues key 24. After the form
	 * changes, the stats are recomputed.
	 */
	private void handleCommand(final int cmd)
	{
		switch(cmd) {
			case KEY_FIRE:
				this.initStartMenu();
			break;

			case KEY_CANCEL:
				this.refreshMenu();
			break;

			case 12:
				if(this.gameMode == 1) {
					return;
				}
				else if(this.player.moveState > 1) {
					return;
				}

				if(this.activeSlot < 0) {
					this.queueKey(24);
					return;
				}

				if(this.activeSlot >= 0 && this.slotLocks[this.activeSlot] != 0) {
					this.queueKey(24);
					return;
				}

				if(this.player.mountState == 0) {
					this.drawPlayer((this.attackCount - 3), this.player.posX, this.player.posY, 1);
				}
				else {
					this.drawPlayer(this.player.kind + 3, this.player.posX, this.player.posY, 1);
				}
				this.computeStats();
			break;

			case 14:
				if(this.itemCounts2[4] == 0) {
					this.checkBonus();
				}
			break;
		}
	}

	private void openInventory2()
	{
		this.setState(31, 2);
		this.subState = 4;
	}

	/**
	 * Only confirm keys act; the route, conditions and bonus of the finished step are cleared
	 * before the next step.
	 */
	private void handleResult(final int key)
	{
		if(key != KEY_FIRE && key != 4) {
			return;
		}

		this.stageMode = 0;
		this.routeX = null;
		this.routeY = null;
		this.conditions = (short[][])null;
		this.bonus = 0;

		if(this.nextLevel >= 0) {
			this.loadSprite(this.nextLevel);
			this.menuMode2 = 2;
			this.restartScene();
			this.subState = 2;
		}
		else {
			this.addProgress(-this.nextLevel);

			if(this.ammo > 0) {
				this.subState = 3;
				this.menuMode2 = 0;
				this.restartScene();
			}
			else {
				this.subState = 0;
				this.endTurn();
			}
		}
	}

	/**
	 * Values 0-8 pick weapons, 9-17 armor and 18-26 items, and index is rebased into its own
	 * table. For example, 11 reads armor row 2 at offset 2 * armorStatSize. Columns 1-2 (and 3-4)
	 * are the min and max given to lerp. Values above 26 set only spawnIndex.
	 */
	private void loadSprite(int lv)
	{
		int index;
		this.spawnIndex = (byte)lv;
		index = this.spawnIndex;

		if(lv < 9) {
			this.spawnKind = 0;
			this.spawnMinX = this.lerp(GameData.weaponStats[(index * GameData.weaponStatSize) + 1], GameData.weaponStats[(index * GameData.weaponStatSize) + 2]);
			this.restoreSprites();
		}
		else if(lv >= 9 && lv < 18) {
			index -= 9;
			this.spawnMinX = this.lerp(GameData.armorStats[(index * GameData.armorStatSize) + 1], GameData.armorStats[(index * GameData.armorStatSize) + 2]);
			this.spawnMinY = this.lerp(GameData.armorStats[(index * GameData.armorStatSize) + 3], GameData.armorStats[(index * GameData.armorStatSize) + 4]);
			this.spawnKind = 1;
			this.loadSpawnAreas();
		}
		else if(lv >= 18 && lv < 27) {
			index -= 18;
			this.spawnKind = 2;
			this.spawnMinX = this.lerp(GameData.itemStats[(index * GameData.itemStatSize) + 1], GameData.itemStats[(index * GameData.itemStatSize) + 2]);
			this.spawnMinY = this.lerp(GameData.itemStats[(index * GameData.itemStatSize) + 3], GameData.itemStats[(index * GameData.itemStatSize) + 4]);
			this.loadSpawnPoints();
		}
	}

	/**
	 * Stores the rolled item in the first empty slot of its category. It points slotFlags at that
	 * slot for storeSlot and then restores the player's selection. When the category is full, menu
	 * item spawnKind + 3 is set instead.
	 */
	private void refreshCell()
	{
		final byte cell = (byte)this.findIndex(this.spawnKind);

		if(cell == -1) {
			this.setMenuItem(this.spawnKind + 3);
		}
		else {
			final byte cat = this.slotFlags[this.spawnKind];
			this.slotFlags[this.spawnKind] = cell;
			this.storeSlot(this.spawnKind);
			this.slotFlags[this.spawnKind] = cat;
		}
	}

	// 40% of the way from a to b
	private int lerp(int a, int b)
	{
		// Integer division truncates toward zero: lerp(10, 60) is 30 and lerp(60, 10) is 40.
		return a + (((b  - a) * 40) / 100);
	}

	private int findIndex(final int field)
	{
		switch(field) {
			case 0:
				return this.indexOfByte(this.itemIcons, -1);

			case 1:
				return this.indexOfByte(this.itemNames, -1);

			case 2:
				return this.indexOfByte(this.downKeys, -1);
		}

		return -1;
	}

	/**
	 * Returns the first matching index, or -1. A byte -1 equals the int -1 after widening, so
	 * empty slots are found.
	 */
	private int indexOfByte(final byte[] data, final int test)
	{
		for(int i = 0; i < data.length; i++) {
			if(data[i] == test) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Starts from startMapIndex and saves before advancing. A pending skip wins and returns at
	 * once to state 22, bypassing the end check. Otherwise the index moves by lastStep or by 1;
	 * for example, start 4 with lastStep 3 gives 7.
	 */
	private void endTurn()
	{
		this.mapIndex = this.startMapIndex;
		this.writeSaveRecord();

		if(this.hasSkip > 0) {
			this.mapIndex += (int)this.hasSkip;
			this.hasSkip = -1;
			this.setState(22, 2);
			return;
		}

		if(this.lastStep > 0) {
			this.mapIndex += this.lastStep;
			this.lastStep = -1;
		}
		else {
			this.mapIndex++;
		}

		// On reaching taskEnd the index steps back to the last entry and bestTimes becomes lives *
		// 100 / hp; for example, 3 lives and hp 150 give 2.
		if(this.mapIndex == this.taskEnd) {
			this.bestTimes = (this.lives * 100) / this.player.hp;
			this.inputDebounce = 1;
			this.mapIndex--;
			this.exitFlag = 0;
		}

		// A pending cast reloads the level. frame is read before player.kind is replaced in mode
		// 1.
		if(this.castDirection > 0) {
			this.castDirection = -1;
			byte frame = this.player.kind;
			int level = this.levelIndex;
			final byte pos = this.entryCount;

			if(this.gameMode == 1) {
				this.player.kind = this.heroAction;

				if(this.frameCount2 >= 0) {
					level = this.frameCount2;
					this.frameCount2 = -1;
				}
			}

			if(this.stageMode == 3) {
				this.stageMode = 0;
			}

			this.loadStage(level);
			this.drawPlayer(frame, this.homeX, this.homeY, 0);
			this.moveToEntry(pos);

			// With no pending load, control goes to handleSelect(1) and mapIndex returns to
			// startMapIndex without entering state 22.
			if(this.pendingLoad == 0) {
				this.handleSelect(1);
				this.mapIndex = this.startMapIndex;
				return;
			}
			this.nextLevel = -1;
		}
		else {
			this.moveToEntry(this.entryCount);
			this.player.posX = this.homeX;
			this.player.posY = this.homeY;
		}

		this.setState(22, 2);
	}

	/**
	 * The scroll changes only when the row clamps at 0 or 3, and that triggers a fade of -5 or 5.
	 * Example with 6 items, fuel 3 and row 3: pressing down gives fuel 4, row 3 and scroll 1, and
	 * starts the fade.
	 */
	private void handleMenuKey(final int dir)
	{
		if(this.fadeActive) {
			return;
		}

		switch(dir) {
			case 0:
				if(--this.fuel < 0) {
					this.fuel = 0;
				}

				if(--this.menuSubIndex < 0) {
					this.menuSubIndex = 0;

					if(this.menuScroll != this.fuel - this.menuSubIndex) {
						this.menuScroll = (byte)(this.fuel - this.menuSubIndex);
						this.startFade(0, -5);
					}
				}

				this.buttons[0].setFrame(27, 0, this.baseX, 90 + (this.menuSubIndex * 50), -1, 0, 1);
			break;

			case 1:
				if(++this.fuel >= this.menuItems.length) {
					this.fuel = (byte)(this.menuItems.length - 1);
				}

				if(++this.menuSubIndex > 3) {
					this.menuSubIndex = 3;

					if(this.menuScroll != this.fuel - this.menuSubIndex) {
						this.menuScroll = (byte)(this.fuel - this.menuSubIndex);
						this.startFade(0, 5);
					}
				}

				this.buttons[0].setFrame(27, 0, this.baseX, 90 + (this.menuSubIndex * 50), -1, 0, 1);
			break;

			case 4:
			case KEY_FIRE:
				// Items 5 and 22 behave differently depending on bossDefeated; item 22 is refused
				// with queueKey(0) until it is set.
				switch(this.menuItems[this.fuel]) {
					case -1:
						this.renderer.openMenu();
					break;

					case 5:
						if(!this.bossDefeated) {
							this.phase = 1;
							this.startTask();
						}
						else {
							this.bossDefeated = true;
							this.setState(this.menuItems[this.fuel], 2);
						}
					break;

					case 7:
						this.loadHelp();
					break;

					case 22:
						if(!this.bossDefeated) {
							this.queueKey(0);
							return;
						}
						else {
							this.phase = 0;
							this.startTask();
						}
					break;

					default:
						this.setState(this.menuItems[this.fuel], 2);
					break;
				}
			break;

			case KEY_CANCEL:
				// Uses mask 0, so state 3 arrives after a fade.
				this.setState(3, 0);
			break;
		}
	}

	private void handleSetup(final int key)
	{
		if(key == 4) {
			this.resetMenuCursor();
			this.createSprites();
		}
	}

	private void createSprites()
	{
		this.setState(4, 2);
		this.buttons = new Enemy[3];

		for(int i = 0; i < this.buttons.length; i++) {
			this.buttons[i] = new Enemy();
		}

		// Row y matches handleMenuKey's 90 + 50 * row; the other two buttons stay at fixed
		// heights.
		this.buttons[0].setFrame(27, 0, this.baseX, 90 + (this.menuSubIndex * 50), -1, 0, 1);
		this.buttons[1].setFrame(27, 2, this.baseX, 50, -1, 0, 1);
		this.buttons[2].setFrame(27, 4, this.baseX, 270, -1, 0, 1);
	}

	private void resetMenuCursor()
	{
		this.fuel = 0;
		this.menuSubIndex = 0;

		// After the boss is defeated, the cursor starts on item 1.
		if(this.bossDefeated) {
			this.fuel = 1;
			this.menuSubIndex = 1;
		}

		this.menuScroll = 0;
		this.menuDepth = 0;
	}

	/**
	 * Cancel starts with music off at volume 0; a confirm key starts with music on at volume 4.
	 * Other keys do nothing.
	 */
	private void startGame(final int key)
	{
		if(key != KEY_FIRE && key != 4) {
			if(key == KEY_CANCEL) {
				this.currentState = 1;
				this.tickCount = 0;
				this.volume = 0;
				this.musicEnabled = false;
				this.volume = 0;
				this.initRecordStore();
				this.initRecordStore2();
				this.renderer.refresh();
			}
			return;
		}

		this.currentState = 1;
		this.tickCount = 0;
		this.musicEnabled = true;
		this.volume = 4;
		this.initRecordStore();
		this.initRecordStore2();
		this.renderer.refresh();
	}

	/**
	 * mask 0 stores the target and starts a fade instead of switching. Any other mask switches at
	 * once. Requests made while a fade is active are dropped, not queued.
	 */
	private void setState(final int key, final int mask)
	{
		if(this.fadeStage > 0) {
			return;
		}

		this.inputAction = -1;

		if(mask == 0) {
			this.nextState2 = (byte)key;
			this.transitionTimer = 0;
			this.fadeStage = 1;
			return;
		}

		if(this.currentState != 9) {
			this.prevState2 = this.currentState;
		}

		this.currentState = (byte)key;
		this.tickCount = 0;

		if(containsByte(this.currentState, this.musicData)) {
			this.dirtyKeys = true;
		}
	}

	/**
	 * Runs once fadeStage has reached 2 and advances it to 3, so the target is applied only once
	 * per fade.
	 */
	private void commitPendingState()
	{
		if(this.fadeStage == 2) {
			if(this.nextState2 != this.currentState) {
				if(this.currentState != this.direction) {
					this.prevState2 = this.currentState;
				}
				this.currentState = this.nextState2;
			}
			this.fadeStage = 3;
			this.tickCount = 0;

			if(containsByte(this.currentState, this.musicData)) {
				this.dirtyKeys = true;
			}
		}
	}

	/**
	 * id -1 stops playback even when music is disabled. Otherwise, the old player is closed before
	 * a new one is built from /data/mid/<id>.mid, and the new one is realized and given the volume
	 * but not started; startMusic plays it. Exceptions are printed and leave the previous player
	 * closed.
	 */
	void playMusic(int id)
	{
		if(id == -1) {
			this.stopPlayer();
			return;
		}
		else if(!this.musicEnabled) {
			return;
		}

		try {
			InputStream is = null;
			is = this.getClass().getResourceAsStream(new StringBuffer().append("/data/mid/").append(id).append(".mid").toString());

			if(this.musicPlayer != null) {
				this.musicPlayer.close();
				this.musicPlayer = null;
				this.renderer.refresh();
			}

			this.musicPlayer = Manager.createPlayer(is, "audio/midi");
			this.musicPlayer.realize();
			this.volumeControl = (VolumeControl)((Controllable)this.musicPlayer).getControl("VolumeControl");
			this.volumeControl.setLevel(this.volume * 10);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must follow playMusic; a loop count of -1 repeats indefinitely, and failures are ignored.
	 */
	public void startMusic()
	{
		try {
			if(this.musicEnabled) {
				this.musicPlayer.setLoopCount(-1);
				this.musicPlayer.start();
			}
		}
		catch(Exception e) {
		}
	}

	/**
	 * No input is processed while the player is dead or no battle is running.
	 */
	private void applyResult()
	{
		if(this.player.hp <= 0 || !this.battleActive) {
			 return;
		}

		if(this.gameMode != 1) {
			this.applyAction(this.inputAction);
		}
		else {
			this.applyMove(this.inputAction);
		}
	}

	private void applyAction(final int action)
	{
		switch(action) {
			// With no input, the idle action follows moveState: 2, 3 and 4 give 15, 16 and 17, and
			// any other value gives 0.
			case 0xFFFFFFFF:
				if(this.player.moveState == 2) {
					this.player.action = 15;
				}
				else if(this.player.moveState == 3) {
					this.player.action = 16;
				}
				else if(this.player.moveState == 4) {
					this.player.action = 17;
				}
				else {
					this.player.action = 0;
				}
			break;

			case 0:
				this.player.action = 1;
				this.player.moveDir = 1;
			break;

			case 1:
				this.player.action = 1;
				this.player.moveDir = 3;
			break;

			case 2:
				// Pressing toward the current facing while standing at moveState 1 with energy
				// saves the kind and switches to kind 6. Turning around while in kind 6 restores
				// the saved kind, plays action 21 and leaves moveDir unchanged.
				this.prevState = this.player.facing;

				if(this.player.moveState <= 1) {
					 this.player.facing = 1;
				}

				this.player.action = 1;

				if(this.player.mountState == 0 && !this.autoMode) {
					if(this.prevState == 1) {
						if(this.player.kind != 6 && this.player.moveState == 1 && this.player.energy > 0) {
							this.attackCount = this.player.kind;
							this.drawPlayer(6, this.player.posX, this.player.posY, 1);
						}
					}
					else if(this.player.kind == 6) {
						this.drawPlayer(this.attackCount, this.player.posX, this.player.posY, 1);
						this.player.facing = 0;
						this.player.action = 21;
						break;
					}
				}
				 this.player.moveDir = 0;
			break;

			case 3:
				this.prevState = this.player.facing;

				if(this.player.moveState <= 1) {
					 this.player.facing = 0;
				}

				this.player.action = 1;

				if(this.player.mountState == 0 && !this.autoMode) {
					if(this.prevState == 0) {
						if(this.player.kind != 6 && this.player.moveState == 1 && this.player.energy > 0) {
							this.attackCount = this.player.kind;
							this.drawPlayer(6, this.player.posX, this.player.posY, 1);
						}
					}
					else if(this.player.kind == 6) {
						this.drawPlayer(this.attackCount, this.player.posX, this.player.posY, 1);
						this.player.facing = 1;
						this.player.action = 21;
						break;
					}
				}
				 this.player.moveDir = 2;
			break;

			case 4:
				// autoMode handles key 4 through the current event only when one is set and no
				// debounce is pending.
				if(this.autoMode && this.eventIndex2 >= 0 && this.inputDebounce == 0) {
					this.handleAction2(this.attackTable2[this.eventIndex2][0]);
				}
				else {
					this.player.action = this.stateTable[this.player.equipSlot];
				}
			break;

			case 10:
				// In mode 7 this returns before the clearing step at the end, so confirmFlag keeps
				// its value.
				if(this.gameMode == 7) {
					return;
				}
				this.confirmFlag = 1;
			break;

			case 11:
				if(this.player.moveState == 6) {
					 this.player.action = 0;
					 return;
				}

				if(this.player.kind <= 9) {
					this.player.action = this.cityTable[this.player.equipSlot];
				}
				else {
					this.player.action = this.castleTable[this.player.equipSlot];
				}

				// Action 6 requires spending energy; when trySpendEnergy fails, the player stays
				// idle.
				if(this.player.action == 6 && !this.trySpendEnergy()) {
					this.player.action = 0;
				}
			break;

			case 12:
			case 14:
			break;

			case 13:
				// Only acts while eventFlag is negative. A full energyHigh takes precedence and
				// empties both counters. A full energyLow takes energyHigh's value, and energyHigh
				// resets to 0.
				if(this.eventFlag >= 0) {
					return;
				}

				if(this.player.mountState == 0 && this.player.kind == 6) {
					this.drawPlayer(this.attackCount, this.player.posX, this.player.posY, 1);
				}

				if(this.energyHigh == 1000) {
					this.player.action = 11;
					this.energyHigh = 0;
					this.energyLow = 0;
					this.lockFlag = 2;
					this.player.moveState = 1;
					this.moveUnit(this.player, -1);
				}
				else if(this.energyLow == 1000) {
					this.player.action = 10;
					this.energyLow = this.energyHigh;
					this.energyHigh = 0;
					this.lockFlag = 1;
					this.player.moveState = 1;
					this.moveUnit(this.player, -1);
				}
				else {
					this.player.action = 0;
				}
			break;

			default:
				this.player.action = 0;
			break;
		}

		// Any other action clears confirmFlag, so it lasts only while key 10 is the current input.
		if(action != 10) {
			this.confirmFlag = 0;
		}
	}

	public void updateCost(int a)
	{
		// Row index levelBase + a - 1, capped at 99; for example, levelBase 98 with a = 5 gives
		// 102, capped to 99. The cost is column 3 of that row.
		a = (this.levelBase + a) - 1;

		if(a > 99) {
			 a = 99;
		}

		this.costValue = GameData.levelStats[(a * GameData.levelStatSize) + 3];
	}

	public void applyMove(final int direction)
	{
		switch(direction) {
			case 0:
				// Keys 0 and 1 move at full speed only while moveState is at most 1; keys 2 and 3
				// always move at half speed, so speed 7 gives 3.
				if(this.player.moveState <= 1) {
					this.player.posX += this.player.speed;
				}
				this.player.action = 1;
				this.player.moveDir = 1;
			break;

			case 1:
				if(this.player.moveState <= 1) {
					this.player.posX += this.player.speed;
				}
				this.player.action = 1;
				this.player.moveDir = 3;
			break;

			case 2:
				this.player.posX += this.player.speed >> 1;
				this.player.action = 1;
				this.player.moveDir = 0;
			break;

			case 3:
				this.player.action = 1;
				this.player.posX += this.player.speed >> 1;
				this.player.moveDir = 2;
			break;


			case 4:
				this.player.action = this.stateTable[this.player.equipSlot];
			break;

			default:
				this.player.action = 0;
			break;
		}
	}

	public static byte indexOfKey(final int key, final byte[] frame)
	{
		for(int i = 0; i < frame.length; i++) {
			if(key == frame[i]) {
				return (byte)i;
			}
		}

		return -1;
	}

	/**
	 * Integer.MIN_VALUE stays negative, because negating it overflows back to itself.
	 */
	public static int absInt(int a)
	{
		if(a < 0) {
			a *= -1;
		}

		return a;
	}

	public int minInt(final int a, final int b)
	{
		return a > b ? b : a;
	}

	/**
	 * Player hitboxes are computed every tick. Sprite logic waits until a battle is active and
	 * stageFrames reaches 20, and it skips inactive sprites and those in action 14. r is compared
	 * against percent thresholds in the AI.
	 */
	private void updateActors()
	{
		if(!this.player.active) {
			return;
		}

		this.computeHitboxes(this.player, -1);

		if(!this.battleActive || this.stageFrames < 20) {
			return;
		}

		int r = 0;
		int dx = 0;
		int dy = 0;

		for(int i = 0; i < this.sprites.length; i++) {
			if(this.sprites[i].action == 14 || !this.sprites[i].active) {
				continue;
			}

			this.computeHitboxes(this.sprites[i], i);

			if(i == 0) {
				this.checkTriggerFor(this.sprites[i]);
			}

			dx = absInt(this.sprites[i].posX - this.player.posX);
			dy = absInt(this.sprites[i].posY - this.player.posY);
			r = randomOffset(0, 100);

			// In mode 1 decideAction makes the whole choice, and the facing, cooldown and hit
			// rules below are skipped.
			if(this.gameMode == 1) {
				this.decideAction(this.sprites[i], i, dx, dy, r);
				continue;
			}

			// A sprite turns only while it is not moving, and only when the player is outside its
			// left-right span.
			if(this.sprites[i].moveState <= 1) {
				if(this.sprites[i].left > this.player.posX) {
					this.sprites[i].facing = 1;
				}
				else if(this.sprites[i].right < this.player.posX) {
					this.sprites[i].facing = 0;
				}
			}

			if(this.sprites[i].status == 4) {
				this.sprites[i].action = 0;
				continue;
			}

			if(this.sprites[i].cooldown < 0) {
				this.sprites[i].aiAction = 0;
			}

			if(this.tickCount < 10 && this.sprites[i].aiAction != 11) {
				this.sprites[i].aiAction = 0;
			}

			// A pending hit forces aiAction 1 every tick, and the flag clears once the body box
			// overlaps the limit box.
			if(this.sprites[i].hitPending) {
				if(boxesOverlap(new int[]{this.hpLimit, this.atkLimit, this.maxX, this.defLimit}, this.sprites[i].getBodyBox())) {
					this.sprites[i].hitPending = false;
				}
				this.sprites[i].aiAction = 1;
			}

			// While lockFlag is set the animation choice is skipped, but updateAi still runs.
			if(this.lockFlag == 0) {
				this.setActorAnimation(this.sprites[i], i, dx, dy, r);
			}
			this.updateAi(this.sprites[i], i, dx, dy, r);
		}
	}

	/**
	 * Applies only to aiType 3. In phase 0, a last action of 12 or 20 gives action 19. Otherwise,
	 * once the cooldown is negative, the action resets to 0 and the class decides. Example: class
	 * 6 with r 30, dy 3 and dx 70 gives 18. Classes 7 and 8 first give 21 when r is below 20 or
	 * 40. Other classes stay at 0.
	 */
	public void setActorAnimation(Hero hero, final int index, final int dx, final int dy, final int r)
	{
		if(hero.aiType != 3) {
			return;
		}

		if(hero.aiPhase == 0 && (hero.lastAction == 12 || hero.lastAction == 20)) {
			hero.aiAction = 19;
		}
		else if(hero.cooldown < 0) {
			hero.aiAction = 0;

			switch(hero.enemyClass) {
				case 6:
					if(r < 60) {
						if(dy < 6 && dx < 60) {
							hero.aiAction = 17;
						}
						else if(dy < 4 && dx >= 60) {
							hero.aiAction = 18;
						}
					}
				break;

				case 7:
					if(r < 60) {
						if(r < 20) {
							hero.aiAction = 21;
						}
						else if(dy < 6 && dx < 80) {
							hero.aiAction = 17;
						}
						else if(dy < 4 && dx >= 80) {
							hero.aiAction = 18;
						}
					}
				break;

				case 8:
					if(r < 70) {
						if(r < 40) {
							hero.aiAction = 21;
						}
						else if(dy < 6 && dx < 80) {
							hero.aiAction = 17;
						}
						else if(dy < 4 && dx >= 80) {
							hero.aiAction = 18;
						}
					}
				break;
			}
		}
	}
}
