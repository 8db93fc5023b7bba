/*
 * Runs one turn-based battle from entry to exit. onFocusChanged(true) loads the map, sprites and
 * music, then places the units registered earlier through addFighter; onFocusChanged(false)
 * releases them. Each update picks the unit with the highest gauge (stat 10, slot 4). A party
 * member chooses through handleCommands, any other unit through takeTurn, and both paths end in
 * prepareAction. The effect animation then plays step by step, applyAttack, applySkill or
 * applyItem apply the results, and units at zero are counted out until endBattle hands out
 * rewards. paint draws the backdrop, units, effects, panels and overlays from the shared phase,
 * selectedUnits and effect fields.
 */
package unnamed;

import engine.GameMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends BaseScreen {
    /**
     * Visual event code taken from effect frame values through setPhase. paint reads it: 2 steps
     * through shakeOffsets, 3 to 6 cover the field with a color for one frame, 7 to 10 toggle
     * flashing, and 11 or 12 toggle focusMode. Each handled event returns it to 0.
     */
    private int phase;
    /**
     * Counts paint calls since the last setPhase; phase 2 uses it to index shakeOffsets.
     */
    private int frame;

    /**
     * Item types passed to DataManager.listOwnedItems when the item list is opened in battle.
     */
    private static final short[] battleItemTypes = new short[]{0, 1, 2, 3, 4, 5};
    public String mapId;
    /**
     * Row-major tile bytes with mapWidth per row. They are filled by readMap on entry and dropped
     * on exit.
     */
    private byte[] tileData;
    private int mapWidth;
    private int mapHeight;
    public ObjectList dialogQueue = new ObjectList(20);                  // scenario dialogs queue
    public ObjectList messageQueue = new ObjectList(20);                 // additional messages queue
    private ObjectList units = new ObjectList(10);                     // units
    /**
     * Both counts cover only units that can still act. addFighter explains which side each one
     * counts, and update corrects both whenever a unit falls, flees or recovers.
     */
    private int enemyCount;
    private int allyCount;
    // menu lists
    private Vector commandList = new Vector();
    private Vector skillList = new Vector();
    private Vector itemList = new Vector();
    private Vector targetList = new Vector();
    /**
     * Lists in menu depth order. listIndexAt reports which one is in use: 0 commands, 1 skills, 2
     * items, 3 targets. The short rows are the per-list layout values handed to CommandMenu.
     */
    private CommandMenu commandMenu = new CommandMenu(new Vector[]{commandList, skillList, itemList, targetList},
            new short[][]{
                    {34, 4, 0, 1, 1, 4, 127},     // commands
                    {164, 4, 0, 1, 0, 6, 127},      // skills
                    {164, 4, 0, 1, 0, 6, 127},      // items
                    {127, 3, 0, 1, 0, 45, 127},     // targets
            });
    /**
     * Used both for the status panel box and for clipping the color overlays in paint, so the
     * panel stays visible during an overlay.
     */
    private int panelHeight = 57;                                        // bottom panel height
    /**
     * Screen x,y pairs for the side laid out with allyLayoutCount, read at index n*n - n + 2*k for
     * n units and slot k. One unit uses pair 0, two use pairs 1 and 2, and three use pairs 3 to 5.
     * Example: n = 2, k = 1 gives index 4, which is (45, 145). The table holds layouts for one to
     * three units only.
     */
    private short[] allyPositions = new short[]{
            45, 113, 45, 80, 45, 145,
            45, 80, 25, 113, 45, 145
    };
    /**
     * Same layout scheme as allyPositions, on the right side of the screen, for units without
     * isEnemy.
     */
    private short[] enemyPositions = new short[]{
            136, 113, 136, 80, 136, 145,

            136, 80, 157, 113, 136, 145
    };
    private Fighter activeUnit;                                    // unit whose turn it is
    /**
     * Stays set through the whole animation, because prepareAction clears activeUnit (via
     * resetTurn) as soon as an action is prepared.
     */
    private Fighter actingUnit;                                    // character who performs something
    /**
     * Set by a successful flee in handleCommands; endBattle then reports escape instead of victory
     * or defeat.
     */
    private boolean fled;
    /**
     * Set when endBattle runs. update then waits for the message log to empty before it lowers
     * game.screenDepth.
     */
    private boolean finished;
    // [battle state variables]
    private int turnPhase;
    /**
     * Item id of the skill or item in use; for a plain attack it is the action id passed to
     * prepareAction.
     */
    private int selectedAction;
    /**
     * Each entry becomes the banner for 10 updates, and the battle loop pauses while a banner is
     * shown.
     */
    private ObjectList battleLog = new ObjectList(30);                   // hints to show
    /**
     * Shown four lines at a time. While it is non-empty the battle loop stops, and key 4 drops one
     * page.
     */
    private ObjectList messageLog = new ObjectList(20);
    private String banner;
    private Vector selectedUnits = new Vector(4);                        // selected units
    /**
     * Outcome per entry of selectedUnits for an attack: 0 miss, 1 normal hit, 2 or 3 the stronger
     * result rolled from the attacker's stat 11 (2 when the attacker has isEnemy). Skills and
     * items always store 1.
     */
    private int[] slotResults = new int[4];                        // hit result per target
    /**
     * Track that was playing before the battle, restored in onFocusChanged(false).
     */
    private String nextMusic;
    /**
     * Last selection per party index (row) and menu list (column). It is recreated on every battle
     * entry.
     */
    private int[][] commandCache;                            // remember selections

    /**
     * x,y offset pairs for five shake frames. Phase 2 ends when frame * 2 reaches the array length
     * of 10.
     */
    private static byte[] shakeOffsets = {-2, -2, 2, -2, -2, 2, 2, -2, 0, 0};
    /**
     * Records of the current animation step, five bytes each: sprite resource index, sprite frame,
     * x, y and draw row, as drawEffects reads them.
     */
    private byte[] effectData;
    /**
     * 0 positions effects relative to the first target; any other value uses fixed screen anchors
     * in drawEffects.
     */
    private int effectSource;
    private int effectLayout;                                                // where effects position
    /**
     * Countdown in updates for the current banner; at 0 the next battleLog entry may be shown.
     */
    private int bannerTimer;
    /**
     * Update counter that drives blinking: the cursor and low-HP warning use tick / 4 % 2, and the
     * message flag bobs by tick % 4.
     */
    private int tick;
    /**
     * Index of the animation step to show next for the current effect. It is reset to 0 once no
     * effect is running.
     */
    private int actionStep;
    /**
     * Set on entry for battles whose battleType is not 1. When the scenario dialogs are done,
     * update switches to 1.mid once and clears it.
     */
    private boolean musicPlaying;
    /**
     * While true, paint fills the screen with flashColor and skips the map, so the screen blinks
     * in that color.
     */
    private boolean flashing;
    private int flashColor;
    private int focusMode;                                                // hides the actor (1) or its side (2)
    /**
     * 0 uses the command menu. 1 attacks the first standing isEnemy unit at once, and 2 tries to
     * flee. Keys 6 and 8 toggle it only while no messages or dialogs are pending.
     */
    private int cursorMode;
    /**
     * Steps of the revive offer across successive updates: 0 notice, 1 question, 2 read the
     * answer.
     */
    private int reviveStage;
    /**
     * Side counts frozen at battle entry. Effect positions keep using the starting layout even
     * after units fall and the live counts drop.
     */
    private int allyLayoutCount;
    private int enemyLayoutCount;
    /**
     * Wait counter for attack animations. It starts at 1 and the effect advances only once it
     * reaches 5, which delays each attack by about four updates.
     */
    public int repeatCount;
    /**
     * Attack effect id per party member index. The next id (+1) is used when slotResults[0] is 2
     * or more.
     */
    private int[] attackEffects = new int[]{0, 8, 6, 8, 4, 6, 4};
    /**
     * The map is drawn into the off-screen buffer only when this is set, which happens once per
     * battle entry.
     */
    private boolean backdropDirty;
    /**
     * Names of effect sprites loaded by preloadEffects; only these are unloaded by
     * clearLoadedSprites and drawn by loadSprite.
     */
    private ObjectList loadedSprites = new ObjectList(12);
    /**
     * Marks that the current effect has passed its one-time preload check in update.
     */
    private boolean actionStarted;
    /**
     * Set when prepareAction already preloaded the attack effect, so update skips one preload and
     * then clears it.
     */
    private boolean effectsPreloaded;

    public BattleScreen(BattleContext game) {
        super(game);
        // The int array gives, for each command, the list it opens next: targets for attack,
        // skills, items, and -1 (none) for flee.
        Text.fillMenu(commandList, new String[]{"攻击", "魔法", "物品", "逃跑"}, null, new int[]{3, 1, 2, -1});
        commandMenu.margin = 2;
    }

    public final void onFocusChanged(boolean isActive) {
        // remember and stop current music
        if (isActive) {
            // The current track is saved before stopping, so leaving the battle can resume it.
            nextMusic = MusicPlayer.getInstance().currentTrack;
            MusicPlayer.getInstance().stop();
        }
        // load or unload map
        if (isActive) {
            // mapId is parsed as the record number inside /mapdata.bin; a non-numeric mapId throws
            // NumberFormatException here.
            Text.openData("/mapdata.bin", Integer.parseInt(mapId));
            readMap(Text.dataStream);
            Text.closeData();
        } else {
            // Dropping the reference lets the following System.gc reclaim the map while outside
            // the battle.
            tileData = null;
        }
        System.gc();
        // load or unload atlas
        if (isActive) {
            CommandMenu.borderStyle = 2;
            DataManager.loadSprite("/other/32.png", "statebars", 48, 6);
        } else {
            CommandMenu.borderStyle = 0;
            DataManager.removeSprite("statebars");
        }
        // load or unload characters
        for (int i = 0; i < units.size; i++) {
            Fighter fighter = (Fighter) units.get(i);
            if (isActive) {
                if (fighter.isEnemy) {
                    DataManager.loadSprite("/fighter.bin", fighter.spriteName, 2);
                } else {
                    DataManager.loadSprite("/fighter.bin", fighter.spriteName, 6);
                }
            } else {
                DataManager.removeSprite(fighter.spriteName);
            }
            System.gc();
        }
        // initialize battle
        if (isActive) {
            // Paired with the decrement in update once finished is set and the message log is
            // empty.
            game.screenDepth++;
            // Fresh cache each battle, so menu selections from the previous battle are not reused.
            commandCache = new int[4][4];
            // Starts in turnPhase 0 with no active unit, which makes the first update choose who
            // acts.
            resetTurn(0, 0);
            battleLog.clear();
            messageLog.clear();
            backdropDirty = true;
            // put characters on their positions
            int enemyCounter = 0;
            int allyCounter = 0;
            for (int i = 0; i < units.size; i++) {
                Fighter fighter = (Fighter) units.get(i);
                if (fighter.isEnemy) {
                    // isEnemy units are laid out with allyCount, which counts them. Example:
                    // allyCount 3 and the second such unit gives 9 - 3 + 2 = 8, which is (45, 80).
                    int position = allyCount * allyCount - allyCount + 2 * enemyCounter;
                    fighter.slot = enemyCounter;
                    // drawRow follows screen y: one unit -> row 1; two units -> rows 0 and 2 (row 1
                    // is skipped); three units -> rows 0, 1, 2.
                    // slot keeps the plain slot k, which is later needed to find the unit's
                    // position again.
                    if (allyCount == 2 && enemyCounter == 1) {
                        enemyCounter++;
                    }
                    fighter.drawRow = enemyCounter++;
                    if (allyCount == 1) {
                        fighter.drawRow = 1;
                    }
                    fighter.setPosition(allyPositions[position], allyPositions[position + 1]);
                    messageLog.add(new StringBuffer().append(fighter.title).append("出现").toString());
                } else {
                    // Mirror of the layout above for party members, using enemyCount (their count)
                    // and enemyPositions.
                    int position = enemyCount * enemyCount - enemyCount + 2 * allyCounter;
                    fighter.slot = allyCounter;
                    if (enemyCount == 2 && allyCounter == 1) {
                        allyCounter++;
                    }
                    fighter.drawRow = allyCounter++;
                    if (enemyCount == 1) {
                        fighter.drawRow = 1;
                    }
                    fighter.setPosition(enemyPositions[position], enemyPositions[position + 1]);
                }
                // Timers are restarted, and the gauge slot (10, 4) is set to the full modified
                // stat 10. The first round therefore goes in order of that stat.
                fighter.updateStatusTimers(true);
                fighter.setOrAddStat(10, 4, fighter.getModifiedStat(10), true);
            }
            messageLog.add("进入战斗");
            this.flashing = false;
            this.allyLayoutCount = allyCount;
            this.enemyLayoutCount = enemyCount;
            // Starts in menu mode even if a quick mode was toggled in a previous battle.
            this.cursorMode = 0;
        } else {
            // clear resources and reset attributes
            this.dialogQueue.clear();
            this.messageQueue.clear();
            this.units.clear();
            this.allyCount = 0;
            this.enemyCount = 0;
            this.fled = false;
            this.finished = false;
        }
        System.gc();
        // start or restore music
        if (isActive) {
            // battleType 1 plays 2.mid and leaves musicPlaying false, so update never switches to
            // 1.mid in that battle type.
            if (game.battleType == 1) {
                MusicPlayer.getInstance().play("2.mid", -1);
                musicPlaying = false;
            } else {
                // When scenario dialogs are queued, 4.mid plays first, and update switches to
                // 1.mid once the queue is empty.
                if (dialogQueue.size > 0) {
                    MusicPlayer.getInstance().play("4.mid", -1);
                } else {
                    MusicPlayer.getInstance().play("1.mid", -1);
                }
                musicPlaying = true;
            }
        } else {
            // Resumes the track saved on entry, or stays silent when none was playing.
            if (nextMusic != null) {
                MusicPlayer.getInstance().play(nextMusic, -1);
            } else {
                MusicPlayer.getInstance().stop();
            }
        }
    }

    /**
     * Clearing activeUnit here is what closes the command menu and returns control to the turn
     * loop in update.
     */
    private void resetTurn(int phaseID, int actionID) {
        this.turnPhase = phaseID;
        this.selectedAction = actionID;
        this.activeUnit = null;
        this.tick = 0;
    }

    /**
     * Restarts frame so frame-based events such as the shake begin from their first step.
     */
    private void setPhase(int pid) {
        this.phase = pid;
        this.frame = 0;
    }

    /**
     * Party members count into enemyCount and units with isEnemy count into allyCount. Every later
     * use follows this pairing: endBattle treats enemyCount > 0 as a surviving party, and
     * pickRandomUnit(true) draws from allyCount. unitId is set to the unit's index in units and is
     * used as its id when choosing targets.
     */
    public final void addFighter(Fighter fighter) {
        fighter.unitId = units.size;
        if (fighter.isEnemy) {
            allyCount++;
        } else {
            enemyCount++;
        }
        // Resetting alive keeps the bookkeeping in update consistent: it subtracts a unit only
        // while alive is true.
        fighter.alive = true;
        fighter.escaped = false;
        units.add(fighter);
    }

    /**
     * Fills a target list with units of one side in the given downed state, skipping units that
     * escaped. menuList is reset to 0, so a target entry never carries a -1 mark into
     * handleCommands.
     */
    private void collectUnits(Vector vector, boolean isEnemy, boolean downed) {
        vector.removeAllElements();
        for (int i = 0; i < units.size; i++) {
            Fighter fighter = (Fighter) units.get(i);
            if (fighter.isEnemy == isEnemy && fighter.downed == downed && !fighter.escaped) {
                fighter.menuList = 0;
                vector.addElement(fighter);
            }
        }
    }

    // random select character
    private int pickRandomUnit(boolean isEnemy) {
        // choice is a position among standing units of the side, which relies on the side count
        // matching them. Example: three units where the second is downed, count 2, choice 1: the
        // downed one is skipped and the third is returned. If no unit matches, a RuntimeException
        // is thrown.
        int count = isEnemy ? allyCount : enemyCount;
        int choice = Text.random(count);
        for (int i = 0; i < units.size; i++) {
            Fighter fighter = (Fighter) units.get(i);
            if (fighter.isEnemy == isEnemy) {
                if (!fighter.escaped && !fighter.downed) {
                    if (choice == 0) {
                        return fighter.unitId;
                    }
                    choice--;
                }
            }
        }
        throw new RuntimeException();
    }

    // select first character
    private int firstUnitIndex(boolean isEnemy) {
        // Returns the unitId of the first standing unit of the side in units order; throws when
        // the side has none.
        for (int i = 0; i < units.size; i++) {
            Fighter fighter = (Fighter) units.get(i);
            if (fighter.isEnemy == isEnemy && !fighter.escaped && !fighter.downed) {
                return fighter.unitId;
            }
        }
        throw new RuntimeException();
    }

    /**
     * Settles the outcome once. enemyCount is the surviving party count, and a flee has already
     * set it to 0. Fleeing reports escape with battleResult 0. A surviving party wins and earns
     * rewards. Otherwise the battle is lost.
     */
    private void endBattle() {
        // The stage 4 script runs on flee or victory, and also on defeat when gameMode is 0; the
        // stage 0 script runs only on a defeat without fleeing.
        if (fled || enemyCount > 0 || game.gameMode == 0) {
            game.runScript(new String[]{"stage", String.valueOf(4), "0"}, true);
        }
        if (!fled && enemyCount == 0) {
            game.runScript(new String[]{"stage", String.valueOf(0), String.valueOf(2)}, true);
        }
        if (fled) {
            game.battleResult = 0;
            messageLog.add("逃离战斗");
            return;
        }
        if (enemyCount > 0) {
            game.battleResult = 1;
            messageLog.add("敌人全灭，战斗胜利");
            MusicPlayer.getInstance().play("3.mid", 1);
            int exp = 0;
            int money = 0;
            IntList items = new IntList(20);
            for (int i = 0; i < units.size; i++) {
                Fighter fighter = (Fighter) units.get(i);
                if (fighter.isEnemy && !fighter.escaped) {
                    // Experience and gold come from every isEnemy unit that did not escape, downed
                    // or not, through stats 1 and 18 at slot 0.
                    exp += fighter.getStat(1, 0);
                    money += fighter.getStat(18, 0);
                    // drops holds pairs of item id and chance in percent. Each pair is
                    // rolled on its own, so one enemy can drop several items.
                    for (int j = 0; fighter.drops != null && j < fighter.drops.length; j += 2) {
                        if (Text.random(100) < fighter.drops[j + 1])
                            items.add(fighter.drops[j]);
                    }
                }
            }
            messageLog.add(new StringBuffer().append("获得经验").append(exp).append("点").toString());
            for (int i = 0; i < units.size; i++) {
                Fighter fighter = (Fighter) units.get(i);
                if (!fighter.isEnemy) {
                    // A level table starts with its first level, followed by eight values per
                    // level. Example: progression[0] = 2 and length 81 give maxLevel 1 + 10 = 11.
                    // Experience is added only below maxLevel.
                    int nextLevel = fighter.getStat(0, 0) + 1;
                    int[] progression = Globals.levelTables[(fighter.index - 1)];
                    int maxLevel = (progression[0] - 1) + (progression.length - 1) / 8;
                    if (fighter.getStat(0, 0) < maxLevel) {
                        fighter.setOrAddStat(1, 4, exp, false);
                    }
                    // Slot (1, 4) holds gathered experience and (1, 0) the amount needed, so at
                    // most one level is gained per battle.
                    if (fighter.getStat(1, 4) >= fighter.getStat(1, 0)) {
                        // Example: reaching level 3 with progression[0] = 2 reads the eight values
                        // from offset 9.
                        int offset = (nextLevel - progression[0]) * 8 + 1;
                        fighter.setOrAddStat(0, 0, nextLevel, true);
                        // The surplus carries over: 130 gathered against 100 needed leaves 30.
                        fighter.setOrAddStat(1, 4, fighter.getStat(1, 4) % fighter.getStat(1, 0), true);
                        fighter.setOrAddStat(1, 0, progression[offset], true);
                        fighter.setOrAddStat(2, 0, progression[(offset + 1)], false);
                        fighter.setOrAddStat(4, 0, progression[(offset + 2)], false);
                        fighter.setOrAddStat(6, 0, progression[(offset + 3)], false);
                        fighter.setOrAddStat(7, 0, progression[(offset + 4)], false);
                        fighter.setOrAddStat(8, 0, progression[(offset + 5)], false);
                        fighter.setOrAddStat(9, 0, progression[(offset + 6)], false);
                        fighter.setOrAddStat(10, 0, progression[(offset + 7)], false);
                        // Recomputes slot 3 of every stat from index 2 on as (base + bonus) *
                        // percent / 100. Example: 50 + 10 at 120 gives 72.
                        for (int i7 = 2; i7 < fighter.stats.length; i7++) {
                            int[] stat;
                            (stat = fighter.stats[i7])[3] = (stat[0] + stat[1]) * stat[2] / 100;
                        }
                        // Refills stat 3 (the current value shown on the status bar) to stat 2's
                        // computed slot, and stat 5 to stat 4's, and clears downed.
                        fighter.setOrAddStat(3, 0, fighter.getStat(2, 3), true);
                        fighter.setOrAddStat(5, 0, fighter.getStat(4, 3), true);
                        fighter.downed = false;
                        messageLog.add(new StringBuffer().append(fighter.title).append("(等级提升").toString());
                        // Skill tables are indexed by fighter.index, while level tables use index
                        // - 1. Pairs are level and item id, so every skill listed for the new
                        // level is learned.
                        short[] skills = Globals.skillTables[fighter.index];
                        int level = fighter.getStat(0, 0);
                        for (int i7 = 0; i7 < skills.length; i7 += 2) {
                            if (skills[i7] == level) {
                                Item learned = DataManager.getItem(skills[(i7 + 1)]);
                                game.learnSkill(fighter.index, true, learned.id);
                                messageLog.add(new StringBuffer().append("习得(").append(learned.name).toString());
                            }
                        }
                    }
                }
            }
            game.gold += money;
            messageLog.add(new StringBuffer().append("获得金币").append(money).append("枚").toString());
            for (int i = 0; i < items.size; i++) {
                Item drop = DataManager.getItem(items.get(i));
                messageLog.add(new StringBuffer().append("获得(").append(drop.name).toString());
                // An item whose current count is above 8 is reported but not added.
                if (drop.count > 8) {
                    messageLog.add("已达该物品上限");
                } else {
                    DataManager.addItem(drop.id, 1);
                }
            }
        } else {
            game.battleResult = 0;
            messageLog.add("我方全灭，战斗失败");
        }
    }

    /**
     * Returns the fighter's position in game.party, or -1 if absent. It is used as the
     * commandCache row.
     */
    private int unitIndex(Fighter fighter) {
        for (int i = 0; i < game.party.size(); i++) {
            if (game.party.elementAt(i) == fighter) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs while turnPhase is 0 and a party member is active; nothing happens while a message box
     * is open. commandMenu.update returns ctype; 2 confirms the highlighted entry of the list at
     * the current depth.
     */
    private void handleCommands() {
        if (!game.messageBox.isClosed()) {
            return;
        }
        if (cursorMode == 0) {
            if (commandMenu.depth == 0) {
                // Alternate keys work only on the top command row.
                commandMenu.altKeys = true;
            } else {
                commandMenu.altKeys = false;
            }
            int ctype = commandMenu.update();
            int row = commandMenu.depth;
            int commandId = commandMenu.listIndexAt(row);
            int subId = commandMenu.selectionAt(row);
            Object payload = commandMenu.itemAt(row);
            // activeUnit is copied first because prepareAction clears it through resetTurn, and
            // the cache update below still needs the unit.
            Fighter fighter = activeUnit;
            switch (commandId) {
                case 0:
                    if (ctype == 2) {
                        switch (subId) {
                            case 0:
                                // Attack: standing isEnemy units become the target list shown at
                                // the next depth.
                                collectUnits(targetList, true, false);
                                break;
                            case 1:
                                if ((activeUnit.skillIds).length < 1) {
                                    // A unit with no skills makes the menu step back at once.
                                    commandMenu.pendingPops = 1;
                                    break;
                                }
                                DataManager.listItems(activeUnit.skillIds, skillList, 3);
                                for (int i2 = 0; i2 < skillList.size(); i2++) {
                                    Item skill;
                                    // Skills costing more than current stat 5 are marked with
                                    // menuList -1. They stay in the list.
                                    if ((skill = DataManager.getItem(((IntKey) skillList.elementAt(i2)).value)).params[2] > activeUnit.getStat(5, 0)) {
                                        skill.menuList = -1;
                                    }
                                }
                                break;
                            case 2:
                                DataManager.listOwnedItems(battleItemTypes, itemList, 3);
                                break;
                            case 3:
                                if (game.battleType == 1) {
                                    // Fleeing is allowed only in battleType 1 and succeeds when a
                                    // roll stays below the actor's stat 13. Success sets fled and
                                    // zeroes the party count, so the turn loop ends the battle.
                                    // Either way activeUnit is cleared and the turn passes.
                                    if (Text.random(100) < activeUnit.getModifiedStat(13)) {
                                        fled = true;
                                        enemyCount = 0;
                                    } else {
                                        battleLog.add("逃跑失败");
                                    }
                                    activeUnit = null;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 1:
                case 2:
                    if (ctype == 2) {
                        Item action = (Item) payload;
                        // For skills the stored targetType is offset by 20, so items and skills
                        // share one scope scale. scope > 3 means the enemy side, 2 or 3 means
                        // downed units, and an odd value means the whole group.
                        int scope = commandId == 1 ? action.targetType - 20 : action.targetType;
                        // Example: a skill with targetType 25 gives scope 5, which targets
                        // standing units of the other side as a group.
                        collectUnits(targetList, scope > 3, (scope == 2) || (scope == 3));
                        // The parity of targetType equals the parity of scope, so marking
                        // whole-group actions works for skills and items alike.
                        commandMenu.setMarked(commandMenu.depth + 1, action.targetType % 2 > 0);
                        if (targetList.size() < 1) {
                            // With no valid targets the menu steps back instead of showing an
                            // empty list.
                            commandMenu.pendingPops = 1;
                        }
                    }
                    break;
                case 3:
                    if (ctype == 2) {
                        int source;
                        // The list one level up tells which command led here: 0 attack (step 1), 1
                        // skill (step 2), 2 item (step 3).
                        if ((source = commandMenu.listIndexAt(row - 1)) == 0) {
                            prepareAction(1, ((Fighter) payload).unitId, false, 0);
                        }
                        if (source > 0) {
                            Item action = (Item) commandMenu.itemAt(row - 1);
                            int scope = source == 1 ? action.targetType - 20 : action.targetType;
                            int targetId = ((Fighter) payload).unitId;
                            // Example: an item with targetType 3 gives scope 3: odd and not above
                            // 3, so targetId -1 reaches every downed unit on the actor's side.
                            if (scope % 2 == 1) {
                                targetId = scope > 3 ? -2 : -1;
                            }
                            prepareAction(source + 1, targetId, (scope == 2) || (scope == 3), action.id);
                        }
                    }
                    break;
                default:
                    break;
            }
            if (ctype != 0) {
                int slot = unitIndex(fighter);
                if (ctype == 2) {
                    byte type;
                    // Entries marked with menuList -1 (for example skills the unit cannot afford)
                    // and commands that open no list are treated as 0 here, which keeps the array
                    // index non-negative.
                    if ((type = payload instanceof Item ? ((Item) payload).menuList : payload instanceof Choice ? (byte) ((Choice) payload).target : ((Fighter) payload).menuList) < 0) {
                        type = 0;
                    }
                    // Choosing a different entry than last time stores it and starts the next list
                    // at its top. Choosing the same entry restores that list's remembered cursor.
                    // Example: picking skills twice in a row reopens the skill list at the skill
                    // chosen before.
                    if (commandCache[slot][commandId] != subId) {
                        commandCache[slot][commandId] = subId;
                        commandMenu.setSelectionFor(type, 0);
                    } else {
                        commandMenu.setSelectionFor(type, commandCache[slot][type]);
                    }
                }
                if (ctype == 3) {
                    // ctype 3 only records the current selection for this unit and list.
                    commandCache[slot][commandId] = subId;
                    return;
                }
            }
        } else if (cursorMode == 1) {
            // Quick mode 1 skips the menu and attacks the first standing isEnemy unit.
            prepareAction(1, firstUnitIndex(true), false, 0);
        } else if (game.battleType == 1) {
            // Quick mode 2 runs the same flee roll as the flee command, only in battleType 1.
            if (Text.random(100) < activeUnit.getModifiedStat(13)) {
                fled = true;
                enemyCount = 0;
            } else {
                battleLog.add("逃跑失败");
            }
            activeUnit = null;
        }
    }

    /**
     * Chooses and starts the action of a non-party unit. In battleType 1 it may first run away on
     * a roll below its stat 13.
     */
    private void takeTurn(Fighter fighter) {
        if (game.battleType == 1) {
            if (Text.random(100) < fighter.getModifiedStat(13)) {
                fighter.escaped = true;
                battleLog.add(new StringBuffer().append(fighter.title).append("逃走了").toString());
                return;
            }
        }

        // skillIds is a script read in a loop. A value of 0 means a plain attack, a positive value
        // is an action id, and -1 makes the unit run away. Any other -n picks one of the next n
        // entries at random and jumps past the whole group. Example: counter 3 holds -2 -> entry 4
        // or 5 is used (when Text.random(2) gives 0 or 1), counter becomes 5, and the increment
        // below moves it to 6 mod length.
        short action = fighter.skillIds[fighter.counter];
        if (action < 0) {
            if (action == -1) {
                fighter.escaped = true;
                battleLog.add(new StringBuffer().append(fighter.title).append("逃走了").toString());
                return;
            }
            int jump = -action;
            int next = fighter.counter + Text.random(jump) + 1;
            fighter.counter += jump;
            action = fighter.skillIds[next];
        }

        // hint is the step for prepareAction: 1 plain attack, 2 skill.
        int hint = action == 0 ? 1 : 2;
        // The default target is a random standing party member, used by plain attacks and by the
        // fallback when a skill costs too much.
        int unitId = pickRandomUnit(false);
        if (hint == 2) {
            Item next;
            // A skill needs its cost params[2] within the unit's stat 5, or the turn becomes a
            // plain attack.
            if ((next = DataManager.getItem(action)).params[2] <= fighter.getStat(5, 0)) {
                // targetType below 22 targets the unit's own side: even picks one random isEnemy
                // unit, odd gives -1 for all of them. Otherwise it targets the party: even picks
                // one member, odd gives -2. Example: targetType 23 gives -2.
                if (next.targetType < 22) {
                    unitId = next.targetType % 2 == 0 ? pickRandomUnit(true) : -1;
                } else {
                    unitId = next.targetType % 2 == 0 ? pickRandomUnit(false) : -2;
                }
            } else {
                hint = 1;
            }
        }
        // Advances the script with wrap-around, so the pattern repeats every skillIds.length
        // entries.
        fighter.counter = ++fighter.counter % fighter.skillIds.length;

        // Set before prepareAction, which reads the actor's side and slot.
        activeUnit = fighter;
        prepareAction(hint, unitId, false, action);
    }

    /**
     * targetId -1 selects every unit on activeUnit's side, -2 every unit on the other side, and
     * any other value the unit whose unitId matches. downed must match the target, so revive-type
     * actions reach only downed units. activeUnit must be set before this call.
     */
    private void prepareAction(int step, int targetId, boolean downed, int actionId) {
        // Each new action starts with every unit visible; effect events may hide units again
        // later.
        focusMode = 0;
        selectedUnits.removeAllElements();
        Item action = DataManager.getItem(actionId);
        switch (step) {
            case 2:
                battleLog.add(action.name);
                break;
            case 3:
                battleLog.add(action.name);
                break;
        }
        // Collects every target that matches side or id, has the required downed state, and has
        // not escaped, rolling hit results for attacks along the way.
        for (int i3 = 0; i3 < units.size; i3++) {
            Fighter fighter = (Fighter) units.get(i3);
            if ((targetId == -1 && activeUnit.isEnemy == fighter.isEnemy ||
                    (targetId == -2 && activeUnit.isEnemy != fighter.isEnemy) ||
                    targetId == fighter.unitId) && fighter.downed == downed) {
                if (!fighter.escaped) {
                    selectedUnits.addElement(fighter);
                    int idx = selectedUnits.size() - 1;
                    if (step == 1) {
                        // An attack hits when a roll exceeds the target's stat 12. A second roll
                        // below the attacker's stat 11 then gives the stronger result.
                        if (Text.random(100) > fighter.getModifiedStat(12)) {
                            if (Text.random(100) < activeUnit.getModifiedStat(11)) {
                                slotResults[idx] = activeUnit.isEnemy ? 2 : 3;
                            } else {
                                slotResults[idx] = 1;
                            }
                            // The effect depends on the first target's result only, and the same
                            // choice is made again in update.
                            boolean affected = slotResults[0] < 2;
                            int hitEffect;
                            if (activeUnit.isEnemy) {
                                hitEffect = affected ? 2 : 3;
                            } else {
                                hitEffect = attackEffects[activeUnit.index];
                                if (!affected) {
                                    hitEffect++;
                                }
                            }
                            if (!this.effectsPreloaded) {
                                // Only the first target's preload runs, and the flag makes update
                                // skip its own preload once.
                                this.preloadEffects(hitEffect);
                                this.effectsPreloaded = true;
                            }
                        } else {
                            slotResults[idx] = 0;
                            // A missed target is put in state 3 right away.
                            fighter.setState(3);
                        }
                    } else {
                        slotResults[idx] = 1;
                    }
                }
            }
        }
        // Tells the actor which kind of action it is showing.
        activeUnit.effectMode = step;
        int targetIdx = 0;
        // For attacks, an isEnemy actor anchors at its own slot + 18. A party actor moves next to
        // the target: slot in allyPositions + 36. Example: second of two isEnemy targets gives
        // index 4, so (81, 145).
        if (step == 1) {
            Fighter fighter = (Fighter) selectedUnits.elementAt(0);
            if (activeUnit.isEnemy) {
                targetIdx = allyLayoutCount * allyLayoutCount - allyLayoutCount + 2 * activeUnit.slot;
                activeUnit.effectX = allyPositions[targetIdx] + 18;
                activeUnit.effectY = allyPositions[(targetIdx + 1)] + 0;
            } else {
                targetIdx = allyLayoutCount * allyLayoutCount - allyLayoutCount + 2 * fighter.slot;
                activeUnit.effectX = allyPositions[targetIdx] + 36;
                activeUnit.effectY = allyPositions[(targetIdx + 1)] + 0;
            }
        } else if (activeUnit.isEnemy) {
            targetIdx = allyLayoutCount * allyLayoutCount - allyLayoutCount + 2 * activeUnit.slot;
            activeUnit.effectX = allyPositions[targetIdx] + 18;
            activeUnit.effectY = allyPositions[(targetIdx + 1)] + 0;
        } else {
            targetIdx = enemyLayoutCount * enemyLayoutCount - enemyLayoutCount + 2 * activeUnit.slot;
            activeUnit.effectX = enemyPositions[targetIdx];
            activeUnit.effectY = enemyPositions[targetIdx + 1];
        }
        // Moves turnPhase to the chosen step and clears activeUnit, which closes the menu and
        // starts the animation in update.
        resetTurn(step, actionId);
    }

    /**
     * Advances the battle by one tick through a chain of gates: quick-mode keys, banner countdown,
     * open message box, scenario dialogs, music switch, message log, exit. After those comes
     * either the turn loop (nobody acting, turnPhase 0) or the action animation.
     */
    public final void update() {
        this.tick++;
        if ((this.messageLog.size == 0) && (this.dialogQueue.size == 0)) {
            if (Input.isPressed(6)) {
                Input.clear();
                this.cursorMode = (this.cursorMode == 0 ? 1 : 0);
            }
            if (Input.isPressed(8)) {
                Input.clear();
                this.cursorMode = (this.cursorMode == 0 ? 2 : 0);
            }
        }
        if (this.battleLog.size > 0) {
            if (this.bannerTimer == 0) {
                this.bannerTimer = 10;
                this.banner = ((String) this.battleLog.poll());
            }
        }
        // Each banner holds the battle for 10 updates; nothing else advances meanwhile.
        if (this.bannerTimer > 0) {
            if (--this.bannerTimer == 0)
                this.banner = null;
            return;
        }
        if (!this.game.messageBox.isClosed())
            return;
        // Scenario dialogs wait until the message log is empty, and one dialog is shown per
        // update.
        if ((this.messageLog.size == 0) && (this.dialogQueue.size > 0)) {
            this.game.showDialog(-1, 0, (String) this.dialogQueue.poll(), null, false);
            return;
        }
        if ((this.musicPlaying) && (this.dialogQueue.size == 0)) {
            this.musicPlaying = false;
            MusicPlayer.getInstance().play("1.mid", -1);
        }
        if (this.messageLog.size > 0) {
            if (Input.isPressed(4)) {
                Input.clear();
                // Four lines equal one page, as paint shows four lines of the log at once.
                for (int i = 0; (i < 4) && (this.messageLog.size > 0); i++)
                    this.messageLog.poll();
            }
            return;
        }
        if ((this.finished) && (this.messageLog.size == 0)) {
            this.game.screenDepth--;
            return;
        }
        // Keeps allyCount/enemyCount equal to the number of units that can act. A unit that
        // becomes downed or escaped is subtracted once (alive goes false), and one that recovers
        // is added back once. pickRandomUnit depends on this.
        if ((this.activeUnit == null) && (this.turnPhase == 0)) {
            int i;
            for (i = 0; i < this.units.size; i++) {
                Fighter fighter;
                if (((fighter = (Fighter) this.units.get(i)).alive) && ((fighter.downed) || (fighter.escaped))) {
                    fighter.alive = false;
                    if (fighter.isEnemy) {
                        fighter.ready = false;
                        this.allyCount -= 1;
                    } else {
                        this.enemyCount -= 1;
                    }
                }
                if ((!fighter.downed) && (!fighter.alive) && (!fighter.escaped)) {
                    fighter.alive = true;
                    if (fighter.isEnemy) {
                        fighter.ready = true;
                        this.allyCount += 1;
                    } else {
                        this.enemyCount += 1;
                    }
                }
            }
            // Units act only while both sides have someone standing. Otherwise the code below
            // handles defeat, revive and the end of the battle.
            if ((this.enemyCount > 0) && (this.allyCount > 0)) {
                Fighter fighter2;
                // pick the fastest unit; refill all gauges while none is ready
                while (true) {
                    fighter2 = (Fighter) this.units.get(0);
                    for (i = 1; i < this.units.size; i++) {
                        Fighter other;
                        if ((!(other = (Fighter) this.units.get(i)).downed) && (!other.escaped)
                                && ((other.getStat(10, 4) > fighter2.getStat(10, 4)) || (fighter2.downed) || (fighter2.escaped))) {
                            fighter2 = other;
                        }
                    }
                    // When even the best gauge is 0, every unit has acted this round, so all
                    // gauges refill and status timers advance. Example: stat 10 values 5, 3, 8 act
                    // in the order 8, 5, 3, then refill.
                    if (fighter2.getStat(10, 4) != 0) break;
                    for (i = 0; i < this.units.size; i++) {
                        Fighter other;
                        (other = (Fighter) this.units.get(i)).setOrAddStat(10, 4, other.getModifiedStat(10), true);
                        other.updateStatusTimers(false);
                    }
                }
                // Zeroing the gauge keeps this unit from acting again before the next refill.
                fighter2.setOrAddStat(10, 4, 0, true);
                if (fighter2.isEnemy) {
                    takeTurn(fighter2);
                } else {
                    this.activeUnit = fighter2;
                    this.commandMenu.reset();
                    // Restores the unit's last top-level command from commandCache.
                    this.commandMenu.setSelectionFor(0, this.commandCache[unitIndex(this.activeUnit)][0]);
                }
                this.actingUnit = fighter2;
                return;
            }
            // The revive offer appears only when it is enabled, the party is wiped without
            // fleeing, and gameMode is 1. Each stage takes one update after the previous dialog
            // closes.
            if ((Globals.reviveEnabled) && (this.enemyCount == 0) && (!this.fled) && (this.game.gameMode == 1)) {
                if (reviveStage == 0) {
                    reviveStage = 1;
                    // Two notices exist, chosen by whether primaryTarget is empty.
                    if (!Globals.primaryTarget.equals("")) {
                        game.showDialog(-1, 0, "队伍全灭。可就地复活，体力法力全满。资费一元。", null, false);
                        return;
                    }
                    game.showDialog(-1, 0, "队伍全灭。可就地复活，体力法力全满。资费两元。", null, false);
                    return;
                }
                if (reviveStage == 1) {
                    reviveStage = 2;
                    game.showDialog(-1, 0, "是否复活？", "复活|取消", false);
                    return;
                }
                if (reviveStage == 2) {
                    reviveStage = 0;
                    // Choice 0 is the first option of the question. The code string is built from
                    // the chosen globals, optional parts and the first character of the
                    // MIDlet-Version property.
                    if (game.choice == 0) {
                        String fullIdentifier, activationCode;
                        if (!Globals.primaryTarget.equals("")) {
                            fullIdentifier = Globals.primaryTarget;
                            activationCode = Globals.primaryCode;
                        } else {
                            fullIdentifier = Globals.secondaryTarget;
                            activationCode = Globals.secondaryCode;
                        }
                        if (Globals.appendChannel) {
                            activationCode += Globals.channel;
                        }
                        if (Globals.appendUserId) {
                            activationCode += "I" + Globals.userId;
                        }
                        if (Globals.appendSuffix) {
                            activationCode += "I1";
                        }
                        String version = GameMIDlet.getProperty("MIDlet-Version");
                        activationCode += "I" + version.substring(0, 1);

                        // When Verifier.verify accepts the string, the first party member becomes
                        // the actor of an item step on every downed unit of its side, using
                        // reviveActionId. Those units rejoin the count on the next pass through
                        // the bookkeeping loop.
                        if (Verifier.verify(fullIdentifier, activationCode)) {
                            activeUnit = (Fighter) game.party.elementAt(0);
                            cursorMode = 0;
                            prepareAction(3, -1, true, Globals.reviveActionId);
                            return;
                        }
                    }
                }
            }
            // Queued messages are shown one per update before endBattle runs exactly once.
            if (!this.finished) {
                if (this.messageQueue.size > 0) {
                    this.game.showDialog(-1, 0, (String) this.messageQueue.poll(), null, false);
                    return;
                }
                this.finished = true;
                endBattle();
                this.actingUnit = null;
                return;
            }
        } else {
            int i;
            boolean effectsOver = true;
            int effectId = 0;
            switch (this.turnPhase) {
                case 0:
                    if (this.activeUnit != null) {
                        handleCommands();

                    }

                    break;
                case 1:
                    // repeatCount starts at 1 the first time an attack runs, and the actor's
                    // effect animation restarts at frame 0.
                    if (this.repeatCount == 0) {
                        this.repeatCount = 1;
                        this.actingUnit.effectFrame = 0;
                    }
                    if (this.slotResults[0] == 0) {
                        // A missed first target always uses effect 1.
                        effectId = 1;
                    } else {
                        boolean affected;
                        affected = this.slotResults[0] < 2;
                        if (this.actingUnit.isEnemy) {
                            effectId = affected ? 2 : 3;
                        } else {
                            effectId = this.attackEffects[this.actingUnit.index];
                            effectId += (affected ? 0 : 1);
                        }
                    }
                    break;
                case 2:
                    // Skills and items take their effect id from params[1].
                    effectId = DataManager.getItem(this.selectedAction).params[1];
                    break;
                case 3:
                    effectId = DataManager.getItem(this.selectedAction).params[1];
                    break;
            }
            // An effect id of 0 means nothing is animating (choosing or phase 4), so the step
            // counters reset for the next action.
            if (effectId != 0) {
                // Attacks show nothing until repeatCount reaches 5; skills and items start at
                // once.
                if (this.turnPhase != 1 || ++this.repeatCount >= 5) {
                    // After the last step, results are applied once, the actor shakes for 5
                    // counts, and turnPhase 4 waits for target animations.
                    if (this.actionStep >= DataManager.getEffectFrameCount(effectId)) {
                        switch (this.turnPhase) {
                            case 1:
                                if (this.slotResults[0] > 0) {
                                    applyAttack();
                                }

                                break;
                            case 2:
                                applySkill();

                                break;
                            case 3:
                                applyItem();

                                break;
                        }
                        this.actingUnit.shakeCount = 5;
                        this.actingUnit.effectMode = 0;
                        resetTurn(4, 0);
                    } else {
                        this.effectSource = DataManager.getEffectSource(effectId);
                        this.effectLayout = DataManager.getEffectLayout(effectId);
                        this.effectData = DataManager.getEffectFrame(effectId, this.actionStep);

                        int event;
                        // A positive step value becomes a paint event through setPhase; a negative
                        // one puts every target into state -value.
                        if ((event = DataManager.getEffectValue(effectId, this.actionStep)) > 0) {
                            setPhase(event);
                        }
                        if (event < 0) {
                            for (i = 0; i < this.selectedUnits.size(); i++) {
                                Fighter fighter;
                                (fighter = (Fighter) this.selectedUnits.elementAt(i)).setState(-event);
                            }
                        }
                    }
                    effectsOver = false;
                    this.actionStep += 1;
                }
                // The effect's sprites are loaded once per action, unless prepareAction already
                // did it for the attack.
                if (!this.actionStarted) {
                    if (!this.effectsPreloaded) {
                        this.preloadEffects(effectId);
                    }
                    this.effectsPreloaded = false;
                    this.actionStarted = true;
                }
            } else {
                this.actionStarted = false;
                this.actionStep = 0;
            }
            for (i = 0; i < this.selectedUnits.size(); i++) {
                Fighter fighter;
                // Targets still playing their own animation keep effectsOver false, which delays
                // phase 4's cleanup.
                if (!(fighter = (Fighter) this.selectedUnits.elementAt(i)).updateBattleState()) {
                    effectsOver = false;
                }
            }
            // Damage is read only after all animations finish. A target left with stat (3,0) at 0
            // becomes downed and cannot act, and the next pass through the bookkeeping loop
            // removes it from its side's count.
            if ((this.turnPhase == 4) && (effectsOver)) {
                for (i = 0; i < this.selectedUnits.size(); i++) {
                    Fighter fighter;
                    (fighter = (Fighter) this.selectedUnits.elementAt(i)).lastMpChange = 0;
                    fighter.lastHpChange = 0;
                    if (fighter.getStat(3, 0) == 0) {
                        fighter.downed = true;
                        fighter.ready = false;

                        if (fighter.isEnemy) {
                            this.battleLog.add(new StringBuffer().append(fighter.title).append("被消灭了").toString());
                        } else {
                            this.battleLog.add(new StringBuffer().append(fighter.title).append("无法战斗").toString());
                        }


                    }
                }
                // Clears any leftover visual event and hands control back to the turn loop.
                setPhase(0);
                resetTurn(0, 0);
                this.repeatCount = 0;
            }
        }
    }

    /**
     * Attacks reach only the first selected unit, using its rolled result.
     */
    private void applyAttack() {
        Fighter fighter;
        (fighter = (Fighter) selectedUnits.elementAt(0)).applyAttack(actingUnit, slotResults[0]);

        fighter.setState(4);
    }

    /**
     * Applies the skill to every target, then deducts its cost params[2] from the actor's stat 5
     * once.
     */
    private void applySkill() {
        Item action = DataManager.getItem(selectedAction);

        for (int i3 = 0; i3 < selectedUnits.size(); i3++) {
            Fighter fighter;
            (fighter = (Fighter) selectedUnits.elementAt(i3)).applyAction(actingUnit, action);

            fighter.setState(4);
        }
        actingUnit.setOrAddStat(5, 0, -action.params[2], false);
    }

    /**
     * Applies the item to every target and removes one from the inventory afterwards.
     */
    private void applyItem() {
        Item action = DataManager.getItem(this.selectedAction);

        for (int i3 = 0; i3 < this.selectedUnits.size(); i3++) {
            Fighter fighter;
            (fighter = (Fighter) this.selectedUnits.elementAt(i3)).applyEffect(action);

            fighter.setState(4);
        }
        DataManager.addItem(action.id, -1);
    }

    /**
     * Draws one 57 px column per party member, at x = 6, 63 and 120 for three members.
     */
    private void drawStatusBars(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);

        CommandMenu.drawBox(graphics, 4, 208 - this.panelHeight + 2, 168, this.panelHeight - 5, 0);
        Sprite numSprite = DataManager.getSprite("fightnums");
        Sprite barSprite = DataManager.getSprite("statebars");
        for (int i1 = 0; i1 < this.game.party.size(); i1++) {
            int x = 6 + i1 * 57;
            Fighter fighter;
            Icons.get((fighter = (Fighter) this.game.party.elementAt(i1)).fighterId + 20).draw(graphics, x - 1, 154);
            DataManager.getSprite("barback").draw(graphics, x - 1, 191);
            barSprite.drawFrame(graphics, 0, x, 192);

            int currentHp = fighter.getStat(3, 0);
            int maxHp = fighter.getStat(2, 3);


            if (currentHp > 0) {
                // Below 30% of max HP the bar alternates with the warning bar every 4 ticks.
                // Example: 29 of 100 blinks, 30 does not. At 0 no bar is drawn.
                if (currentHp * 100 / maxHp < 30) {
                    if (this.tick / 4 % 2 == 1) {
                        Text.drawWarningBar(fighter, graphics, x + 12, 193, 34, 1);
                    } else {
                        Text.drawBar(fighter, true, graphics, x + 12, 193, 34, 1);
                    }
                } else {
                    Text.drawBar(fighter, true, graphics, x + 12, 193, 34, 1);
                }
            }
            Text.drawBarValue(fighter, true, true, graphics, numSprite, x + 32, 189);
            barSprite.drawFrame(graphics, 1, x + 5, 198);


            Text.drawBar(fighter, false, graphics, x + 17, 199, 34, 1);
            Text.drawBarValue(fighter, false, true, graphics, numSprite, x + 32 + 5, 195);
        }
        CommandMenu.drawFrameStyled(graphics, 4, 153, 168, 52, 0, 2);
    }

    /**
     * Draws the effect records whose row field equals row, last record first, so earlier records
     * end up on top.
     */
    private void drawEffects(Graphics graphics, int row) {
        if (this.effectData == null) {
            return;
        }

        for (int i2 = this.effectData.length / 5 - 1; i2 >= 0; i2--) {
            if (this.effectData[(i2 * 5 + 4)] == row) {
                Fighter fighter = (Fighter) this.selectedUnits.elementAt(0);

                int i3 = i2 * 5;
                int px = this.effectData[(i3 + 2)];
                int py = this.effectData[(i3 + 3)] + 6;

                // Layout 0 with source 0 offsets from the first target's position plus its effect
                // offsets, raised by half its sprite height. Any other source uses the raw
                // coordinates.
                if (this.effectLayout == 0) {
                    Sprite anchor = DataManager.getSprite(fighter.spriteName);
                    if (this.effectSource == 0) {
                        px += fighter.posX + fighter.effectX;
                        py += fighter.posY + fighter.effectY - anchor.getHeight() / 2;
                    } else {
                        px += 0;
                        py += 0;
                    }
                } else if (this.effectSource == 0) {
                    // The first target's effect offsets are used when set; otherwise its plain
                    // position.
                    if ((fighter.effectX == 0) && (fighter.effectY == 0)) {
                        px += fighter.posX;
                        py += fighter.posY;
                    } else {
                        px += fighter.effectX;
                        py += fighter.effectY;
                    }
                } else if (fighter.isEnemy) {
                    px += 70;
                    py += 96;
                } else {
                    px += 124;
                    py += 96;
                }
                Sprite effect;
                // Sprites not loaded by preloadEffects return null and are skipped.
                if ((effect = loadSprite(this.effectData[i3])) != null)
                    effect.drawFrame(graphics, this.effectData[(i3 + 1)], px, py);
            }
        }
    }

    /**
     * Draws units of one side on one row in reverse list order. focusMode 2 hides the acting
     * unit's whole side and focusMode 1 hides the acting unit alone. The active party member gets
     * a blinking cursor.
     */
    private void drawUnits(Graphics graphics, int row, boolean isEnemy) {
        for (int i2 = this.units.size - 1; i2 >= 0; i2--) {
            Fighter fighter;
            if ((fighter = (Fighter) this.units.get(i2)).drawRow == row) {
                if (((this.focusMode < 2) || (this.actingUnit.isEnemy != fighter.isEnemy))
                        && ((this.focusMode != 1) || (fighter != this.actingUnit))) {
                    if (fighter.isEnemy) {
                        if (!isEnemy) continue;
                    } else {
                        if (isEnemy) continue;

                        if (fighter == this.activeUnit) {
                            Sprite cursor;
                            int offset = (cursor = DataManager.getSprite("cursor1")).getWidth() / 2;
                            cursor.drawFrame(graphics, this.tick / 4 % 2, fighter.posX + fighter.offsetX - offset, fighter.posY - cursor.getHeight() / 2 + 4);
                        }
                    }
                    fighter.draw(graphics);
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        // Flash events toggle flashing and keep their code as the fill color, so a second event of
        // this kind ends the flash.
        if ((this.phase == 7) || (this.phase == 10) || (this.phase == 8) || (this.phase == 9)) {
            this.flashing = (!this.flashing);
            this.flashColor = this.phase;
            setPhase(0);
        }

        if ((this.phase == 11) || (this.phase == 12)) {
            // Events 11 and 12 switch focusMode on (1 or 2) when it is off, and off when it is on.
            this.focusMode = (this.focusMode > 0 ? 0 : this.phase == 11 ? 1 : 2);
            setPhase(0);
        }

        graphics.setClip(0, 0, 176, 208);
        // flashColor 0 (no flash yet) sets no color, so the fill uses whatever color the context
        // holds.
        switch (this.flashColor) {
            case 7:
                graphics.setColor(0);
                break;
            case 8:
                graphics.setColor(16777215);
                break;
            case 9:
                graphics.setColor(16711680);
                break;
            case 10:
                graphics.setColor(255);
        }

        graphics.fillRect(0, 0, 176, 208);

        if(!this.flashing) {
            // map background
            if (this.phase == 2) {
                // Phase 2 passes successive shakeOffsets pairs for five frames, then returns to
                // phase 0.
                if (this.frame * 2 >= shakeOffsets.length) {
                    setPhase(0);
                } else {
                    drawMapTiles(graphics, shakeOffsets[(frame * 2)], shakeOffsets[frame * 2 + 1]);
                }
            }
            if (this.phase != 2) {
                drawMapTiles(graphics, 0, 0);
            }
        }


        // Units are drawn by row from -1 to 2, the range drawRow can hold. Effects are drawn
        // between rows so that they layer with the units. For effects attached to a target, the
        // row is taken relative to the first target's row.
        for (int row = 0; row < 4; row++) {
            drawUnits(graphics, row - 1, true);
            drawUnits(graphics, row - 1, false);
            // Effects exist only while an action runs, and the first selected unit anchors
            // target-relative rows.
            if (this.turnPhase != 0) {
                Fighter fighter = (Fighter) this.selectedUnits.elementAt(0);

                if (this.effectSource == 0) {
                    drawEffects(graphics, row - fighter.drawRow);
                } else
                    drawEffects(graphics, row);

            }
        }
        drawStatusBars(graphics);
        graphics.setClip(0, 0, 176, 208);

        if (banner != null) {
            CommandMenu.drawBox(graphics, 4, 2, 168, 21, 0);
            // The banner is centered: x = (176 - text width) / 2.
            Text.drawText(banner, 168, 0, 1, graphics, (176 - Text.textWidth(banner)) / 2, 4);
            CommandMenu.drawFrameStyled(graphics, 4, 2, 168, 21, 0, 0);
        }

        if (this.messageLog.size > 0) {
            CommandMenu.drawBox(graphics, 4, 124, 168, 81, 0);
            graphics.setColor(16777215);
            // Only the first four log lines are drawn, 19 px apart, matching the page that key 4
            // drops.
            for (int i2 = 0; i2 < 4; i2++)
                if (i2 < this.messageLog.size)
                    Text.drawText((String) this.messageLog.get(i2), 168, 0, 1, graphics, 10, 128 + 19 * i2);
            CommandMenu.drawFrameStyled(graphics, 4, 124, 168, 81, 0, 0);
            DataManager.getSprite("flag").draw(graphics, 83, 196 + this.tick % 4);
        }

        // The command menu is visible only while a party member is choosing.
        if(this.activeUnit != null) {
            commandMenu.paint(this, graphics);
        }

        boolean enableOverlay = false;
        int overlayColor = 0;
        switch (phase) {
            case 3:
                enableOverlay = true;
                overlayColor = 0;
                break;
            case 4:
                enableOverlay = true;
                overlayColor = 16777215;
                break;
            case 5:
                enableOverlay = true;
                overlayColor = 16711680;
                break;
            case 6:
                enableOverlay = true;
                overlayColor = 255;
        }

        // Overlay phases cover the field above the status panel for one frame, then reset the
        // phase.
        if(enableOverlay) {
            graphics.setColor(overlayColor);
            graphics.setClip(0, 0, 176, 208-panelHeight);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setClip(0, 0, 176, 208);
            setPhase(0);
        }
        this.frame++;
    }

    /**
     * Row callback from commandMenu.paint. Row 0 draws the command bar. In the skill or item list
     * it shows the entry's description. In the target list it draws cursors, plus a name box and
     * HP gauge for isEnemy targets. It returns true for row 0 and for the target list.
     */
    public final boolean paintRow(Graphics graphics, int row) {
        int cursor = commandMenu.depth;
        int cmdId = commandMenu.listIndexAt(cursor);

        if (row == 0) {
            drawCommandBar(graphics, true);
            return true;
        }
        if ((cmdId == 1) || (cmdId == 2)) {
            Item action;
            if ((action = (Item) commandMenu.itemAt(row)) != null) {
                CommandMenu.drawBox(graphics, 4, 2, 168, 21, 0);
                Text.drawText(action.description, 160, 0, 1, graphics, 8, 4);
                CommandMenu.drawFrameStyled(graphics, 4, 2, 168, 21, 0, 0);
            }
            return false;
        }
        Fighter target;
        if ((cmdId == 3) && ((target = (Fighter) commandMenu.itemAt(cursor)) != null)) {
            Sprite cursorSprite = DataManager.getSprite("cursor");
            int cursorIdx = commandMenu.selectionAt(cursor);
            boolean canMoveCursor;
            for (int i3 = 0; i3 < this.targetList.size(); i3++) {
                Fighter fighter = (Fighter) this.targetList.elementAt(i3);
                // Whole-group actions put a cursor beside every target; otherwise only the
                // highlighted one gets it.
                if ((commandMenu.isMarked(cursor)) || (i3 == cursorIdx)) {
                    Sprite effect = DataManager.getSprite(fighter.spriteName);
                    int frame = this.tick / 2 % 4;
                    cursorSprite.drawFrame(graphics, target.isEnemy ? 1 : 0, target.isEnemy ? fighter.posX + effect.getWidth() / 2 + frame : fighter.posX - 24 - cursorSprite.getWidth() - frame, fighter.posY - effect.getHeight() / 2);
                }
            }
            graphics.setClip(0, 0, 176, 208);
            if (target.isEnemy) {
                canMoveCursor = commandMenu.isMarked(row);
                String title = canMoveCursor ? "全体法术" : target.title;
                Vector members = commandMenu.listAt(row);
                // The box width comes from the width of a five-character sample string.
                int panelWidth = 6 + Text.textWidth("一二三四五");
                CommandMenu.drawBox(graphics, 4, 2, panelWidth - 7, 21, 0);
                Text.drawText(title, 0, 0, 0, graphics, 4, 4);
                CommandMenu.drawFrameStyled(graphics, 4, 2, panelWidth - 7, 21, 0, 0);
                if (canMoveCursor) {
                    for (int i4 = 0; i4 < members.size(); i4++) {
                        Fighter ally = (Fighter) members.elementAt(i4);

                        int maxHp = ally.getStat(2, 3);
                        int hp = ally.getStat(3, 0);
                        // Example: hp 30 of 120 with a 65 px gauge fills 30 * 65 / 120 = 16 px.
                        drawGauge(graphics, hp * (panelWidth - 1) / maxHp, panelWidth - 1, 1, 28 + i4 * 5);
                    }
                } else {
                    int maxHp = target.getStat(2, 3);
                    int hp = target.getStat(3, 0);
                    drawGauge(graphics, hp * (panelWidth - 1) / maxHp, panelWidth - 1, 1, 28);
                }
                graphics.setClip(0, 0, 176, 208);
            }
            return true;
        }

        return false;
    }

    /**
     * Draws an outlined two-pixel bar: a dark frame, the full width in the background color, then
     * filled pixels on top.
     */
    private static void drawGauge(Graphics graphics, int filled, int width, int x, int y) {
        graphics.setColor(3606022);
        graphics.drawRect(x - 1, y - 1, width + 1, 3);
        graphics.setColor(10032652);
        graphics.fillRect(x, y, width, 2);
        graphics.setColor(15255650);
        graphics.fillRect(x, y, filled, 2);
    }

    /**
     * Skill rows show the cost params[2] near the right edge. Item rows show the count as a
     * goodsnum frame (count - 1), and only when more than one is owned.
     */
    public final void paintCellExtra(Graphics graphics, int i, Object data, int x, int y) {
        int cmd = commandMenu.listIndexAt(i);
        int offsetX = commandMenu.itemWidth - commandMenu.scrollInset - 6;
        if (cmd == 1) {
            int sp = ((Item) data).params[2];
            Text.drawNumber(sp, false, 2, graphics, x + offsetX, y);
        } else if (cmd == 2) {
            int count = ((Item) data).count;
            if (count > 1) {
                DataManager.getSprite("goodsnum").drawFrame(graphics, count - 1, x + 8, y + 6);
                graphics.setClip(0, 0, 176, 208);
            }
        }
    }

    /**
     * Only the list at the current menu depth takes input.
     */
    public final boolean isSelectable(int index) {
        if (commandMenu.depth != index) {
            return false;
        }
        return true;
    }

    private void drawCommandBar(Graphics graphics, boolean draw_cursor) {
        CommandMenu.drawBox(graphics, 4, 2, 168, 21, 0);
        CommandMenu.drawFrameStyled(graphics, 4, 2, 168, 21, 0, 0);
        Sprite font = DataManager.getSprite("menufont");
        if (draw_cursor) {
            // The highlighted command uses glyph frame i, the others frame i + 4, at 41 px
            // spacing.
            int cursorRow = commandMenu.selectionAt(0);
            for (int i1 = 0; i1 < 4; i1++) {

                int x = 10 + 41 * i1;
                if (i1 == cursorRow)
                    font.drawFrame(graphics, i1, x, 4);
                else {
                    font.drawFrame(graphics, i1 + 4, x, 4);
                }
            }
        } else {
            for (int i1 = 0; i1 < 4; i1++) {
                font.drawFrame(graphics, i1 + 4, 10 + 41 * i1, 4);
            }
        }
    }

    /**
     * Record format: int width, int height, one skipped byte, then width * height tile bytes. Any
     * read exception is caught and ignored, leaving the fields as far as they were set.
     */
    private void readMap(DataInputStream stream) {
        try {
            mapWidth = stream.readInt();
            mapHeight = stream.readInt();
            stream.readByte();
            tileData = new byte[mapWidth * mapHeight];
            stream.readFully(tileData, 0, mapWidth*mapHeight);
        } catch(Exception e) {

        }
    }

    /**
     * The map is drawn into the off-screen buffer only when backdropDirty is set; every call then
     * copies the buffer to the screen.
     */
    private void drawMapTiles(Graphics gx, int offsetX, int offsetY) {
        if(backdropDirty) {
            backdropDirty = false;

            Graphics ag = Text.bufferGraphics[0];
            Sprite tileset = DataManager.getSprite(this.game.currentMap.tilesetName);
            int cellY = offsetY;
            // Rows 1 to 11 and columns 2 to 12 give 11 by 11 tiles of 16 px, 176 px across, so the
            // map needs at least 12 rows and 13 columns.
            for (int row = 1; row < 12; row++) {
                int cellX = offsetX;
                int rowOffset = row * mapWidth;
                for (int col = 2; col < 13; col++) {
                    byte coval;
                    // Tile bytes are signed, so only values 1 to 127 are drawn; 0 and values read
                    // as negative are skipped.
                    if ((coval = tileData[rowOffset + col]) > 0) {
                        tileset.drawFrame(ag, (int) coval, cellX, cellY);
                    }
                    cellX += 16;
                }
                cellY += 16;
            }
        }
        gx.drawImage(Text.bufferImages[0], 0, 0, 0);
    }

    /**
     * returns the sprite only if it was loaded as an effect sprite
     */
    private Sprite loadSprite(int resId) {
        String name = DataManager.effectNames[resId];
        for (int i = 0; i < this.loadedSprites.size; i++) {
            if (((String) this.loadedSprites.get(i)).equals(name))
                return DataManager.getSprite(name);
        }
        return null;
    }

    /**
     * unloads all cached sprites
     */
    private void clearLoadedSprites() {
        while (this.loadedSprites.size > 0) {
            DataManager.removeSprite((String) this.loadedSprites.poll());
        }
        System.gc();
    }

    /**
     * loads the sprites used by an effect animation
     */
    private void preloadEffects(int effectId) {
        // Effect sprites from the previous action are unloaded first, so only one effect's sprites
        // are held at a time.
        clearLoadedSprites();
        int frameCount = DataManager.getEffectFrameCount(effectId);
        for(int step = 0; step < frameCount; step++) {
            byte[] frameData;
            if((frameData = DataManager.getEffectFrame(effectId, step)) != null) {
                for (int k = 0; k < frameData.length; k += 5) {
                    String spriteName;
                    // Only sprites not already present are loaded and recorded, so
                    // clearLoadedSprites removes just what this method added.
                    if(DataManager.getSprite(spriteName = DataManager.effectNames[frameData[k]]) == null) {
                        DataManager.loadSprite("/effect.bin", spriteName, DataManager.effectFlags[frameData[k]]);
                        System.gc();
                        this.loadedSprites.add(spriteName);
                    }
                }
            }
        }
    }
}
