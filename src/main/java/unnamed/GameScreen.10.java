package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	volatile int runState;
	// Pairs of sound resource name and content type, indexed by sound id
	public static final String[] labels;
	public static final String[][] textTable;
	public static final int[][][] frameData;
	public static final int[] frameCounts;
	public static final int[][][] tileMap2;
	public static final int[][] stageTable;
	public static final short[][][] tileData;
	public static final int[][][][] animationTable;
	public static final int[][] routeTable;
	public static final int[] bgmList;
	protected static SpriteSet defaultSprites;
	private static char[][] cachedTexts;
	static GameScreen instance;
	private static Random random;
	private static SpriteSet activeSprites;
	private static int[] charWidths;
	private static GameScreen activeScreen;
	private static int[] sharedValues;
	private static int[][] cellTable;
	private static char[] leftLabel;
	private static char[] rightLabel;
	private static short[] commandBuffer;
	private static short[] blockData;
	private static int[][] coordTable;
	private static int[] goalValues;
	private static boolean soundEnabled;
	private static int[] itemCounts;
	private static int pendingAction;
	private static int[] storedValues;
	private static int lineHeight;
	private static int menuSpacing;
	private static int menuMargin;
	private static int layoutFlags;
	public static long[] timestamps;
	public static boolean featureFlag;
	public static boolean clockStopped;
	public static boolean endingActive;
	public static boolean gameCompleted;
	public static boolean[][] visitedFlags;
	public static int[] currentItem;
	public static int creditStep;
	public static int chapterIndex;
	public static boolean stateFlag;
	public static SpriteSet awardSprites;
	protected int menuCursor;
	private int slotIndex;
	private boolean[] optionFlags;
	private boolean ended;
	private int defaultTop;
	private boolean audioOn;
	private boolean canAct;
	private int panelOffset;
	private int currentTop;
	private int expandedTop;
	private int menuLevel;
	private char[][] currentMenu;
	private char[] headerText;
	private int panelWidth;
	private boolean canExpand;
	private int roomState;
	private boolean blinkOn;
	private char[] playerName;
	private int dialogTimer;
	private int contentTop;
	private int dialogStep;
	private int actionCount;
	private int attemptCount;
	private long idleMillis;
	private int flagBits;
	private int screenMode;
	private int remainingCount;
	private int bonusLevel;
	private int blinkTimer;
	private int tickCount;
	private int energy;
	private int pageIndex;
	private int soundIndex;
	private int lifeCount;
	private int bonusLevel2;
	private int sessionStage;
	private int messageCount;
	public byte[][] boardBytes;
	public int elapsedMs;
	public int[][] actorLayout;
	public SpriteSet statusSprites;
	public int[][] actorEvents;
	public int idleCount;
	public boolean dataLoaded;
	public SpriteSet buttonSprites;
	public int frameIndex;
	public int vibrationLevel;
	public char[] bodyText;
	public char[][] bodyTexts;
	public char[][] titleTexts;
	public boolean[] boldFlags;
	public SpriteSet[] fonts;
	public int[] fontOffsets;
	public Player[] players;
	public boolean[] playerActive;
	public int[] actorTargets;
	public Object lock2;
	public int width;
	public int height;
	byte[] rawData;
	SpriteSet[] layerMaps;
	int[] alphas;
	int holdTime;
	long deadline;
	boolean messageOpen;
	int activeTrack;
	int messageScroll;
	int messageCursor;
	// Fade level in fixed point with 12 fraction bits
	int fadeTimer;
	int scrollStep;
	int fadeAnchor;

	protected final void initLayout() {
		if (menuLevel == 0) {
			currentMenu = null;
		}
		resetHeader();
		bodyText = null;
		messageOpen = false;
		messageScroll = 0;
		messageCursor = 0;
		bodyTexts = new char[5][];
		titleTexts = new char[5][];
		boldFlags = new boolean[5];
		fonts = new SpriteSet[5];
		fontOffsets = new int[5];
		messageCount = 0;
		// A tile value of 1 gives the full width. Otherwise 37 pixels are kept as a side panel.
		if (tileValueAt(currentRow(), currentCol()) == 1) {
			panelOffset = 0;
			panelWidth = this.width;
		} else {
			panelOffset = 37;
			panelWidth = this.width - panelOffset;
		}
		int offset = buttonSprites.getOffset(5);
		short[] data = buttonSprites.getData();
		short extra;
		// data[92] is added only when data[1] exceeds 11.
		if (11 < data[1]) {
			extra = data[92];
		} else {
			extra = 0;
		}
		defaultTop = offset + extra;
		contentTop = defaultTop;
	}

	public final void setMenuVisible(boolean trueOn) {
		// Expanding requires canExpand, collapsing is always allowed. Layout is recomputed only on
		// a change.
		if ((canExpand == true) || (trueOn == false)) {
			if (ended != trueOn) {
				if (trueOn) {
					panelOffset = 0;
				} else {
					panelOffset = 37;
				}
				panelWidth = this.width - panelOffset;

				refreshHeader(headerText);

				if (trueOn) {
					currentTop = expandedTop;
					contentTop = expandedTop + buttonSprites.getOffset(20);
				} else {
					currentTop = defaultTop;
					contentTop = defaultTop;
				}
			}
			ended = trueOn;
		}
	}

	public final void playSound(int id) {
		// Calls within 300 ms of the last accepted call are dropped. A deadline of -1 means no
		// sound has played yet.
		if ((deadline != -1) && (System.currentTimeMillis() - deadline <= 300)) {
			return;
		}
		deadline = System.currentTimeMillis();
		if (hasPlayer(id)) {
		} else if (labels[id << 1] == "") {
			return;
		} else if (!createPlayer(readResource(labels[id << 1]), labels[(id << 1) + 1], id)) {
			return;
		}

		// Player 10 is stopped and rewound before any new sound starts.
		setPlayerPaused(10, true);

		boolean isEnding = false;
		if ((id == 0) || (id == 1) || (id == 2) || (id == 3) || (id == 4) || (id == 5) || (id == 6) || (id == 7)) {
			isEnding = true;
		}

		// Ids 1 and 4 to 7 get a loop count of -1, which loops without end in MMAPI. Ids 0, 2 and
		// 3 keep their loop count.
		if ((isEnding) && (id != 0) && (id != 2) && (id != 3)) {
			controlPlayer(8, id, -1);
		}

		startPlayer(id, 0);
	}

	public final void stopAllPlayers() {

		// The 200 ms pause comes before the 18 player slots are stopped, state-changed and
		// cleared.
		startPlayers();

		try {
			Thread.sleep(200);
		} catch (Exception localException) {
		}
		for (int i = 0; i < 18; i++) {
			synchronized (lock2) {
				if ((i >= 0)) {
					setPlayerPaused(i, true);
					Player player = getPlayer(i);
					if (player != null) {
						changePlayerState(player, 12);
					}
					players[i] = null;
				}
			}
		}
	}

	public void setPlayerPaused(int id, boolean reset) {
		if ((id >= 0)) {
			synchronized (lock2) {
				Player player = getPlayer(id);
				if (player != null) {
					int index = indexOfPlayer(player);
					// Only a STARTED player (state 400) is touched. With reset it is rewound to 0
					// and marked inactive. Without reset it is marked active so it can be resumed.
					if (player.getState() == 400) {
						changePlayerState(player, 16);
						if (reset) {
							controlPlayer(6, id, 0L);
							playerActive[index] = false;
						} else {
							playerActive[index] = true;
						}
					}
				}
			}
		}
	}

	public final void startPlayer(int id, int delay) {
		if (!hasFlag(1)) {
			return;
		}
		synchronized (lock2) {
			Player player = null;
			if ((id >= 0)) {
				// A player that is already STARTED is not restarted. Start failures are ignored.
				if (players[id].getState() != 400) {
					player = players[id];
				}
				if (player != null) {
					try {
						changePlayerState(player, 2);
						player.start();
					} catch (Exception localException) {
					}
				}
			}
		}
	}

	/**
	 * Returns indices in ascending order. Visited entries, entries in the sprite table and the
	 * current item's entry are left out. Returns null, never an empty array, when no flags exist
	 * or nothing qualifies.
	 */
	public final int[] getUnlockedIndices(int stage) {
		if (visitedFlags[stage] != null) {
			int[] temp = new int[visitedFlags[stage].length];
			int j = 0;
			for (int i = 0; i < temp.length; i++) {
				boolean isInItemList = false;
				if ((currentItem != null) && (spawnCountAt(timerAt(i)) == currentItem[1])) {
					isInItemList = true;
				}
				if ((visitedFlags[stage][i] == true) || (isInSpriteTable(spawnCountAt(timerAt(i))))) {
					continue;
				}
				if (isInItemList) {
					continue;
				}
				temp[j] = i;
				j++;
			}
			if (j > 0) {
				int[] unlocked = new int[j];
				for (int i = 0; i < j; i++) {
					unlocked[i] = temp[i];
				}
				return unlocked;
			}
		}
		return null;
	}

	public final int findHintMove(int tileTeg, int fall) {
		int hint;
		if (tileData[tileTeg][fall][0] == 10) {
			if (pendingAction != -1) {
				return pendingAction;
			}
			// Draw random values until one matches a free, occupied tile up to this stage
			do {
				int i;
				boolean found = false;
				hint = randomUpTo(10);
				for (i = 0; i <= tileTeg; i++) {
					for (int j = 0; j < tileData[i].length; j++) {
						if ((tileData[i][j][0] != hint) || (tileValueAt(i, j) != 0)) {
							continue;
						}
						boolean nothingHere = actorLayout[i][j] == 0;
						if (nothingHere != false) {
							continue;
						}
						found = true;
						break;
					}
					if (found) {
						break;
					}
				}
				if (found) {
					break;
				}
			} while (true);
		} else {
			hint = tileData[tileTeg][fall][0];
		}
		return hint;
	}

	public final void updateFade(int dt) {
		if (layerMaps != null) {
			for (int i = 0; i < layerMaps.length; i++) {
				if (layerMaps[i] != null) {
					layerMaps[i].advance(dt);
				}
			}
		}

		hasPendingAction();

		if ((hasPendingAction()) || (hasPendingTile())) {
			if (fadeTimer > 0) {
				// At the start of a fade the numerator (255 << 12) - fadeTimer is zero, so only 1
				// << 12 is subtracted. The step then grows as fadeTimer falls, so the fade speeds
				// up.
				int add = (1 << 12) + dt * divFixed((255 << 12) - fadeTimer, fadeTimer) / 2;
				fadeTimer -= add;
			}
			// When the fade ends with a pending action, the active track's alpha is cleared and
			// activeTrack becomes -1. A top alpha byte of 12 skips recordVisit. Without a pending
			// action only fadeAnchor is reset.
			if (fadeTimer <= 0) {
				if (hasPendingAction()) {
					fadeTimer = 0;
					if ((alphas[activeTrack] >> 24) != 12) {
						recordVisit();
					}
					setAlpha(activeTrack, 0);
					activeTrack = -1;
				} else {
					this.fadeAnchor = -1;
				}
			}
		}
	}

	final void switchTrack(int track) {
		if (track == activeTrack) {
			return;
		}
		// The old track is closed out exactly as at the end of a fade, before the new one takes
		// over.
		if (hasPendingAction()) {
			if ((alphas[activeTrack] >> 24) != 12) {
				recordVisit();
			}
			setAlpha(activeTrack, 0);
		}
		// A new track always starts a full fade, 255 in 12-bit fixed point.
		fadeTimer = 255 << 12;
		activeTrack = track;
	}

	public final void drawEndScreen(int framMung) {
		showNextMessage();
		if (canAdvance()) {
			advanceDialog(framMung);
			return;
		}

		if (endingActive) {
			// Credit steps 0 to 18 show icon messages with texts 48 to 66 and 67 to 85. Steps 19
			// to 25 show texts 86 to 92. Both run only for chapter 0.
			if ((chapterIndex == 0) && (creditStep < 19)) {
				addIconMessage(textOf(48 + creditStep), textOf(67 + creditStep), false, awardSprites, 0);
				creditStep += 1;
				return;
			}
			if ((chapterIndex == 0) && (creditStep < 26)) {
				addMessage(null, textOf(86 + creditStep - 19), false);
				creditStep += 1;
				return;
			}
			if (chapterIndex < frameData.length) {
				// From step 26 each frameData row adds up to two lines, from columns 5 and 4, with
				// column 0 as the name. A key of -1 means no line.
				int index = creditStep - 26;
				if (index < frameData[chapterIndex].length) {
					int tempKey = frameData[chapterIndex][index][5];
					int nameKey = frameData[chapterIndex][index][0];
					if (tempKey != -1) {
						addMessage(null, joinText(textOf(tempKey), new char[][] { textOf(nameKey) }), false);
					}
					tempKey = frameData[chapterIndex][index][4];
					nameKey = frameData[chapterIndex][index][0];
					if (tempKey != -1) {
						addMessage(null, joinText(textOf(tempKey), new char[][] { textOf(nameKey) }), false);
					}
					creditStep += 1;
					return;
				}
				// After the last row of a chapter, the next chapter restarts at step 26.
				chapterIndex += 1;
				creditStep = 26;
				return;
			}
			if (chapterIndex >= frameData.length) {
				addMessage(null, textOf(131615), false);
				addMessage(null, textOf(131614), false);
				creditStep = -1;
				return;
			}
			closeDialog(1);
			endingActive = false;
			clockStopped = false;

		} else {
			closeDialog(1);
		}
	}

	public final void loadRoomCells() {
		int xt = currentRow();

		actorEvents = tileMap2[xt];

		int[][] cells = actorEvents;
		blinkTimer = -1;
		remainingCount = 0;
		// blinkTimer becomes the first row with a non-walkable cell, or stays -1 if there is none.
		// remainingCount counts the non-walkable cells in that row only.
		for (int i = 0; i < actorEvents.length; i++) {
			for (int j = 0; j < actorEvents[i].length; j++) {
				if (isWalkable(currentRow(), actorEvents[i][j])) {
					continue;
				}

				blinkTimer = i;
				remainingCount += 1;
			}

			if (blinkTimer != -1) {
				break;
			}
		}

		if (isLastStage()) {
			clearMessages();

			gameCompleted = true;

			// Slot -1 passes saveGame's slot check.
			saveGame(-1);

		}
	}

	private void resetSession() {
		setDelay(5);
		setBoundX(0);
		energy = 0;
		clearHold();
		sessionStage = 1;
		boardBytes = new byte[tileData.length][];
		actorLayout = new int[tileData.length][];
		for (int i = 0; i < tileData.length; i++) {
			boardBytes[i] = new byte[tileData[i].length];
			actorLayout[i] = new int[tileData[i].length];
		}
		bonusLevel = 0;
		attemptCount = 0;
		// Null rows mean no flags for that stage, which getUnlockedIndices treats as nothing to
		// return.
		for (int i = 0; i < visitedFlags.length; i++) {
			visitedFlags[i] = null;
		}
	}

	public final void tickIdle() {
		// bonusLevel2 counts down from 0 and a positive value is reset to 0. Starting from 0, the
		// fifth call reaches -5 and passes the check.
		if (bonusLevel2 <= 0) {
			bonusLevel2 -= 1;
		} else {
			bonusLevel2 = 0;
		}
		if ((isFinalPhase()) || (canAct) || (bonusLevel2 + 5 > 0)) {
			return;
		}

		if (!hasItems(5) && soundEnabled) {
			useItem(5);
		} else {
			elapsedMs = (int) (elapsedMs - 60000L);

			if (hasFlag(2)) {
				try {
					vibrate(1000);
				} catch (Exception localException2) {
				}
			}

			blinkOn = true;
		}
		bonusLevel2 = 0;
		idleMillis = 0L;
		idleCount += 1;
		// Slot 10 starts on the second idle event only.
		if ((idleCount == 2) && (!hasSlot(10))) {
			startSlot(10);
		}
	}

	public final void updateTimer() {
		if (!clockStopped) {
			elapsedMs = (int) (elapsedMs - elapsedTime(0));
		}

		idleMillis += elapsedTime(0);

		// Below a quarter of the stage time blinkOn is forced on. Above it, blinkOn turns off
		// after 2 s idle.
		if (elapsedMs >= getTimeMs(currentCol()) / 4) {
			if ((blinkOn) && (idleMillis >= 2000)) {
				blinkOn = false;
			}
		} else {
			blinkOn = true;
		}

		// After 10 s idle, an idle countdown in progress is restarted.
		if ((idleMillis > 10000) && (bonusLevel2 < 0)) {
			idleMillis = 0L;
			bonusLevel2 = 0;
		}
		resetTimer(0);
	}

	private static void drawHeaderFooter() {
		if (instance != null) {
			int x1 = 0;
			int y1 = 0;
			int x2 = 0;
			int y2 = 0;
			int canvasH = instance.height;
			int canvasW = instance.width;
			short w1 = 0;
			short w2 = 0;
			int lineH = lineHeight;
			if (leftLabel != null) {
				w1 = (short) activeSprites.measure(leftLabel, 0, leftLabel.length);
			}
			if (rightLabel != null) {
				w2 = (short) activeSprites.measure(rightLabel, 0, rightLabel.length);
			}
			// Bit 0x1 places the labels on the bottom row and bit 0x2 on the top row. Bits 0x4 and
			// 0x8 choose which label is placed and on which side. A label that is not placed stays
			// at 0,0.
			if ((layoutFlags & 0x1) != 0) {
				if ((layoutFlags & 0x4) == 0) {
					if ((layoutFlags & 0x8) == 0) {
						x1 = menuSpacing;
						y1 = canvasH - menuMargin - lineH;
						x2 = canvasW - menuSpacing - w2;
						y2 = canvasH - menuMargin - lineH;
					} else {
						x1 = canvasW - menuSpacing - w1;
						y1 = canvasH - menuMargin - lineH;
					}
				} else {
					x2 = menuSpacing;
					y2 = canvasH - menuMargin - lineH;
				}
			}
			if ((layoutFlags & 0x2) != 0) {
				if ((layoutFlags & 0x4) == 0) {
					if ((layoutFlags & 0x8) != 0) {
						x2 = canvasW - menuSpacing - w2;
						y2 = menuMargin;
					} else {
						x1 = menuSpacing;
						y1 = menuMargin;
						x2 = canvasW - menuSpacing - w2;
						y2 = menuMargin;
					}
				} else {
					x1 = menuSpacing;
					y1 = menuMargin;
				}
			}
			SpriteSet.drawTiles(commandBuffer, 0, x1, y1, w1, lineH);
			setSlot(commandBuffer, 0, 36);
			SpriteSet.drawTiles(blockData, 0, x2, y2, w2, lineH);
			setSlot(blockData, 0, 36);
		}
	}

	/**
	 * The second argument indexes players and actorTargets. A negative index or any exception
	 * returns -1.
	 */
	public final long controlPlayer(int playerOrCmd, int volume, long controlOrValue) {
		if (volume >= 0)
			try {
				Controllable c0;
				MIDIControl mc;
				switch (playerOrCmd) {
					case 1:
						return ((VolumeControl) ((Controllable) players[volume]).getControl("VolumeControl")).getLevel();
					case 2:
						((VolumeControl) ((Controllable) players[volume]).getControl("VolumeControl")).setLevel((int) controlOrValue);
						break;
					case 5:
						return players[volume].getMediaTime();
					case 6:
						return players[volume].setMediaTime(controlOrValue);
					case 7:
						return actorTargets[volume];
					case 8:
						// MMAPI rejects a loop count of 0, so 0 is stored and applied as 1.
						long loop = controlOrValue;
						if (loop == 0L) {
							loop = 1L;
						}
						players[volume].setLoopCount((int) loop);
						actorTargets[volume] = ((int) loop);
						return 1L;
					// Returns 1 only if the player exists and is STARTED (state 400), otherwise 0.
					case 101:
						Player player = getPlayer(volume);
						if (player != null) {
							if (player.getState() != 400)
								player = null;
						}
						if (player == null) {
							return 0L;
						}
						return 1L;
					case 1001:
						c0 = getPlayer(volume);
						if (c0 != null) {
							mc = (MIDIControl) c0.getControl("javax.microedition.media.control.MIDIControl");
							if (mc != null) {
								// The channel is in bits 8 to 15 and the volume in bits 0 to 7.
								// 0x0340 sets channel 3 to volume 64.
								mc.setChannelVolume((int) ((controlOrValue & 0xFF00) >> 8), (int) (controlOrValue & 0xFF));
								return -1L;
							}
						}
						break;
					case 1002:
						c0 = getPlayer(volume);
						if (c0 != null) {
							mc = (MIDIControl) c0.getControl("javax.microedition.media.control.MIDIControl");
							if (mc != null) {
								return mc.getChannelVolume((int) ((controlOrValue & 0xFF00) >> 8));
							}
						}
						break;
					case 1003:
						c0 = getPlayer(volume);
						if (c0 != null) {
							mc = (MIDIControl) c0.getControl("javax.microedition.media.control.MIDIControl");
							if (mc != null) {
								// Sets the same volume on all 16 MIDI channels.
								int l = (int) (controlOrValue & 0xFF);
								for (int k = 0; k < 16; k++) {
									mc.setChannelVolume(k, l);
								}
							}
						}
						break;
					default:
						break;
				}
				return -1L;
			} catch (Exception localException2) {
			}
		return -1L;
	}

	public final boolean createPlayer(byte[] sound, String type, int vol) {
		boolean rtvl = false;
		ByteArrayInputStream soundStream = new ByteArrayInputStream(sound);
		if (vol >= 0) {
			Player pl;

			try {
				pl = Manager.createPlayer(soundStream, type);
				changePlayerState(pl, 1);
			} catch (Exception localException2) {
				pl = null;
			}
			// A failed creation leaves the slot null and returns false. The volume of 25 is
			// applied afterwards either way.
			players[vol] = pl;
			if (players[vol] != null) {
				rtvl = true;
			}
		}
		controlPlayer(2, vol, 25L);

		return rtvl;

	}

	private static boolean saveRecord(byte[] dtas, String recordName) {
		RecordStore rs;
		try {
			try {
				// The store is deleted first, so record 1 is normally new. Any failure returns
				// false.
				RecordStore.deleteRecordStore(recordName);
			} catch (Exception localException1) {
			}
			rs = RecordStore.openRecordStore(recordName, true);
			try {
				int numRecords = rs.getNumRecords();

				if (numRecords == 0) {
					rs.addRecord(dtas, 0, dtas.length);
				} else {
					rs.setRecord(1, dtas, 0, dtas.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception ex1) {
			return false;
		}
		return true;
	}

	public static byte[] loadRecord(String name) {
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore(name, false);
		} catch (Exception ex) {
			return null;
		}
		try {
			byte[] d;
			try {
				// Only record 1 is read. The store is closed before returning. A missing store or
				// record gives null.
				d = rs.getRecord(1);
			} finally {
				rs.closeRecordStore();
			}
			return d;
		} catch (Exception ex) {
			return null;
		}
	}

	public static byte[] readResource(String src) {
		InputStream is;
		try {
			is = openResource(src);
		} catch (Exception ex) {
			return null;
		}
		try {
			byte[] ret;
			try {
				// Reads in 1024-byte chunks; each full chunk goes into the vector and a new buffer
				// starts. For 2500 bytes this gives two stored chunks plus offset 452, so ret has
				// 2048 + 452 bytes. Returns null if the resource cannot be opened or a read fails.
				int c = 1024;
				int total = 0;
				int offset = 0;
				Vector v = new Vector();
				byte[] tmp = new byte[c];
				// Read in 1024-byte chunks, keeping full chunks in the vector
				do {
					offset += total;
					if (offset == tmp.length) {
						offset = 0;
						v.addElement(tmp);
						tmp = new byte[c];
					}
				} while ((total = is.read(tmp, offset, tmp.length - offset)) > 0);
				int n = v.size();
				ret = new byte[offset + n * c];
				for (int i = 0; i < n; i++) {
					System.arraycopy((byte[]) v.elementAt(i), 0, ret, i * c, c);
				}
				if (offset > 0)
					System.arraycopy(tmp, 0, ret, n * c, offset);
			} finally {
				is.close();
			}
			return ret;
		} catch (Exception ex) {
			return null;
		}
	}

	public final boolean saveGame(int slot) {
		boolean rtvl = false;
		// Slots up to 4 are accepted, including -1. Nothing is saved before data is loaded or
		// while canAct is set.
		if ((slot > 4) || (!dataLoaded)) {
			return false;
		}
		ByteArrayOutputStream baout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(baout);

		try {
			boolean ret;
			if (canAct) {
				ret = false;
			} else {
				// When isUpgraded() holds, an empty record is stored
				if (!isUpgraded()) {
					// The write order defines the byte layout of record "a". Any change here
					// changes how stored data lines up.
					dout.writeUTF(new String(playerName));
					dout.writeInt(currentRow());
					dout.writeInt(currentCol());
					dout.writeInt(actionsLeft());
					dout.writeInt(bonusLevel);
					dout.writeInt(attemptCount);

					for (int i = 0; i < 19; i++) {
						dout.writeInt(charWidths[i]);
					}
					for (int i = 0; i < 19; i++) {
						dout.writeInt(goalValues[i]);
					}
					for (int i = 0; i < 7; i++) {
						dout.writeInt(itemCounts[i]);
					}
					for (int i = 0; i < boardBytes.length; i++) {
						dout.write(boardBytes[i]);
					}
					for (int i = 0; i < actorLayout.length; i++)
						for (int j = 0; j < actorLayout[i].length; j++) {
							dout.writeInt(actorLayout[i][j]);
						}
					for (int i = 0; i < visitedFlags.length; i++) {
						if (visitedFlags[i] != null) {
							dout.writeInt(visitedFlags[i].length);
							for (int j = 0; j < visitedFlags[i].length; j++) {
								dout.writeBoolean(visitedFlags[i][j]);
							}
						} else {
							// A null visitedFlags row is stored as length 0.
							dout.writeInt(0);
						}
					}

					dout.writeByte(lifeCount);
					dout.writeBoolean(audioOn);
					for (int i = 0; i < optionFlags.length; i++) {
						dout.writeBoolean(optionFlags[i]);
					}
					dout.writeBoolean(gameCompleted);
				}
				ret = true;
			}
			if (ret) {
				dout.flush();

				ret = saveRecord(baout.toByteArray(), "a");
			}
			rtvl = ret;
		} catch (Exception localException2) {
		} finally {
			try {
				dout.close();
			} catch (Exception localException3) {
			}
		}

		return rtvl;
	}
}
