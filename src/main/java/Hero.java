/*
 * Models one playable hero on a tile battle map. The constructor copies a role's row from the
 * static tables into the inherited Actor fields, and the hero then moves, attacks and buys
 * upgrades through the methods below. Movement runs in three steps: selectTarget builds a path
 * into pathNodes, walkPath steps along it one call per frame while spending AP, and moveBack
 * undoes the walk from savedPos. Combat reads skillIndex to pick one of the role's three attack
 * types, which sets power, charges and area shape. Drawing methods lazily load shared static
 * images, and the release methods null them so they can be collected.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero extends Actor
{

	/**
	 * One row per role. The constructor reads columns 0 to 4 as attack, defense, HP, AP and move
	 * range, and columns 6 to 9 as level, XP gained, XP still needed and armor.
	 */
	private static final short[][] baseStats;
	/**
	 * HP added to maxHp by the first, second and third HP purchase, indexed by role and then by
	 * skillLevels[0].
	 */
	private static final short[][] hpGrowth;
	/**
	 * Money price of each HP purchase, indexed like hpGrowth; canUpgradeHp compares money against
	 * it and upgradeHp deducts it.
	 */
	private static final short[][] hpThresholds;
	/**
	 * maxAp added by each AP purchase, indexed by role and then by skillLevels[1].
	 */
	private static final short[][] apGrowth;
	/**
	 * Money price of each AP purchase, indexed like apGrowth.
	 */
	private static final short[][] apThresholds;
	/**
	 * The column is chosen by skillLevels[2]. For example, the second purchase adds 15 to every
	 * skillPower entry and 3 to every limited maxUses entry.
	 */
	private static final short[][] bonusTable;
    /**
     * Skill upgrade price, shared by every role and indexed by skillLevels[2].
     */
    private static final short[] skillThresholds;

    public static final String[] names = 
    { 
        "梅尔", 
        "丽贝卡", 
        "科尼莎", 
        "阿苏尔",
        "卡西",
        "西利亚",
    };
    /**
     * Three attack type ids per role, in skill-slot order. The constructor uses an id to index
     * ATTACK_CHARGES and ATTACK_POWER, and getAreaShape uses it to pick the area shape.
     * isBasicAttack treats id 0 as the basic attack, and isRepairAttack treats id 6 as the repair
     * skill.
     */
    public static final short[][] attackTypes = new short[][] 
    { 
        { 0, 1, 2 }, 
        { 3, 2, 4 },
        { 2, 4, 5 },
        { 0, 0, 1 },
        { 6, 1, 2 },
        { 6, 2, 4 }
    };
    /**
     * Line pools for randomTaunt, randomHitLine and randomMissLine. Each picker bounds its roll by
     * the array length, so entries can be added without other changes.
     */
    public static final String[] taunts = 
    {
    	"可恶的家伙！",
    	"你是逃不掉的。",
    	"开始攻击。",
    	"碍事的家伙。",
    	"狩猎开始了！",
    	"来吧！",
    	"这就是报应。"
    }; 
    public static final String[] hitLines = 
    {
    	"等着瞧。",
    	"啊~我被击中了。",
    	"呃，好强。",
    	"怎么会这样！",
    	"怎么会被击中！？",
    	"给我记住。",
    	"呃…啊…",
    	"太大意了。"
    };
    public static final String[] missLines = 
    {
    	"唉~真差劲。",
    	"就这水平？",
    	"这样的进攻？",
    	"还没结束。",
    	"成功躲避。"
    };
    
	public static Image sprite;
	public static Image npcImage;
	/**
	 * Number of AP-costing steps in the current walk, so moveBack can refund exactly that much AP.
	 */
	public short stepCount;
	/**
	 * Row and column where the current walk began. walkPath captures them on its first tick and
	 * moveBack restores them.
	 */
	public int[] savedPos = new int[2];
	public boolean canAct; 
	public boolean finished;
	
	/**
	 * Purchase counts: index 0 is HP, 1 is AP, 2 is skill. Each runs from 0 to 3 and also indexes
	 * the growth and price tables.
	 */
	public short[] skillLevels;

	/**
	 * Static scratch buffer shared by every Hero. Each constructor overwrites it with its role's
	 * base row, so it only reflects the hero built last.
	 */
	public static short[] stats;
	public static Image hintImage;
	public static Image faceImage;
	public static Image faceImageLarge;
	public byte role;
	public short attack;
	public short ap;
	public short maxAp;
	public short moveRange;
	public short xpGain;
	public short xpNeeded;
	/**
	 * Remaining charges per skill slot. The value -1 marks unlimited: the panels draw it specially
	 * for slot 0, and upgradeSkill leaves it unchanged in maxUses.
	 */
	public short[] uses = new short[3];
	public short[] maxUses = new short[3];
	public short[] skillPower = new short[3];
	/**
	 * Selected skill slot, 0 to 2, which indexes uses, skillPower and attackTypes[role] in every
	 * combat method.
	 */
	public int skillIndex;
	/**
	 * Choice in the target menu, 0 or 1; drawTargetMenu moves its highlight 17 pixels per step.
	 */
	public int cursorIndex;
	/**
	 * Frames since the walk began. Steps start once it reaches 5, and it returns to 0 when the
	 * walk ends.
	 */
	public int stepTick;
	/**
	 * Phase of the focused animation: 0 plays sequence 1 once, and 1 loops sequence 3.
	 */
	public int walkState;
	public boolean moving;
	public Image[] sprites;

	static
	{
		baseStats = new short[][] { 
				{127, 58, 490, 20, 5, 3, 5, 0, 200, 25 },  //梅尔
				{131, 61, 450, 17, 4, 3, 5, 0, 200, 20 },  //丽贝卡
				{130, 59, 430, 17, 4, 3, 5, 0, 200, 20 },  //科尼莎
				{134, 62, 480, 20, 5, 3, 5, 0, 200, 25 },  //阿苏尔
				{134, 65, 360, 20, 4, 3, 5, 0, 200, 30 },  //卡西
				{125, 67, 620, 100, 3, 4, 5, 0, 200, 30 }  //西利亚
		};
	    //人物HP增加数值{level1，level2，level3}
		hpGrowth = new short[][] { 
				{15, 15, 15 }, 
				{10, 10, 10 }, 
				{10, 10, 10 }, 
				{15, 15, 15 },
				{15, 15, 15 },
				{20, 20, 20 }
		};
		//人物HP增加经验{level1，level2，level3}
		hpThresholds = new short[][] { 
				{15, 15, 15 }, //梅尔
				{30, 40, 50 }, //丽贝卡 
				{15, 15, 15 }, 
				{30, 40, 50 }, 
				{20, 20, 20 }, 
				{40, 15, 60 }
		};
		//行动力上限增加数值{level1，level2，level3}
		apGrowth = new short[][] { 
				{3, 3, 5 }, 
				{3, 3, 5 }, 
				{3, 3, 5 }, 
				{3, 3, 5 }, 
				{3, 3, 5 }, 
				{3, 3, 5 }
		};
	    //行动力增加经验{level1，level2，level3}
	    apThresholds = new short[][] { 
	            {10, 20, 30 }, //梅尔
	            {10, 20, 30 }, //丽贝卡
	            {10, 20, 30 },
	            {10, 20, 30 },
	            {10, 20, 30 },
	            {10, 20, 30 }
	    };
	    //技能攻击力增加表+使用次数增加表
	    bonusTable = new short[][] {{10, 15, 20 }, {3, 3, 3 }};
	    //技能升级花费
	    skillThresholds = new short[] {20, 40, 80 };
	}

	/**
	 * roleType must be 0 to 5 because it indexes every per-role table. Charges and power for each
	 * slot come from that slot's attack type, and uses starts full. Animation data is loaded from
	 * the resource named after the role.
	 */
	public Hero(byte roleType, int tileRow, int tileCol)
	{
		if (stats == null)
		{
			// Created once, sized to the ten columns of a base row, and reused by later
			// constructors.
			stats = new short[baseStats[0].length];
		}
		System.arraycopy(baseStats[roleType], 0, stats, 0, stats.length);
		index = role = roleType;
		row = tileRow;
		col = tileCol;
		attack = stats[0];
		defense = stats[1];
		hp = maxHp = stats[2];
		ap = maxAp = stats[3];
		moveRange = stats[4];
		// Accuracy is fixed at 100 whatever the base row holds.
		accuracy = 100;
		level = stats[6];
		xpGain = stats[7];
		xpNeeded = stats[8];
		armor = stats[9];

		skillLevels = new short[] { 0, 0, 0 };

		for (int i = 0; i < uses.length; i++)
		{
			maxUses[i] = ATTACK_CHARGES[attackTypes[role][i]];
			skillPower[i] = ATTACK_POWER[attackTypes[role][i]];
		}
		System.arraycopy(maxUses, 0, uses, 0, uses.length);
		animData = LevelData.load("/W" + role + ".anim");
		animator = new SpriteAnimator(animData);
		// The path vector is created only if absent, so later path searches reuse it.
		if (pathNodes == null)
		{
			pathNodes = new Vector();
		}
	  
	}

	/**
	 * Returns the selected slot's attack type id, or 0 when GameCanvas.checkKey1() is true.
	 */
	public final short getAttackType()
	{
		Object drawImage = null;
		return GameCanvas.checkKey1() ? 0 : attackTypes[role][skillIndex];
	}

	public final boolean isBasicAttack()
	{
		return (attackTypes[role][skillIndex] == 0);
	}
	
	public final boolean isRepairAttack()
	{
		return (attackTypes[role][skillIndex] == 6);
	}

	public final void setPosition(int tileRow, int tileCol)
	{
		col = tileCol;
		row = tileRow;
	}

	/**
	 * Maps a move range of 3 to 7 to its square shape table; any other value yields null. Callers
	 * index the result directly, so moveRange must stay within 3 to 7.
	 */
	public final short[][] getMoveRange(short distance)
	{
		switch (distance)
		{
		case 3:
			return MOVE_RANGE_3;
		case 4:
			return MOVE_RANGE_4;
		case 5:
			return MOVE_RANGE_5;
		case 6:
			return MOVE_RANGE_6;
		case 7:
			return MOVE_RANGE_7;
		default:
			return null;
		}
	}

	/**
	 * Maps an attack type id 0 to 6 to its square area table; other ids yield null.
	 */
	public final short[][] getAreaShape(short area)
	{
		switch (area)
		{
		case 0:
			return ATTACK_RANGE_0;
		case 1:
			return ATTACK_RANGE_1;
		case 2:
			return ATTACK_RANGE_2;
		case 3:
			return ATTACK_RANGE_3;
		case 4:
			return ATTACK_RANGE_4;
		case 5:
			return ATTACK_RANGE_5;
		case 6:
			return ATTACK_RANGE_6;
		default:
			return null;
		}
	}

	/**
	 * Undoes the last walk. It refunds the AP spent, reverses the tile flags by flagging the tile
	 * walked to and clearing the saved start tile, and puts the hero back at savedPos. It relies
	 * on savedPos and stepCount from the most recent walkPath.
	 */
	public final void moveBack()
	{
		ap += stepCount;
		TileMap.setFlag(row, col);
		row = savedPos[0];
		col = savedPos[1];
		TileMap.clearFlag(row, col);
		attackMenuIndex = 0;
	}

	/**
	 * Advances a walk prepared by selectTarget by one frame, returning 1 once the walk has ended
	 * and 0 otherwise. Example with pathLength 4 and ap 5: call 5 moves to node 0 at no cost, and
	 * calls 6 to 8 move to nodes 1 to 3 at one AP each, ending with ap 2, stepCount 3 and a return
	 * of 1.
	 */
	public final int walkPath()
	{
		if (!moving)
		{
			moving = true;
		}
		stepTick++;
		// The first tick of a walk records the start tile and zeroes the step count for a possible
		// moveBack.
		if (stepTick == 1)
		{
			stepCount = 0;
			savedPos[0] = row;
			savedPos[1] = col;
		}
		// The first four ticks only wait. After that stepTick stays at 5 or above until reset, so
		// each later call moves one node.
		if (stepTick >= 5)
		{
			Node node = (Node) pathNodes.elementAt(pathIndex);
			col = node.y;
			row = node.x;
			pathIndex++;
			// Only the last role raises finished, and only once per hero.
			if (role == names.length - 1 && !finished)
			{
				finished = true;
			}
			// Entering the first node costs nothing; AP is charged from the second node on.
			if (pathIndex > 1)
			{
				ap--;
				stepCount++;
			}
			// Running out of AP ends the walk where the hero stands, even if nodes remain. The
			// reached tile's flag is cleared just as at a normal end.
			if (ap <= 0)
			{
				ap = 0;
				stepTick = 0;
				pathIndex = 0;
				TileMap.clearFlag(row, col);
				return 1;
			}
			if (pathIndex == pathLength)
			{
				stepTick = 0;
				pathIndex = 0;
				TileMap.clearFlag(row, col);
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Menu and slot cursors clamp at both ends instead of wrapping.
	 */
	public final void moveMenuUp()
	{
		if (moveMenuIndex > 0)
		{
			moveMenuIndex--;
		}
	}

	public final void attackMenuUp()
	{
		if (attackMenuIndex > 0)
		{
			attackMenuIndex--;
		}
	}

	public final void prevSkill()
	{
		if (skillIndex > 0)
		{
			skillIndex--;
		}
	}

	public final void prevAttackOption()
	{
		if (cursorIndex > 0)
		{
			cursorIndex--;
		}
	}

	public final void moveMenuDown()
	{
		if (moveMenuIndex < moveMenu.length - 1)
		{
			moveMenuIndex++;
		}
	}

	public final void attackMenuDown()
	{
		if (attackMenuIndex < attackMenu.length - 1)
		{
			attackMenuIndex++;
		}
	}

	public final void nextSkill()
	{
		// The upper bound is the role's slot count, so skillIndex never passes 2.
		if (skillIndex < attackTypes[role].length - 1)
		{
			skillIndex++;
		}
	}

	public final void nextAttackOption()
	{
		// Only two options exist, so cursorIndex stops at 1.
		if (cursorIndex < 1)
		{
			cursorIndex++;
		}
	}

	/**
	 * Accepts the focused tile only if isInMoveRange allows it; targetRow and targetCol change
	 * only after that test passes. On a non-empty path it flags the current tile and resets the
	 * step counters so walkPath starts a fresh walk. It returns false when the tile is out of
	 * range or no path is found.
	 */
	public final boolean selectTarget()
	{
		if (!isInMoveRange(TileMap.focusRow, TileMap.focusCol))
		{
			return false;
		}
		targetRow = TileMap.focusRow;
		targetCol = TileMap.focusCol;
		PathFinder.findPath(row, col, targetRow, targetCol, pathNodes);
		if (!pathNodes.isEmpty())
		{
			TileMap.setFlag(row, col);
			pathLength = pathNodes.size();
			pathIndex = 0;
			stepTick = 0;
			return true;
		}
		return false;
	}

	public final boolean hasCharges()
	{
		// Only 0 means empty, so an unlimited slot holding -1 counts as charged.
		if (uses[skillIndex] == 0)
		{
			return false;
		}
		return true;
	}

	public final int getAttackChoice()
	{
		return cursorIndex; 
	}

	public final String randomTaunt()
	{
		return taunts[GameCanvas.randomInt(0, taunts.length - 1)];
	} 

	public final String randomHitLine()
	{
		return hitLines[GameCanvas.randomInt(0, hitLines.length - 1)];
	}

	public final String randomMissLine()
	{
		Object drawImage = null; 
		return GameCanvas.checkKey1() ? null : missLines[GameCanvas.randomInt(0, missLines.length - 1)];
	}

	/**
	 * Subtracts calcDamage from the monster's hp. If hp drops to 0 or below, it awards XP and
	 * money, flags the monster's tile, removes the monster from the map and returns true.
	 */
	public final boolean attackEnemy(Monster monster)
	{
		monster.hp -= calcDamage(monster);
		if (monster.hp <= 0)
		{
			awardKill(monster);
			TileMap.setFlag(monster.row, monster.col);
			TileMap.removeEnemy(monster);
			return true;
		}
		return false;
	}

	/**
	 * Skill power minus the monster's armor, scaled by the monster's accuracy as a percentage.
	 * Example: power 60, armor 25 and accuracy 100 give (60-25)*100/100 = 35.
	 */
	public final int calcDamage(Monster monster)
	{
		return (skillPower[skillIndex] - monster.armor) * monster.accuracy / 100;
	} 

	/**
	 * hitChance is a percentage, and multiplying by 10 places it on the 0 to 1000 roll. A chance
	 * of 67 hits when the roll is at most 670. The result is also stored in hit.
	 */
	public final boolean rollHit(Monster monster)
	{
		hit = GameCanvas.randomInt(0, 1000) <= hitChance(monster) * 10;
		return hit;
	}

	/**
	 * Example: attack 127 against defense 60 with accuracy 100 gives (127-60)*100/100 = 67.
	 */
	public final int hitChance(Monster monster)
	{
		return (attack - monster.defense) * monster.accuracy / 100;
	} 

	public final void awardKill(Monster monster)
	{
		gainExperience(monster);
		addReward(monster);
	}

	/**
	 * XP from a kill shrinks by 3 percent per hero level. A level-20 monster killed by a level-5
	 * hero gives 20*(100-15)/100 = 17, taking xpNeeded from 200 to 183. At 0 or below, xpNeeded
	 * restarts at 200 with any overshoot dropped, and levelUp runs.
	 */
	public final void gainExperience(Monster monster)
	{
		int gain = monster.level * (100 - level * 3) / 100;
		xpGain += gain;
		xpNeeded -= gain;
		if (xpNeeded <= 0)
		{
			xpNeeded = 200;
			levelUp();
		}
	}

	public final void addReward(Monster monster)
	{
		GameCanvas.money += monster.reward;
	}

	public final void levelUp()
	{
		// Level caps at 50. At the cap nothing changes here, though gainExperience has already
		// reset xpNeeded.
		if (level < 50)
		{
			level++;
			attack += 3;
			defense += 5;
		}
	}

	/**
	 * Restores 80 HP, clamped to maxHp, and refills AP completely.
	 */
	public final void heal()
	{
		hp += 80;
		if (hp > maxHp)
		{
			hp = maxHp;
		}
		ap = maxAp;
	}

	/**
	 * Refills every slot from maxUses, which upgradeSkill may have raised.
	 */
	public final void resetUses()
	{
		System.arraycopy(maxUses, 0, uses, 0, uses.length);
	}

	// 0: attack allowed, 1: repair skill, 2: no uses left, 3: target outside the skill area
	public final int getAttackStatus(Monster monster)
	{
		// The repair check comes first, so a repair skill reports 1 even with no charges left or a
		// target outside its area.
		if (isRepairAttack())
		{
			return 1;
		}
		// Basic attacks skip the charge check and go straight to the area test.
		if (uses[skillIndex] == 0 && !isBasicAttack())
		{
			return 2;
		}
		if (!isInSkillAreaAt(monster.row, monster.col))
		{
			return 3;
		}
		return 0;
	}

	public final void consumeUse()
	{
		// Only skills other than basic and repair spend a charge.
		if (isRepairAttack() || isBasicAttack())
		{
			return;
		}
		uses[skillIndex]--;
	}

	public final void setSkillIndex(int newIndex)
	{
		skillIndex = newIndex;
	}

	public final boolean isLastRole()
	{
		// True for role 5, the last entry of names.
		if (role == names.length - 1)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Draws the hero for the current frame, clipped per tile. A hero that has already acted is
	 * drawn from npc1.png, a horizontal strip with one tile-wide frame per role. Shifting the
	 * image left by role*tileWidth puts that role's frame under the one-tile clip. Otherwise the
	 * hero under the map focus plays the focused animation, and any other hero plays idle.
	 */
	public final void drawSprite(Graphics g)
	{
		GameCanvas.resetClip(g);
		if(acted)
		{
			if(npcImage == null)
			{
				npcImage = GameCanvas.loadImage("/npc1.png");
			}
			g.setClip(col * TileMap.tileWidth - TileMap.cameraX + drawOffset,
					row * TileMap.tileHeight - TileMap.cameraY + drawOffset, TileMap.tileWidth,TileMap.tileHeight);

            g.drawImage(npcImage,
                            col * TileMap.tileWidth - role * TileMap.tileWidth - TileMap.cameraX + drawOffset,
                            row * TileMap.tileHeight - TileMap.cameraY + drawOffset, 0);
		}
		else
		{
			if (isAtPosition(TileMap.focusRow, TileMap.focusCol))
			{
				drawFocusedAnim(g); 
			}
			else
			{
				drawIdle(g);
				// Leaving focus resets walkState, so the next focus plays sequence 1 again before
				// the loop.
				if (walkState != 0)
				{
					walkState = 0;
				}
			}
		}
		GameCanvas.resetClip(g);
	}

	/**
	 * Paints animation sequence seq at the hero's tile and returns true on the frame it finishes.
	 * animator.running acts as a restart request: when set, the sequence is applied and the flag
	 * cleared. When the animation finishes the flag is set again, so the next call restarts it.
	 */
	public final boolean drawAnim(Graphics g, int seq)
	{
		if (sprites == null)
		{
			if (txImage == null)
			{
				txImage = GameCanvas.loadImage("/tx.png");
			}
			// The per-role sheet and the shared txImage are loaded on first draw and kept in
			// sprites.
			sprites = new Image[] { GameCanvas.loadImage("/W" + role + ".png"), txImage };
		}
		if (animator.running)
		{
			animator.setSequence(seq);
			animator.running = false;
		}
		animator.paint(g, sprites, col * TileMap.tileWidth - TileMap.cameraX + drawOffset, row * TileMap.tileHeight
				- TileMap.cameraY + drawOffset, false);
		if (animator.finished)
		{
			animator.running = true;
			return true;
		}
		return false;
	}
		
	public final void drawIdle(Graphics g)
	{
		drawAnim(g, 0);
	} 

	public final void drawFocusedAnim(Graphics g)
	{
		// Plays sequence 1 once, then sets walkState to 1 and loops sequence 3 on every later
		// frame.
		switch (walkState)
		{
		case 0:
			if (drawAnim(g, 1))
			{
				walkState += 1;
				return;
			}
			break;
		case 1:
			drawAnim(g, 3);
		}
	}

	/**
	 * The bar is bottom-aligned on the 320-pixel-high screen: the hint image's top sits at 320
	 * minus its height. Name, level, XP still needed, HP and AP are placed at fixed offsets from
	 * that top.
	 */
	public final void drawStatusBar(Graphics g)
	{
		if (hintImage == null)
		{
			hintImage = GameCanvas.loadImage("/jianyi.png");
		}
		int bgLeft = 0;
		int bgTop = 320 - hintImage.getHeight();
		g.drawImage(hintImage, bgLeft, bgTop, 0);
		drawName(g, 35, bgTop + 13);
		BattleView.drawSmallNumber(g, 80, bgTop + 16, level);
		BattleView.drawSmallNumber(g, 118, bgTop + 16, xpNeeded);
		drawHpStat(g, hp, maxHp, 154, bgTop + 8);
		drawApStat(g, ap, maxAp, 154, bgTop + 22);
	}

	/**
	 * name.png is a vertical strip of 11-pixel rows, one per role. Clipping to one row and raising
	 * the image by role*11 shows this hero's name; role 2, for example, draws the image at y-22.
	 */
	public final void drawName(Graphics g, int x, int y)
	{
		if (nameImage == null)
		{
			nameImage = GameCanvas.loadImage("/name.png");
		}
		int nameW = nameImage.getWidth();
		int nameH = 11;
		g.setClip(x, y, nameW, nameH);
		g.drawImage(nameImage, x, y - role * nameH, 0);
		GameCanvas.resetClip(g);
	}

	/**
	 * Draws cur/max by chaining x: drawSmallNumber returns the x after its digits, the slash goes
	 * there, and max starts 6 pixels later.
	 */
	public final void drawHpStat(Graphics g, short cur, short max, int x, int y)
	{
		int nextX = BattleView.drawSmallNumber(g, x, y, cur);
		BattleView.drawSmallSlash(g, nextX, y);
		BattleView.drawSmallNumber(g, nextX + 6, y, max);
	}

	public final void drawApStat(Graphics g, short cur, short max, int x, int y)
	{
		int nextX = BattleView.drawSmallNumber(g, x, y, cur);
		BattleView.drawSmallSlash(g, nextX, y);
		BattleView.drawSmallNumber(g, nextX + 6, y, max);
	}

	/**
	 * Same layout as drawHpStat, but with the drawSmallNumber1 digit set.
	 */
	public final void drawHpStatDual(Graphics g, short cur, short max, int x, int y)
	{
		int nextX = BattleView.drawSmallNumber1(g, x, y, cur);
		BattleView.drawSmallSlash1(g, nextX, y);
		BattleView.drawSmallNumber1(g, nextX + 6, y, max);
	}

	public final void drawApStatDual(Graphics g, short cur, short max, int x, int y)
	{
		int nextX = BattleView.drawSmallNumber1(g, x, y, cur);
		BattleView.drawSmallSlash1(g, nextX, y);
		BattleView.drawSmallNumber1(g, nextX + 6, y, max);
	}

	/**
	 * Drops the static images used by the info panel so they can be collected; the draw methods
	 * reload them on next use.
	 */
	public static final void releaseStatusImages()
	{
		if (statusImage != null)
		{
			statusImage = null;
		}
		if (faceImage != null)
		{
			faceImage = null;
		}
		if (nameImage != null)
		{
			nameImage = null;
		}
		if (attackName != null)
		{
			attackName = null;
		}
		BattleView.releaseSmallNumber1();
	}

	/**
	 * Full-screen attribute page. It draws background, face, XP, name, level, HP, AP, move range,
	 * armor, attack and defense, then one table row per skill slot, spaced 18 pixels apart and
	 * offset by faceY.
	 */
	public final void drawInfoPanel(Graphics g)
	{
		if (statusImage == null)
		{
			statusImage = GameCanvas.loadImage("/shuxing.png");
		}
		g.drawImage(statusImage, 0, 0, 0);
		int faceX = 32;
		int faceY = 57;
		drawFace(g, faceX, faceY);
		GameCanvas.fontLineHeight();
		BattleView.drawSmallNumber1(g, 59, 137, xpGain);
		BattleView.drawSmallNumber1(g, 52, 165, xpNeeded);
		drawName(g, 119, 84);
		BattleView.drawSmallNumber1(g, 178, 92, level);
		drawHpStatDual(g, hp, maxHp, 144, 123);
		drawApStatDual(g, ap, maxAp, 144, 137);
		BattleView.drawSmallNumber1(g, 135, 150, moveRange);
		BattleView.drawSmallNumber1(g, 180, 151, armor);
		BattleView.drawSmallNumber1(g, 128, 165, attack);
		BattleView.drawSmallNumber1(g, 180, 165, defense);
		int tblRowStep = 18;
		for (int i = 0; i < attackTypes[role].length; i++)
		{
			drawAttackName(g, attackTypes[role][i], 39, 158 + i * tblRowStep + faceY);
			BattleView.drawSmallNumber1(g, 102, 160 + i * tblRowStep + faceY, skillPower[i]);
			BattleView.drawRangeNumber(g, 140, 160 + i * tblRowStep + faceY, attackTypes[role][i]);
			// Slot 0 holding -1 charges is shown as unlimited instead of a number.
			if (i == 0 && uses[i] == -1)
			{
				BattleView.drawUnlimitedUses(g, 182, 160 + i * tblRowStep + faceY);
			}
			else
			{
				BattleView.drawSmallNumber1(g, 182, 160 + i * tblRowStep + faceY, uses[i]);
			}
		}
	}

	/**
	 * Horizontal inset of menu labels from the menu's left edge, shared by both menus.
	 */
	private static final int MOVE_MENU_CURSOR_X = 9;
	public int moveMenuIndex = 0;
	/**
	 * The menu code here only uses the length: it bounds moveMenuIndex and the label loop, while
	 * the drawn labels come from sm.png.
	 */
	public String[] moveMenu = { "移动", "攻击", "能力" };
	public static Image moveMenuBg;
	public static Image moveCursor;
	public static Image rectImage;
	public int attackMenuIndex = 0;
	public String[] attackMenu = { "攻击", "待机", "取消" };
	public static Image attackCursor;
	public static Image attackRect;
	public static Image attackUi;
	public static Image attackName;
	public static Image moveRangeImage;
	public static Image attackRangeImage;
	public static Image upWaveImage;
	public static Image statusImage;
	public static Image fightImage;
	public static Image openCloseImage;
	public static Image arrowImage;
	

	/**
	 * Draws the three-entry menu beside the hero's tile, pulled back so it stays inside the
	 * 240x320 screen. Example: a hero at screen x 200 with a 60-pixel-wide menu would overflow by
	 * 20, so x becomes -20 and the menu starts at 180.
	 */
	public final void drawMoveMenu(Graphics g)
	{
		Object drawImage = null;
		if (GameCanvas.checkKey0())
		{
			return;
		}
		if (moveMenuBg == null)
		{
			moveMenuBg = GameCanvas.loadImage("/smr.png");
		}
		int x = 0;
		int y = 0;
		int w = moveMenuBg.getWidth();
		int h = moveMenuBg.getHeight();
		// The background holds three equal rows. The highlight and each label are placed itemH
		// apart, starting 8 pixels below the top.
		int itemH = h / 3;
		if (col * TileMap.tileWidth + w - TileMap.cameraX > 240)
		{
			x = 240 - (col * TileMap.tileWidth + w - TileMap.cameraX);
		}
		if (row * TileMap.tileHeight + h - TileMap.cameraY > 320)
		{
			y = 320 - (row * TileMap.tileHeight + h - TileMap.cameraY);
		}
		g.drawImage(moveMenuBg, col * TileMap.tileWidth + x - TileMap.cameraX, row * TileMap.tileHeight + y
				- TileMap.cameraY, 0);
		drawRect(g, col * TileMap.tileWidth + x - TileMap.cameraX, row * TileMap.tileHeight + y - TileMap.cameraY
				+ itemH * moveMenuIndex + 8);
		for (int i = 0; i < moveMenu.length; i++)
		{
			drawMoveMenuItem(g, i, col * TileMap.tileWidth + x - TileMap.cameraX + MOVE_MENU_CURSOR_X, row
					* TileMap.tileHeight + y - TileMap.cameraY + itemH * i + 8);
		}
	}

	/**
	 * Nulls the menu images so they can be collected; they reload on next draw.
	 */
	public static final void releaseMoveMenuImages()
	{
		if (moveMenuBg != null)
		{
			moveMenuBg = null;
		}
		if (moveCursor != null)
		{
			moveCursor = null;
		}
		if (rectImage != null)
		{
			rectImage = null;
		}
		if (attackCursor != null)
		{
			attackCursor = null;
		}
	}

	public final void drawRect(Graphics g, int x, int y)
	{
		if (rectImage == null)
		{
			rectImage = GameCanvas.loadImage("/rect.png"); 
		}
		g.drawImage(rectImage, x, y, 0);
	}

	/**
	 * sm.png is a vertical strip of 11-pixel labels, and index selects the row shown through the
	 * clip.
	 */
	public final void drawMoveMenuItem(Graphics g, int index, int x, int y)
	{
		if (moveCursor == null)
		{
			moveCursor = GameCanvas.loadImage("/sm.png");
		} 
		int iconW = moveCursor.getWidth();
		int iconH = 11;
		g.setClip(x, y, iconW, iconH);
		g.drawImage(moveCursor, x, y - index * iconH, 0);
		GameCanvas.resetClip(g);
	}

	/**
	 * Uses the same placement and screen clamping as drawMoveMenu over the same background. Labels
	 * come from sm3.png, and the highlight follows attackMenuIndex.
	 */
	public final void drawAttackMenu(Graphics g)
	{
		if (moveMenuBg == null)
		{
			moveMenuBg = GameCanvas.loadImage("/smr.png");
		}
		g.setColor(0x0);
		int x = 0;
		int y = 0;
		int boxW = moveMenuBg.getWidth();
		int boxH = moveMenuBg.getHeight();
		int itemH = boxH / 3;
		if (col * TileMap.tileWidth + boxW - TileMap.cameraX > 240)
		{
			x = 240 - (col * TileMap.tileWidth + boxW - TileMap.cameraX);
		}
		if (row * TileMap.tileHeight + boxH - TileMap.cameraY > 320)
		{
			y = 320 - (row * TileMap.tileHeight + boxH - TileMap.cameraY);
		}
		g.drawImage(moveMenuBg, col * TileMap.tileWidth + x - TileMap.cameraX, row * TileMap.tileHeight + y
				- TileMap.cameraY, 0);
		drawRect(g, col * TileMap.tileWidth + x - TileMap.cameraX, row * TileMap.tileHeight + y - TileMap.cameraY
				+ itemH * attackMenuIndex + 8);
		for (int i = 0; i < attackMenu.length; i++)
		{
			drawAttackMenuItem(g, i, col * TileMap.tileWidth + x - TileMap.cameraX + MOVE_MENU_CURSOR_X, row
					* TileMap.tileHeight + y - TileMap.cameraY + itemH * i + 8);
		}
		
	}

	public final void drawAttackMenuItem(Graphics g, int index, int x, int y)
	{
		if (attackCursor == null)
		{
			attackCursor = GameCanvas.loadImage("/sm3.png");
		}
		int iconW = attackCursor.getWidth();
		int iconH = 11;
		g.setClip(x, y, iconW, iconH);
		g.drawImage(attackCursor, x, y - index * iconH, 0);
		GameCanvas.resetClip(g);
	}

	public static final void releaseAttackPanelImages()
	{
		attackUi = null;
		attackName = null;
		attackRect = null;
		BattleView.releaseSmallNumber1();
	}

	public final void drawAttackRect(Graphics g, int x, int y)
	{
		if (attackRect == null)
		{
			attackRect = GameCanvas.loadImage("/attackrect.png");
		}
		g.drawImage(attackRect, x, y, 0);
	}

	/**
	 * Centers attackui.png on the 240x320 screen and lists each skill slot with name, power, range
	 * and charges, highlighting skillIndex. It draws nothing when GameCanvas.checkKey1() is true.
	 */
	public final void drawAttackPanel(Graphics g, boolean flag)
	{
		Object drawImage = null;
		if (GameCanvas.checkKey1())
		{
			return;
		}
		//show skill selection panel
		if (attackUi == null)
		{
			attackUi = GameCanvas.loadImage("/attackui.png");
		}
		int panelH = attackUi.getHeight();
		// Shift binds looser than minus, so this is (240 - width) / 2, the centered left edge.
		int left = 240 - attackUi.getWidth() >> 1;
		int top = 320 - panelH >> 1;
		int titleH = 27;
		// The panel below its 27-pixel title is split into three skill rows.
		int rowH = (panelH - titleH) / 3;
		g.drawImage(attackUi, left, top, 0);
		drawAttackRect(g, left, top + rowH * skillIndex + 30);
		for (int i = 0; i < attackTypes[role].length; i++)
		{
			drawAttackName(g, attackTypes[role][i], left + 5, top + rowH * i + 30);
			BattleView.drawSmallNumber1(g, left + 70, top + rowH * i + 30, skillPower[i]);
			BattleView.drawRangeNumber(g, left + 105, top + rowH * i + 30, attackTypes[role][i]);
			if (i == 0 && uses[i] == -1)
			{
				BattleView.drawUnlimitedUses(g, left + 150, top + rowH * i + 30);
			}
			else
			{
				BattleView.drawSmallNumber1(g, left + 150, top + rowH * i + 30, uses[i]);
			}
		}
	}

	/**
	 * attackname.png holds one 11-pixel row per attack type id, so index is the type, not the
	 * slot.
	 */
	public final void drawAttackName(Graphics g, int index, int x, int y)
	{
		if (attackName == null)
		{
			attackName = GameCanvas.loadImage("/attackname.png");
		}
		int w = attackName.getWidth();
		int h = 11;
		g.setClip(x, y, w, h);
		g.drawImage(attackName, x, y - index * h, 0);
		GameCanvas.resetClip(g);
	}

	/**
	 * Overlays the move shape centered on the hero. A shape of side n is offset by (n-1)/2, so a
	 * side of 7 starts 3 tiles up and left. A tile is marked only if its shape cell is non-zero,
	 * it lies on screen and its flagLayer entry is -1.
	 */
	public final void drawMoveRange(Graphics g)
	{
		if (moveRangeImage == null)
		{
			moveRangeImage = GameCanvas.loadImage("/mfw.png");
		}
		short[][] shape = getMoveRange(moveRange);
		int halfSize = shape.length - 1 >> 1;
		int startCol = col - halfSize;
		int startRow = row - halfSize;
		for (int i = 0; i < shape.length; i++)
		{
			for (int j = 0; j < shape[0].length; j++)
			{
				if (shape[i][j] != 0)
				{
					int drawX = (startCol + j) * TileMap.tileWidth - TileMap.cameraX;
					int drawY = (startRow + i) * TileMap.tileHeight - TileMap.cameraY;
					if (drawX >= 0 && drawY >= 0 && drawX < 240 && drawY < 320
							&& TileMap.flagLayer[startRow + i][startCol + j] == -1)
					{
						g.drawImage(moveRangeImage, drawX, drawY, 0);
					}
				}
			}
		}
	}

	public static final void releaseMoveRangeImage()
	{
		if (moveRangeImage != null)
		{
			moveRangeImage = null;
		}
	}

	public final boolean isAtPosition(int checkRow, int checkCol)
	{
		if (checkRow == row && checkCol == col)
		{
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the tile falls on a non-zero cell of the move shape. Cells are compared in
	 * screen pixels and only on-screen cells count, so a tile inside the shape but scrolled off
	 * screen returns false. flagLayer is not consulted here.
	 */
	public final boolean isInMoveRange(int testRow, int testCol)
	{
		short[][] moveShape = getMoveRange(moveRange);
		int halfSh = moveShape.length - 1 >> 1;
		int startCol = col - halfSh;
		int startRow = row - halfSh;
		int shH = moveShape.length;
		for (int i = 0; i < shH; i++)
		{
			for (int j = 0; j < moveShape[0].length; j++)
			{
				int shX;
				int shY;
				if (moveShape[i][j] != 0 && (shX = (startCol + j) * TileMap.tileWidth - TileMap.cameraX) >= 0
						&& (shY = (startRow + i) * TileMap.tileHeight - TileMap.cameraY) >= 0
						&& shX < 240 && shY < 320)
				{
					int tgtX, tgtY;

					if (shX == (tgtX = testCol * TileMap.tileWidth - TileMap.cameraX)
							&& shY == (tgtY = testRow * TileMap.tileHeight - TileMap.cameraY))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * True when the focused tile lies on a non-zero cell of the selected skill's area centered on
	 * the hero and the slot's charges are not 0; an unlimited -1 passes. Returns false when
	 * GameCanvas.checkKey0() is true.
	 */
	public final boolean isTargetInSkillArea()
	{
		Object drawImage = null; 
		if (GameCanvas.checkKey0())
		{
			return false;
		}
		short[][] shape = getAreaShape(attackTypes[role][skillIndex]);
		int halfSize = shape.length - 1 >> 1;
		int startCol = col - halfSize;
		int startRow = row - halfSize;
		for (int i = 0; i < shape.length; i++)
		{
			for (int j = 0; j < shape[0].length; j++)
			{
				if (shape[i][j] != 0 && TileMap.focusRow == startRow + i && TileMap.focusCol == startCol + j
						&& uses[skillIndex] != 0)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same shape test as isTargetInSkillArea for a given tile, without the charge check or screen
	 * limits. getAttackStatus relies on it.
	 */
	public final boolean isInSkillAreaAt(int checkRow, int checkCol)
	{
		short[][] shape = getAreaShape(attackTypes[role][skillIndex]);
		int halfSize = shape.length - 1 >> 1;
		int startCol = col - halfSize;
		int startRow = row - halfSize;
		for (int i = 0; i < shape.length; i++)
		{
			for (int j = 0; j < shape[0].length; j++)
			{
				if (shape[i][j] != 0 && checkRow == startRow + i && checkCol == startCol + j)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Marks every on-screen cell of the selected skill's area. Type 6 uses upfw.png and every
	 * other type uses afw.png, each loaded on first need.
	 */
	public final void drawAttackRange(Graphics g)
	{
		short[][] shape = getAreaShape(attackTypes[role][skillIndex]);
		int halfSize = shape.length - 1 >> 1;
		int startCol = col - halfSize;
		int startRow = row - halfSize;
		g.setColor(0xFFFF);
		for (int i = 0; i < shape.length; i++)
		{
			for (int j = 0; j < shape[0].length; j++)
			{
				if (shape[i][j] != 0)
				{
					int drawX = (startCol + j) * TileMap.tileWidth - TileMap.cameraX;
					int drawY = (startRow + i) * TileMap.tileHeight - TileMap.cameraY;
					if (drawX >= 0 && drawY >= 0 && drawX < 240 && drawY < 320)
					{
						if (getAttackType() != 6)
						{
							if (attackRangeImage == null)
							{
								attackRangeImage = GameCanvas.loadImage("/afw.png");
							}
							g.drawImage(attackRangeImage, drawX, drawY, 0);
						}
						else
						{
							if (upWaveImage == null)
							{
								upWaveImage = GameCanvas.loadImage("/upfw.png");
							}
							g.drawImage(upWaveImage, drawX, drawY, 0);
						} 
					}
				}
			}
		}
	}

	public static final void releaseAttackRangeImages()
	{
		if (attackRangeImage != null)
		{
			attackRangeImage = null;
		} 
		if (upWaveImage != null)
		{
			upWaveImage = null;
		}
	}

	/**
	 * Nulls the battle-screen images and asks BattleView to drop its shared ones; draw methods
	 * reload them lazily.
	 */
	public static final void releaseAllImages()
	{
		if (fightImage != null)
		{
			fightImage = null;
		}
		if (openCloseImage != null)
		{
			openCloseImage = null;
		}
		if (rectImage != null)
		{
			rectImage = null;
		}
		if (arrowImage != null)
		{
			arrowImage = null;
		}
		if (faceImageLarge != null)
		{
			faceImageLarge = null;
		}
		if (faceImage != null)
		{
			faceImage = null;
		}
		if (sprite != null)
		{
			sprite = null;
		}
		BattleView.releaseGongfanImage();
		BattleView.releaseSmallNumber1();
	}

	/**
	 * Full-screen duel preview. It shows both faces and both HP pairs, the hero's hitChance
	 * against the enemy, the enemy's hitRate against the hero, and the two-option choice whose
	 * highlight moves 17 pixels per cursorIndex.
	 */
	public final void drawTargetMenu(Graphics g, Monster enemy)
	{
		if (fightImage == null)
		{
			fightImage = GameCanvas.loadImage("/fight.png");
		}
		if (openCloseImage == null)
		{
			openCloseImage = GameCanvas.loadImage("/openclose.png");
		}
		if (rectImage == null)
		{
			rectImage = GameCanvas.loadImage("/rect.png");
		}
		if (arrowImage == null)
		{
			arrowImage = GameCanvas.loadImage("/jiantou.png");
		}
		int bgLeft = 0;
		int bgTop = 0;
		g.drawImage(fightImage, bgLeft, bgTop, 0);
		g.drawImage(arrowImage, 120, 104, Graphics.HCENTER | Graphics.VCENTER);

		g.setColor(0xFFFFFF);
		int faceAX = 48;
		int faceBX = 134;
		int faceY = 84;
		drawFace(g, faceAX, faceY);
		enemy.drawFace(g, faceBX, faceY);
		drawHpStatDual(g, hp, maxHp, 68, 165);
		drawHpStatDual(g, enemy.hp, enemy.maxHp, 154, 165);

		BattleView.drawArrow(g, 68, 197, true);
		BattleView.drawArrow(g, 162, 197, false);
        BattleView.drawSmallNumber1(g, 63, 239, hitChance(enemy));
        BattleView.drawSmallNumber1(g, 154, 239, enemy.hitRate(this));
		g.drawImage(openCloseImage, 108, 202, 0);
		g.drawImage(rectImage, 120, 219 + cursorIndex * 17, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * heroFace.png is a horizontal strip of 60-pixel-wide faces, one per role. The image is
	 * shifted left by role*60 under a 60x45 clip. Nothing is drawn when GameCanvas.checkKey0() is
	 * true.
	 */
	public final void drawFace(Graphics g, int x, int y)
	{
		Object drawImage = null;
		if (GameCanvas.checkKey0())
		{
			return;
		}
		if (faceImage == null)
		{
			faceImage = GameCanvas.loadImage("/heroFace.png");
		}
		int faceW = 60;
		int faceH = 45;
		g.setClip(x, y, faceW, faceH);
		g.drawImage(faceImage, x - role * faceW, y, 0);
		GameCanvas.resetClip(g);
	}

	/**
	 * Same strip and offset as drawFace, but with a 60x60 clip that shows more of each face's
	 * height; it reads faceImage, not faceImageLarge.
	 */
	public final void drawFaceLarge(Graphics g, int x, int y)
	{
		if (faceImage == null)
		{
			faceImage = GameCanvas.loadImage("/heroFace.png");
		}
		int fw = 60;
		int fh = 60;
		g.setClip(x, y, fw, fh);
		g.drawImage(faceImage, x - role * fw, y, 0);
		GameCanvas.resetClip(g);
	}

	public static final void releaseFaces()
	{
		faceImage = null;
		nameImage = null;
	}

	//升级生命值的条件，返回true,表示可以升级
	public final boolean canUpgradeHp(short money)
	{
		// The level check runs first, so hpThresholds is never indexed with 3. After three
		// purchases no further upgrade is allowed.
		if (skillLevels[0] < 3 && money >= hpThresholds[role][skillLevels[0]])
		{
			return true;
		}
		return false;
	}

	//升级生命值
	public final void upgradeHp()
	{
		// Callers must first get true from canUpgradeHp, because at skillLevels[0] == 3 the
		// lookups go out of range. Only maxHp grows; hp stays until healed. Example for role 1:
		// three purchases cost 30, 40 and 50 and add 10 each.
		maxHp += hpGrowth[role][skillLevels[0]];
		GameCanvas.reduceMoney(hpThresholds[role][skillLevels[0]]);
		skillLevels[0]++;
	}

	public final short getHpUpgradeCost()
	{
		// Returns 0 once all three HP purchases are made.
		if (skillLevels[0] < 3)
		{
			return hpThresholds[role][skillLevels[0]];
		}
		return 0;
	}

	/**
	 * Same rule as canUpgradeHp for skillLevels[1]; returns false when GameCanvas.checkKey1() is
	 * true.
	 */
	public final boolean canUpgradeAp(short money)
	{
		Object drawImage = null; 
		if (GameCanvas.checkKey1())
		{
			return false;
		} 
		if (skillLevels[1] < 3 && money >= apThresholds[role][skillLevels[1]])
		{
			return true;
		}
		return false;
	}

	public final void upgradeAp()
	{
		// Same contract as upgradeHp, for AP. Example: the third purchase costs 30 and adds 5 to
		// maxAp.
		maxAp += apGrowth[role][skillLevels[1]];
		GameCanvas.reduceMoney(apThresholds[role][skillLevels[1]]);
		skillLevels[1]++;
	}

	public final short getApUpgradeCost()
	{
		if (skillLevels[1] < 3)
		{
			return apThresholds[role][skillLevels[1]];
		}
		return 0;
	}

	public final boolean canUpgradeSkill(short money)
	{
		// The level check runs first so skillThresholds is never indexed with 3. Prices run 20,
		// 40, then 80.
		if (skillLevels[2] < 3 && money >= skillThresholds[skillLevels[2]])
		{
			return true;
		} 
		return false;
	}

	//更新参数
	public final void upgradeSkill()
	{
		// Must follow a successful canUpgradeSkill. Every slot gains power and every limited slot
		// gains max charges, while unlimited -1 slots are left alone. Current uses grow only after
		// resetUses.
		for (int i = 0; i < 3; i++) 
		{
			skillPower[i] += bonusTable[0][skillLevels[2]];//0代表skillPower,1代表skillUses
		}
		for (int i = 0; i < 3; i++)
		{
			if (maxUses[i] != -1)
				maxUses[i] += bonusTable[1][skillLevels[2]];
		}
		GameCanvas.reduceMoney(skillThresholds[skillLevels[2]]);
		skillLevels[2]++;
	}

	public final short getSkillUpgradeCost()
	{
		// Returns 0 once maxed, or when GameCanvas.checkKey1() is true.
		Object drawImage = null; 
		if (GameCanvas.checkKey1())
		{
			return 0;
		} 
		if (skillLevels[2] < 3)
		{
			return skillThresholds[skillLevels[2]];
		}
		return 0;
	}

	//升级属性
	public final void upgradeStat(int statType)
	{
		// Dispatches 0 to HP, 1 to AP and 2 to skill without checking affordability, so callers
		// pair it with the matching canUpgrade method. Other values do nothing, and nothing
		// happens while GameCanvas.checkKey1() is true.
		Object drawImage = null;
		if (GameCanvas.checkKey1())
		{
			return;
		}
		switch (statType)
		{
		case 0:
			upgradeHp();
			return;
		case 1:
			upgradeAp();
			return;
		case 2:
			upgradeSkill();
			break;
		default:
			break;
		}
	}

	public final short getUpgradeCost(int statType)
	{
		// Price of the next purchase for the same codes 0, 1 and 2; returns 0 for a maxed track or
		// an unknown code.
		switch (statType)
		{
		case 0:
			return getHpUpgradeCost();
		case 1:
			return getApUpgradeCost();
		case 2:
			return getSkillUpgradeCost();
		default:
			return 0;
		}
	}
}
