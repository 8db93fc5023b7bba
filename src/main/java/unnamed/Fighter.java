/*
 * Models one combatant: its stat table, timed status effects, equipment, skills and the per-frame
 * hit and cast animation. Each stats row is {base, bonus, percent, effective, extra}, and the
 * effective value is recomputed as (base + bonus) * percent / 100. Current HP in stats[3][0] and
 * current MP in stats[5][0] are held under the effective values of rows 2 and 4. applyAttack,
 * applyAction and applyEffect change HP and MP and record lastHpChange and lastMpChange, which
 * state 4 of updateBattleState and draw then show as rising numbers. save and load write and read
 * the stats rows, skills, equipment and downed flag in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Fighter { 
	public int fighterId;
	public String spriteName;
	public int index;
	public String title;
	/**
	 * Rows are replaced by the constructor or by load; a row beyond the unit type's values stays
	 * null.
	 */
	public int[][] stats = new int[19][];
	/**
	 * {type (1 = flat, otherwise percent), value, duration}
	 */
	public int[][] statusEffects = new int[19][3];
	/**
	 * Holds one item id per slot 0..4, with 0 meaning empty, since applyEquipment only removes an
	 * item when the slot is above zero.
	 */
	public short[] equipment = new short[5];
	public short[] skillIds;
	public short[] drops;
	public int counter;
	public boolean isEnemy;
	public int level;
	public int unitId;
	/**
	 * When false on an enemy, draw fades the enemy out and then stops drawing it.
	 */
	public boolean ready = true;
	/**
	 * A downed player is drawn with frame 5 and no numbers; applyAction and applyEffect clear the
	 * flag for revive-type actions.
	 */
	public boolean downed;

	public boolean alive = true;
	public boolean escaped;
	/**
	 * Signed difference between the new and old current HP after clamping; draw shows it as an
	 * "addhp" or "subhp" number.
	 */
	public int lastHpChange;
	public int lastMpChange;
	public int posX;
	public int posY;
	public int offsetX;
	public int offsetY;
	public int spriteOffsetY;
	public byte menuList;
    
    /**
     * 0 : idle
     * 1 : jump (jumpOffsets)
     * 2 : shake (shakeOffsets)
     * 3 : step forward for 10 frames
     * 4 : hit, shows the hp change and then the mp change
     */
    private int state;
    /**
     * Frames spent in the current state; it indexes the offset tables and setState resets it.
     */
    private int stateTime;
    
    /**
     * Per-frame X offsets for states 1 and 2, mirrored for enemies; each state ends once stateTime
     * passes its table's length.
     */
    private static byte[] jumpOffsets = { 3, -2, 2, -1, 1, 0, 0, 0, 0 };
	private static byte[] shakeOffsets = {1, -1, 1, -1, 1, -1, 0};
	/**
	 * hitOffsets lift the change number during state 4, and castOffsets move effectX during a cast
	 * with effectMode 1.
	 */
	private static byte[] hitOffsets = {0, -7, -12, -13, -10, 0, -3, -5, -3, 0, 0, 0, 0, 0};
	private static byte[] castOffsets = {0, -4, -2, -1, 0, 0, 0, 0, 4, 2, 0, 0, 0, 0};
	
	/**
	 * 0 draws at posX/posY, 1 plays the cast motion, and any other value draws a fixed pose at
	 * effectX/effectY.
	 */
	public int effectMode = 0;
	public int effectX;
	public int effectY;    
	public int drawRow;
	public int slot;    
	private boolean missed;
	public int effectFrame;
	/**
	 * Horizontal jolt in pixels, reduced by 2 on each normal draw.
	 */
	public int shakeCount;
	/**
	 * Counts fade frames for an enemy that is not ready; once it is above 7 the enemy is no longer
	 * drawn.
	 */
	public int fadeCount;

	private Fighter() {
		
	}
	
	/**
	 * Builds the fighter from DataManager unit type i: values[0] is the sprite id, values[1] the
	 * level, and values[2] onward seed the stats rows. Players also take stats[1][0] from
	 * levelTables row i - 1, so i must be at least 1 for them.
	 */
	public Fighter(int i, boolean isEnemy) {
		UnitType unitType = DataManager.getUnitType(i);
		this.fighterId = unitType.values[0];
		this.spriteName = new StringBuffer().append("fighter_").append(this.fighterId).toString();
		this.isEnemy = isEnemy;
		this.level = unitType.values[1];
		this.index = i;
		this.title = unitType.name;
		this.stats = new int[19][];
		for (int j = 2; j < unitType.values.length; ++j) {
			this.stats[j - 2] = new int[]{unitType.values[j], 0, 100, unitType.values[j], 0};
		}
		if (!isEnemy) {
			int exp = this.getStat(0, 0);
			int[] level = Globals.levelTables[this.index - 1];
			// Reads entry (stats[0][0] - row[0]) * 8 + 1 of levelTables row index - 1 into
			// stats[1][0]. With row[0] = 1 and stats[0][0] = 3 that is entry 17, so the row must
			// reach that far.
			this.setOrAddStat(1, 0, level[(exp - level[0]) * 8 + 1], true);
		}
		if (unitType.skills != null) {
			// Enemies keep exactly the unit's skills; players get 24 entries with the unit's
			// skills first and 0 in the rest, which allows at most 24 skills.
			this.skillIds = isEnemy ? new short[unitType.skills.length] : new short[24];
			for (int j = 0; j < unitType.skills.length; ++j) {
				this.skillIds[j] = unitType.skills[j];
			}
		} else {
			this.skillIds = new short[24];
		}
		this.drops = unitType.drops;
	}

	/**
	 * With reset, every effect ends by zeroing its duration; otherwise each positive duration
	 * drops by one, so an effect with duration 3 reaches 0 after three calls.
	 */
	public final void updateStatusTimers(boolean reset) {
		for (int i = 0; i < this.statusEffects.length; ++i) {
			if (reset) {
				this.statusEffects[i][2] = 0;
				continue;
			}
			if (this.statusEffects[i][2] > 0) {
				int[] temp = this.statusEffects[i];
				temp[2] = temp[2] - 1;
			}
		}
	}

	public final int getStat(int propIndex, int index) {
		return this.stats[propIndex][index];
	}

	/**
	 * With reset the value replaces the entry; otherwise it is added, which applyEffect and
	 * applyEquipment use for base and bonus deltas.
	 */
	public final void setOrAddStat(int propIndex, int index, int value, boolean reset) {
		if (reset) {
			this.stats[propIndex][index] = value;
			return;
		}
		int[] temp = this.stats[propIndex];
		temp[index] = temp[index] + value;
	}

	/**
	 * Writes each stats row, then skills, equipment and downed; any I/O failure becomes a
	 * RuntimeException without its cause.
	 */
	public final void save(DataOutputStream output) {
		try {
			for (int i = 0; i < this.stats.length; ++i) {
				Text.writeIntArray(output, this.stats[i]);
			}
			Text.writeShortArray(output, this.skillIds);
			Text.writeShortArray(output, this.equipment);
			output.writeBoolean(this.downed);
		}
		catch (Exception e) {
			throw new RuntimeException();
		}
	}

	/**
	 * Expects exactly the layout save writes; the stats rows, skills and equipment are replaced by
	 * the arrays read.
	 */
	public final void load(DataInputStream input) {
		try {
			for (int index = 0; index < this.stats.length; ++index) {
				this.stats[index] = Text.readIntArray(input);
			}
			this.skillIds = Text.readShortArray(input);
			this.equipment = Text.readShortArray(input);
			this.downed = input.readBoolean();
		}
		catch (Exception e) {
			throw new RuntimeException();
		}
	}

	/**
	 * Sets the home position and clears all animation offsets.
	 */
	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
		this.offsetX = 0;
		this.offsetY = 0;
		this.spriteOffsetY = 0;
	}

	/**
	 * Starts from the effective column 3 and applies the row's status effect only while its
	 * duration is above 0: type 1 adds the value, any other type scales by it as a percent.
	 * Example: effective 20 with {2, 50, 3} gives 20 * 150 / 100 = 30; with {1, 5, 3} it gives 25.
	 */
	public final int getModifiedStat(int propIndex) {
		int value = this.stats[propIndex][3];
		if (this.statusEffects[propIndex][2] > 0) {
			if (this.statusEffects[propIndex][0] == 1) {
				value += this.statusEffects[propIndex][1];
			} else {
				value = value * (100 + this.statusEffects[propIndex][1]) / 100;
			}
		}
		return value;
	}

	public final void setState(int state) {
		this.state = state;
		this.stateTime = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.missed = false;		
	}

	/**
	 * This fighter is the target and other is the attacker.
	 */
	public final void applyAttack(Fighter other, int power) {
		int damage;

		// With other stat 6 = 20, own stat 8 = 10 and power 5: -(10 * 12 * 5 / 10) = -60. A result
		// of -1 or more (a heal or a one-point hit) becomes a small random hit from
		// Text.random(3).
		if ((damage = -((other.getModifiedStat(6) - getModifiedStat(8)) * 12 * power / 10)) >= -1)
			damage = -(Text.random(3) + 1);
			
		int normalDamage = damage;
		
		// For each of rows 14 to 17 flagged in the attacker's column 4, the base damage grows by
		// this fighter's effective percent in that row: -60 with 50 there adds -30, giving -90.
		for (int i = 14; i <= 17; i ++) {
			if (other.getStat(i, 4) != 0) {
				damage += normalDamage * getStat(i, 3) / 100;
			}
		}

		// Adds the negative damage to current HP and clamps with Text.clamp against max HP;
		// lastMpChange is zeroed so the hit animation shows only the HP number.
		damage = Text.clamp(damage + getStat(3, 0), getStat(2, 3));
		this.lastHpChange = damage - getStat(3, 0);
		this.setOrAddStat(3, 0, damage, true);
		this.lastMpChange = 0;
	}

	/**
	 * Applies an action from other to this fighter: params[5] and params[7] are the HP and MP
	 * amounts, params[4] and params[6] choose flat (1) or percent, and the sign depends on whether
	 * both fighters are on the same side.
	 */
	public final void applyAction(Fighter other, Item action) {
		int amount = 0;
		int amount2 = 0;
		int newValue = 0;
		if ((amount2 = action.params[5]) != 0) {
			if (other.isEnemy == this.isEnemy) {
				if (action.params[4] == 1) {
					amount = amount2;
				} else {
					amount = getStat(2, 3) * amount2 / 100;
				}
				// For same-side targets only, a (targetType - 20) % 4 of 2 or 3 revives.
				if ((action.targetType - 20) % 4 > 1) {
					this.downed = false;
				}
			} else {
				if (action.params[4] == 1) {
					amount = -amount2;
				} else {
					// Hostile percent amounts set other's stat 7 against this fighter's stat 9 and
					// remove at least 1 before attribute scaling. Example: stat 7 of 30, amount
					// 100 and stat 9 of 10 give (3600 - 1440) / 100 = 21, so -21.
					if ((amount = -((other.getModifiedStat(7) * amount2 * 120 / 100 - getModifiedStat(9) * 144) / 100)) > -1) {
						amount = -1;
					}
					// A nonzero params[3] names a stats row whose effective value acts as a
					// percent bonus on the damage.
					short attributeIndex = action.params[3];
					if (attributeIndex != 0) {
						amount += amount * getStat(attributeIndex, 3) / 100;
					}
				}
			}

			newValue = Text.clamp(amount + getStat(3, 0), getStat(2, 3));
			this.lastHpChange = newValue - getStat(3, 0);
			this.setOrAddStat(3, 0, newValue, true);
		} else {
			this.lastHpChange = 0;
		}

		// A positive params[7] drains MP from a fighter on the opposite side and restores it on
		// the same side.
		if ((amount2 = action.params[7]) != 0) {
			if (other.isEnemy != this.isEnemy) {
				amount2 = -amount2;
			}

			if (action.params[6] == 1) {
				newValue = Text.clamp(getStat(5, 0) + amount2, getStat(4, 3));
			} else {
				int maxMp = getStat(4, 3);
				newValue = Text.clamp(getStat(5, 0) + maxMp * amount2 / 100, maxMp);
			}

			this.lastMpChange = newValue - getStat(5, 0);
			this.setOrAddStat(5, 0, newValue, true);
		} else {
			this.lastMpChange = 0;
		}

		// statusChanges holds groups of four, {row, type, value, duration}, and each group
		// overwrites that row's status effect outright.
		for (int i = 0; action.statusChanges != null && i < action.statusChanges.length; i += 4) {
			for (short j = 0; j < 3; j += 1) {
				this.statusEffects[action.statusChanges[i]][j] = action.statusChanges[i + j + 1];
			}
		}

		// A nonzero column 4 in row 10 is refreshed to row 10's modified value after the new
		// effects are set.
		if (getStat(10, 4) != 0) {
			setOrAddStat(10, 4, getModifiedStat(10), true);
		}
	}

	/**
	 * Applies an item to this fighter regardless of side: params[3] and params[5] are the HP and
	 * MP amounts, and params[2] and params[4] choose flat (1) or percent of the maximum.
	 */
	public final void applyEffect(Item action) {
		int value = 0;
		// Types whose remainder mod 4 is 2 or 3 revive a downed fighter.
		if (action.targetType % 4 > 1) {
			this.downed = false;
		}

		if ((value = action.params[3]) != 0) {
			int newValue;
			if (action.params[2] == 1) {
				newValue = Text.clamp(getStat(3, 0) + value, getStat(2, 3));
			} else {
				int maxHp = getStat(2, 3);
				newValue = Text.clamp(getStat(3, 0) + maxHp * value / 100, maxHp);
			}
			this.lastHpChange = newValue - getStat(3, 0);
			this.setOrAddStat(3, 0, newValue, true);
		} else {
			this.lastHpChange = 0;
		}

		if ((value = action.params[5]) != 0) {
			int newValue;
			if (action.params[4] == 1) {
				newValue = Text.clamp(getStat(5, 0) + value, getStat(4, 3));
			} else {
				int maxMp = getStat(4, 3);
				newValue = Text.clamp(getStat(5, 0) + maxMp * value / 100, maxMp);
			}
			this.lastMpChange = newValue - getStat(5, 0);
			this.setOrAddStat(5, 0, newValue, true);
		} else {
			this.lastMpChange = 0;
		}

		// From params[6] on, each pair {row, delta} adds to that row's base and recomputes its
		// effective value: a row {10, 2, 100} with delta 3 becomes base 13 and effective 15.
		for (int i = 6; i < action.params.length; i += 2) {
			this.setOrAddStat(action.params[i], 0, action.params[i + 1], false);
			this.setOrAddStat(action.params[i], 3, (getStat(action.params[i], 0) + getStat(action.params[i], 1)) * getStat(action.params[i], 2) / 100, true);
		}

		for (int i = 0; action.statusChanges != null && i < action.statusChanges.length; i += 4) {
			for (int j = 0; j < 3; ++j) {
				this.statusEffects[action.statusChanges[i]][j] = action.statusChanges[i + j + 1];
			}
		}

		if (getStat(10, 4) != 0) {
			setOrAddStat(10, 4, getModifiedStat(10), true);
		}
	}

	/**
	 * Slot action.targetType - 10 must be 0..4. The slot value is passed to DataManager.getItem,
	 * so it reads as the equipped action's id; equipping first removes whatever the slot holds.
	 */
	public final void applyEquipment(Item action, boolean equip) {
		// -1 removes an item's bonuses and +1 applies them, so the same params added and then
		// removed leave the rows as they were.
		int multiplier = -1;
		if (equip) {
			if (this.equipment[action.targetType - 10] > 0) {
				applyEquipment(DataManager.getItem(this.equipment[action.targetType - 10]), false);
			}
			multiplier = 1;
		}

		action.state += multiplier;
		// Equipping into the emptied slot stores the id, and unequipping subtracts it back to 0.
		// Example: with 7 in the slot, equipping item 9 first removes 7 to reach 0, then the slot
		// becomes 9.
		this.equipment[action.targetType - 10] += multiplier * action.id;
		short[] params = action.params;

		// params from index 3 are triples {row, column, amount}; each adds amount times the
		// multiplier to that column and recomputes the row's effective value.
		for (short i = 3; params != null && i < params.length; i += 3) {
			this.setOrAddStat(params[i], params[i + 1], params[i + 2] * multiplier, false);
			this.setOrAddStat(params[i], 3, (getStat(params[i], 0) + getStat(params[i], 1)) * getStat(params[i], 2) / 100, true);
		}

		// Lowered maxima pull current HP and MP down so that neither is left above its maximum.
		if (getStat(3, 0) > getStat(2, 3)) {
			setOrAddStat(3, 0, getStat(2, 3), true);
		}
		if (getStat(5, 0) > getStat(4, 3)) {
			setOrAddStat(5, 0, getStat(4, 3), true);
		}
	}

	/**
	 * Advances the current animation by one frame and returns true when the fighter is idle after
	 * that frame.
	 */
	public final boolean updateBattleState() {
		switch (this.state) {
			case 0:
				this.offsetX = 0;
				this.offsetY = 0;
				break;
			case 1:
                if (this.stateTime < jumpOffsets.length) {
                    this.offsetX = jumpOffsets[this.stateTime];
                    if (this.isEnemy) this.offsetX = -offsetX;
                    this.offsetY = 0;
                } else {
                    setState(0);
                }
				break;
			case 2:
				if (this.stateTime < shakeOffsets.length) {
					this.offsetX = shakeOffsets[this.stateTime];
					if (this.isEnemy) {
						this.offsetX = -this.offsetX;
					}
					this.offsetY = 0;
				} else {
					setState(0);
				}
				break;
			case 3:
				if (this.stateTime < 10) {
					this.offsetX = 20;
					if (this.isEnemy) {
						this.offsetX = -this.offsetX;
					}
					this.offsetY = 0;
				} else {
					setState(0);
				}
				break;
			case 4:
				if (this.stateTime < hitOffsets.length) {
					// No HP change on the first hit frame sets missed, so draw shows the MP number
					// instead.
					if (lastHpChange == 0 && this.stateTime == 0) {
						this.missed = true;
					}
					this.spriteOffsetY = hitOffsets[this.stateTime];
				} else if (!this.missed && this.lastMpChange != 0) {
					this.missed = true;
					this.stateTime = 0;
				} else {
					setState(0);
				}
		}
		this.stateTime += 1;
		
		if (this.state == 0) {
			return true;
		}
		return false;
	}    
    
	/**
	 * Draws the fighter and, in state 4, its HP or MP change number; the sprite is anchored
	 * bottom-centre, six pixels below its position.
	 */
	public final void draw(Graphics g) {
		if (!this.ready && this.isEnemy) {
			// A not-ready enemy blinks out: fadeCount values 1 to 8 are drawn except 3 and 6, and
			// after that nothing is drawn.
			if (this.fadeCount > 7) {
				return;
			}
			this.fadeCount += 1;
			if (this.fadeCount % 3 == 0) {
				return;
			}
		}
		Sprite sprite = DataManager.getSprite(this.spriteName);
		int width = sprite.getWidth();
		int height = sprite.getHeight();
		if (this.effectMode != 0) {
			int frame;
			// During a cast, effectX drifts by castOffsets on each draw, using frame 1 for
			// effectFrame 0..3 and 8 onward and frame 2 for 4..7; enemies use one frame lower and
			// mirrored motion.
			if (this.effectMode == 1) {
				int offset = (this.effectFrame < castOffsets.length) ? castOffsets[this.effectFrame] : 0;
				if (this.effectFrame > 7 || this.effectFrame <= 3) {
					frame = 1;
				} else {
					frame = 2;
				}
				if (this.isEnemy) {
					--frame;
					offset = -offset;
				}
				this.effectX += offset;
				this.effectFrame += 1;
			} else {
				frame = this.isEnemy ? 0 : 3;
			}
			drawSprite(sprite, g, frame, this.effectX + this.offsetX - (width / 2), this.effectY + 6 + this.offsetY - height);
		} else {
			// Normal drawing clears the effect position.
			this.effectX = this.effectY = 0;
			// A downed player returns before the HP/MP numbers are drawn.
			if (!this.isEnemy && this.downed) {
				drawSprite(sprite, g, 5, this.posX + this.offsetX - (width / 2), this.posY + 6 + this.offsetY - height);
				return;
			}
			// shakeCount falls by 2 per draw, pushing enemies right and players left of their
			// position.
			this.shakeCount -= 2;
			if (this.shakeCount < 0) {
				this.shakeCount = 0;
			}
			if (this.isEnemy) {
				drawSprite(sprite, g, 0, this.posX + this.offsetX - (width / 2) + this.shakeCount, this.posY + 6 + this.offsetY - height);
			} else {
				// Players use frame 4 while jumping or shaking.
				drawSprite(sprite, g, (this.state == 1 || this.state == 2) ? 4 : 0, this.posX + this.offsetX - (width / 2) - this.shakeCount, this.posY + 6 + this.offsetY - height);
			}
		}

		// Resets the clip to the full 176 by 208 area before the number is drawn.
		g.setClip(0, 0, 176, 208);
		Sprite changeSprite;
		if (this.state == 4 && (this.lastHpChange != 0 || this.lastMpChange != 0)) {
			// missed selects the MP number; otherwise the HP number is drawn, lifted by
			// spriteOffsetY.
			if (!this.missed) {
				changeSprite = DataManager.getSprite((this.lastHpChange > 0) ? "addhp" : "subhp");
				Text.drawNumber(this.lastHpChange, 1, changeSprite, g, this.posX, this.posY + this.spriteOffsetY - 7);
			} else {
				changeSprite = DataManager.getSprite((this.lastMpChange > 0) ? "addmp" : "submp");
				Text.drawNumber(this.lastMpChange, 1, changeSprite, g, this.posX, this.posY + this.spriteOffsetY - 7);
			}
		}
	}

	private static void drawSprite(Sprite sprite, Graphics g, int frameIndex, int x, int y) {
		sprite.drawFrame(g, frameIndex, x, y);
	}
}
