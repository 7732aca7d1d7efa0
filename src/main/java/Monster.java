/*
 * Builds and runs one enemy unit on the tile grid. The constructor fills its stats from a per-type
 * table, rolling attack and defense within a range, and loads its animation. takeTurn gathers
 * heroes into the shared targets vector and returns a code. For 1, a path has been built and
 * advancePath must be called each frame until it returns true. For 2, a hero has been selected,
 * and rollHit must run before computeDamage or strikeTarget, because findAttackIndex sets the
 * attackIndex they read. The remaining methods draw the map sprite, status bar, info panel and two
 * fight menus, loading static images lazily and dropping them in the release methods.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Position, hp, armor, defense, level, acted, hit, index and path fields are inherited from Actor;
 * index holds the sprite index and selects both the attackTypes row and the face column.
 */
public final class Monster extends Actor {
    /**
     * 敌人属性表，每行按类型索引：
     * [0] level  [1] reward  [2] armor  [3..4] attackPower 随机区间
     * [5..6] defense 随机区间  [7] hp  [8] mp  [9] moveRange
     * [10] resistance  [11] sightRange
     */
    private static final short[][] monsterStats = {
        /* 0     1     2     3       4       5       6       7      8   9   10  11 */
        {40, 20,  5, 115, 120,  48,  52, 420, 35,  4, 20,  5},
        {50, 20,  5, 119, 123,  48,  55, 420, 35,  4, 20,  5},
        {50, 20,  6, 117, 122,  40,  55, 460, 35,  4, 20,  5},
        {60, 20,  7, 120, 125,  40,  55, 460, 35,  3, 15,  4},
        {40, 20,  9, 120, 125,  42,  56, 510, 35,  4, 20,  5},
        {50, 20, 11, 127, 130,  42,  56, 540, 35,  4, 20,  5},
        {80, 20,  8, 124, 128,  44,  58, 500, 35,  3, 15,  4},
        {60, 20,  9, 128, 132,  52,  65, 760, 35,  3, 15,  4},
        {80, 20,  9, 130, 135,  52,  64, 570, 35,  3, 15,  4},
        {50, 20, 11, 122, 128,  48,  55, 700, 35,  4, 20,  5},
        {60, 20, 11, 130, 133,  50,  64, 570, 35,  3, 15,  4},
        {50, 20, 11, 125, 129,  48,  52, 600, 35,  4, 20,  5},
        {40, 20, 13, 128, 132,  50,  65, 600, 35,  4, 20,  5},
        {50, 20, 13, 128, 132,  50,  65, 700, 35,  4, 20,  5},
        {80, 20,  9, 130, 135,  53,  67, 780, 35,  3, 15,  4},
        {60, 20, 14, 130, 136,  52,  67, 760, 35,  3, 15,  4},
        {80, 20, 15, 132, 137,  55,  69, 780, 35,  3, 15,  4},
        {40, 20, 16, 136, 140,  55,  60, 740, 35,  4, 20,  5},
        {50, 20, 20, 136, 140,  55,  60, 740, 35,  4, 20,  5},
        {60, 20, 20, 138, 144,  60,  76, 810, 35,  3, 15,  4},
        {80, 20, 22, 135, 140,  57,  63, 810, 35,  3, 15,  4},
        {140,30, 23, 138, 143,  58,  64, 1350,50,  4, 30,  5},
        {140,30, 25, 140, 145,  60,  76, 1700,50,  4, 30,  5},
        {140,30, 25, 144, 150,  60,  70, 2000,50,  4, 30,  5}
    };

    // 每种立绘对应的攻击编号列表
    public static final short[][] attackTypes = {
        { 0, 1, 3 },
        { 1, 1, 1 },
        { 2, 2, 2 },
        { 1, 2, 3 },
        { 1, 2, 2 }
    };

    /**
     * 嘲讽语
     */
    public static final String[] taunts = {
        "\u81ea\u5bfb\u6b7b\u8def\u3002",  // 自寻死路。
        "\u6d88\u706d\u4f60!",               // 消灭你!
        "\u53d7\u6b7b\u5427\u3002"            // 受死吧。
    };

    /**
     * 战斗喊
     */
    public static final String[] battleCries = {
        "\u597d\u5f3a\u5927\u7684\u653b\u51fb\uff01",  // 好强大的攻击！
        "\u554a\u2026\u2026",                         // 啊……
        "\u96be\u4ee5\u7f6e\u4fe1\u3002"                 // 难以置信。
    };

    /**
     * 闪避台词
     */
    public static final String[] dodgeLines = {
        "\u8f7b\u6613\u5c31\u53ef\u8eb2\u907f\u3002",  // 轻易就可躲避。
        "\u8001\u5b9e\u6295\u964d\u5427\u3002",       // 老实投降吧。
        "\u4f60\u5c31\u8fd9\u79cd\u5b9e\u529b\uff1f"      // 你就这种实力？
    };

    /**
     * Grid centred on the monster that collectSightTargets scans; setSightShape only assigns it
     * for ranges 4 and 5.
     */
    public short[][] sightShape;
    public short sightRange;
    /**
     * One strip shared by every monster, one tile-wide column per type, drawn once a monster has
     * acted.
     */
    public static Image actedImage;
    /**
     * Strip of 11-pixel rows, one per sizeTier.
     */
    public static Image levelImage;
    public static Image statusPanel;
    public static Image attackNameImage;

    // ---- 实例字段 ----
    public Vector targets = new Vector();
    /**
     * These static images are shared by all monsters, loaded on first draw and set back to null by
     * the release methods so the next draw reloads them.
     */
    public static Image openCloseImage;
    public static Image fightImage, defendImage, rectImage, arrowImage;
    public static Image faceImage, jianyiImage, sheetImage;
    /**
     * Row into monsterStats; spriteIndex folds it into 0..4.
     */
    public byte type;
    public short reward, attackPower, mp, maxMp, resistance, moveRange;
    /**
     * One entry per slot of attackTypes[index], in the same order: 0 means the slot is used up,
     * and -1 in slot 0 is drawn as unlimited.
     */
    public short[] charges = new short[3];
    /**
     * frameTick is shared by advanceFrame and advancePath, actionStep drives the focused
     * animation, attackIndex is the chosen slot, and menuCursor is 0 or 1.
     */
    public int frameTick, actionStep, attackIndex, menuCursor;
    /**
     * Built on the first drawAnimation call as {own sprite sheet, txImage} and kept for later
     * frames.
     */
    public Image[] images;

    /**
     * For example, type 7 gets level 60, armor 9, attack 128..132, defense 52..65, hp 760, mp 35,
     * move range 3, resistance 15 and sight 4. Its sprite index is 1 because the type is odd, and
     * its tier is 1, which gives accuracy 90.
     */
    public Monster(byte type, int row, int col) {
        this.type = type;
        index = spriteIndex(type);
        this.row = row;
        this.col = col;
        level = monsterStats[type][0];
        reward = monsterStats[type][1];
        armor = monsterStats[type][2];
        // Attack and defense are rolled once per monster between the table's low and high columns,
        // so two monsters of the same type can differ.
        attackPower = (short) GameCanvas.randomInt(monsterStats[type][3], monsterStats[type][4]);
        defense = (short) GameCanvas.randomInt(monsterStats[type][5], monsterStats[type][6]);
        hp = maxHp = monsterStats[type][7];
        mp = maxMp = monsterStats[type][8];
        // accuracyFor takes a size tier, not a type, so the type is mapped first.
        accuracy = accuracyFor(sizeTier(type));
        resistance = monsterStats[type][10];
        sightRange = monsterStats[type][11];
        // Must run before takeTurn, because collectSightTargets reads sightShape without a null
        // check.
        setSightShape(sightRange);
        moveRange = monsterStats[type][9];

        // Each slot starts with the charge count that Actor.ATTACK_CHARGES gives for that slot's
        // attack id.
        for (int i = 0; i < charges.length; i++) {
            charges[i] = Actor.ATTACK_CHARGES[attackTypes[spriteIndex(this.type)][i]];
        }
        // Animation data is chosen by sprite index, so all even types 0..20 share "/D0.anim" and
        // all odd ones share "/D1.anim".
        animData = LevelData.load("/D" + spriteIndex(this.type) + ".anim");
        animator = new SpriteAnimator(animData);
        // Only created when still null, so an existing vector is reused rather than replaced.
        if (pathNodes == null) {
            pathNodes = new Vector();
        }
    }

    // 类型到等级档次的映射
    public final int sizeTier(byte type) {
        // Types 0..5 give tier 0 and 6..12 give tier 1; everything else, including negative types,
        // gives tier 2.
        if (type >= 0 && type < 6) return 0;
        else if (type >= 6 && type < 13) return 1;
        else return 2;
    }

    /**
     * Tier 0 gives 100, tier 1 gives 90 and any other value gives 80. The result is later used as
     * a percentage in computeDamage and in the hero's side of hitRate.
     */
    public final short accuracyFor(int type) {
        if (type == 0) return 100;
        else if (type == 1) return 90;
        else return 80;
    }

    /**
     * Returns true on every fifth call and restarts the count, which paces per-frame work to one
     * step in five.
     */
    public final boolean advanceFrame() {
        frameTick++;
        if (frameTick >= 5) {
            frameTick = 0;
            return true;
        }
        return false;
    }

    /**
     * Any range other than 4 or 5 leaves sightShape as it was.
     */
    public final void setSightShape(short range) {
        switch (range) {
            case 4:
                sightShape = Actor.MOVE_RANGE_4;
                break;
            case 5:
                sightShape = Actor.MOVE_RANGE_5;
                break;
            default:
                return;
        }
    }

    /**
     * A monster that has acted shows a static tile, the one at the map focus plays the focused
     * animation, and any other one idles.
     */
    public final void render(Graphics g) {
        GameCanvas.resetClip(g);
        if (acted) {
            if (actedImage == null) {
                actedImage = GameCanvas.loadImage("/di1.png");
            }
            g.setClip(
                col * TileMap.tileWidth - TileMap.cameraX + drawOffset,
                row * TileMap.tileHeight - TileMap.cameraY + drawOffset,
                TileMap.tileWidth,
                TileMap.tileHeight);
            // The strip is shifted left by type tiles under a one-tile clip, so for type 3 the
            // fourth column of the strip shows on the monster's cell.
            g.drawImage(actedImage,
                col * TileMap.tileWidth - type * TileMap.tileWidth - TileMap.cameraX + drawOffset,
                row * TileMap.tileHeight - TileMap.cameraY + drawOffset,
                0);
        } else if (isAt(TileMap.focusRow, TileMap.focusCol)) {
            drawFocusedAnim(g);
        } else {
            drawIdle(g);
            // Leaving focus resets the step, so the next focus replays variant 1 from the start.
            if (actionStep != 0) {
                actionStep = 0;
            }
        }
        GameCanvas.resetClip(g);
    }

    /**
     * Returns true on the frame the current sequence finishes. The running flag is used as "pick a
     * new sequence": it is cleared when variant is applied and set again on finish, so a different
     * variant only takes effect after the current one ends.
     */
    public final boolean drawAnimation(Graphics g, int variant) {
        if (images == null) {
            if (txImage == null) {
                txImage = GameCanvas.loadImage("/tx.png");
            }
            Image mainImg = GameCanvas.loadImage("/D" + spriteIndex(type) + ".png");
            images = new Image[] { mainImg, txImage };
        }
        if (animator.running) {
            animator.setSequence(variant);
            animator.running = false;
        }
        animator.paint(g, images,
            col * TileMap.tileWidth - TileMap.cameraX + drawOffset,
            row * TileMap.tileHeight - TileMap.cameraY + drawOffset,
            false);
        // Once finished, running is re-armed so the next call restarts the variant.
        if (animator.finished) {
            animator.running = true;
            return true;
        }
        return false;
    }

    public final void drawIdle(Graphics g) {
        Object obj = null;
        if (GameCanvas.checkKey1()) {
            return;
        }
        drawAnimation(g, 0);
    }

    /**
     * Step 0 plays variant 1 once and then moves to step 1, which keeps drawing variant 3 until
     * render resets actionStep.
     */
    public final void drawFocusedAnim(Graphics g) {
        switch (actionStep) {
            case 0:
                if (drawAnimation(g, 1)) {
                    actionStep++;
                }
                break;
            case 1:
                drawAnimation(g, 3);
                break;
            default:
                break;
        }
    }

    /**
     * The panel image is placed so its bottom edge lands at y = 320. Name, armor, level, hp and mp
     * are then drawn at fixed offsets from its top.
     */
    public final void drawStatusBar(Graphics g) {
        if (jianyiImage == null) {
            jianyiImage = GameCanvas.loadImage("/jianyi.png");
        }
        int y;
        y = 320 - jianyiImage.getHeight();
        g.drawImage(jianyiImage, 0, y, 0);
        drawNameBar(g, 35, y + 13);
        BattleView.drawSmallNumber(g, 80, y + 16, armor);
        drawLevelBar(g, 116, y + 13);
        drawPanelHp(g, hp, maxHp, 154, y + 8);
        drawPanelMp(g, mp, maxMp, 154, y + 22);
    }

    /**
     * Shows one 11-pixel row of the level strip. The image is shifted up by tier × 11, so tier 2
     * draws the image 22 pixels higher and rows 22..32 fall inside the clip.
     */
    public final void drawLevelBar(Graphics g, int x, int y) {
        if (levelImage == null) {
            levelImage = GameCanvas.loadImage("/level.png");
        }
        g.setClip(x, y, levelImage.getWidth(), 11);
        g.drawImage(levelImage, x, y - sizeTier(type) * 11, 0);
        GameCanvas.resetClip(g);
    }

    public static final void releaseLevelImage() {
        if (levelImage != null) {
            levelImage = null;
        }
    }

    /**
     * Always shows the 11-pixel row at offset 66 of the name strip, whatever the type.
     */
    public final void drawNameBar(Graphics g, int x, int y) {
        if (nameImage == null) {
            nameImage = GameCanvas.loadImage("/name.png");
        }
        int w = nameImage.getWidth();
        g.setClip(x, y, w, 11);
        g.drawImage(nameImage, x, y - 66, 0);
        GameCanvas.resetClip(g);
    }

    /**
     * drawSmallNumber returns the x where the value ended, so the slash and the maximum follow it
     * as "val/max" with a 6-pixel step after the slash.
     */
    public final void drawPanelHp(Graphics g, short val, short max, int x, int y) {
        int x2 = BattleView.drawSmallNumber(g, x, y, val);
        BattleView.drawSmallSlash(g, x2, y);
        BattleView.drawSmallNumber(g, x2 + 6, y, max);
    }

    public final void drawPanelMp(Graphics g, short val, short max, int x, int y) {
        int x2 = BattleView.drawSmallNumber(g, x, y, val);
        BattleView.drawSmallSlash(g, x2, y);
        BattleView.drawSmallNumber(g, x2 + 6, y, max);
    }

    /**
     * Full-screen stats page: face, level, name, armor, hp/mp, move range, resistance, attack and
     * defense, then one line per attack slot.
     */
    public final void drawInfoPanel(Graphics g) {
        Object obj = null;
        if (GameCanvas.checkKey1()) {
            return;
        }
        if (statusPanel == null) {
            statusPanel = GameCanvas.loadImage("/shuxing2.png");
        }
        g.drawImage(statusPanel, 0, 0, 0);
        g.setColor(0xFFFFFF);
        drawFace(g, 32, 57);
        GameCanvas.fontLineHeight();
        drawLevelBar(g, 52, 163);
        drawNameBar(g, 119, 84);
        BattleView.drawSmallNumber1(g, 178, 92, armor);
        drawHpStat(g, hp, maxHp, 144, 123);
        drawMpStat(g, mp, maxMp, 144, 137);
        BattleView.drawSmallNumber1(g, 135, 150, moveRange);
        BattleView.drawSmallNumber1(g, 180, 151, resistance);
        BattleView.drawSmallNumber1(g, 128, 165, attackPower);
        BattleView.drawSmallNumber1(g, 180, 165, defense);
        // Each slot line is 18 pixels below the previous one. Slot 0's name is at y = 215 and its
        // numbers at y = 217; slot 1's name is at y = 233.
        for (int i = 0; i < attackTypes[index].length; i++) {
            drawAttackName(g, attackTypes[index][i], 39, 158 + i * 18 + 57);
            BattleView.drawSmallNumber1(g, 102, 160 + i * 18 + 57, Actor.ATTACK_POWER[attackTypes[index][i]]);
            BattleView.drawRangeNumber(g, 140, 160 + i * 18 + 57, attackTypes[index][i]);
            // Only slot 0 can show the unlimited marker; -1 in any other slot is printed as a
            // number.
            if (i == 0 && charges[i] == -1) {
                BattleView.drawUnlimitedUses(g, 182, 160 + i * 18 + 57);
            } else {
                BattleView.drawSmallNumber1(g, 182, 160 + i * 18 + 57, charges[i]);
            }
        }
    }

    /**
     * Drops the images used by drawInfoPanel so they can be reclaimed; each is reloaded on its
     * next draw.
     */
    public static final void releaseInfoImages() {
        if (statusPanel != null) {
            statusPanel = null;
        }
        if (faceImage != null) {
            faceImage = null;
        }
        if (levelImage != null) {
            levelImage = null;
        }
        if (nameImage != null) {
            nameImage = null;
        }
        if (attackNameImage != null) {
            attackNameImage = null;
        }
        BattleView.releaseSmallNumber1();
    }

    /**
     * Same "val/max" layout as drawPanelHp, but using BattleView's ...1 digit set, which
     * releaseInfoImages also frees.
     */
    public final void drawHpStat(Graphics g, short val, short max, int x, int y) {
        int x2 = BattleView.drawSmallNumber1(g, x, y, val);
        BattleView.drawSmallSlash1(g, x2, y);
        BattleView.drawSmallNumber1(g, x2 + 6, y, max);
    }

    public final void drawMpStat(Graphics g, short val, short max, int x, int y) {
        int x2 = BattleView.drawSmallNumber1(g, x, y, val);
        BattleView.drawSmallSlash1(g, x2, y);
        BattleView.drawSmallNumber1(g, x2 + 6, y, max);
    }

    /**
     * index picks the 11-pixel row of the attack-name strip, so attack id 2 shifts the image up 22
     * pixels.
     */
    public final void drawAttackName(Graphics g, int index, int x, int y) {
        if (attackNameImage == null) {
            attackNameImage = GameCanvas.loadImage("/attackname.png");
        }
        g.setClip(x, y, attackNameImage.getWidth(), 11);
        g.drawImage(attackNameImage, x, y - index * 11, 0);
        GameCanvas.resetClip(g);
    }

    /**
     * Faces are 60×45 cells laid side by side, and the sprite index picks the column; sprite 3
     * shifts the image left 180 pixels.
     */
    public final void drawFace(Graphics g, int x, int y) {
        if (faceImage == null) {
            faceImage = GameCanvas.loadImage("/enemyFace.png");
        }
        g.setClip(x, y, 60, 45);
        g.drawImage(faceImage, x - spriteIndex(type) * 60, y, 0);
        GameCanvas.resetClip(g);
    }

    // 敌人类型到立绘索引的映射
    public final byte spriteIndex(byte type) {
        // For example, type 6 gives 0, type 7 gives 1 and type 22 gives 3; types above 23 or below
        // 0 fall back to 0.
        if (type >= 0 && type < 21) {
            if (type % 2 == 0) return 0;
            else return 1;
        } else if (type == 21) {
            return 2;
        } else if (type == 22) {
            return 3;
        } else if (type == 23) {
            return 4;
        }
        return 0;
    }

    /**
     * Returns null for kinds outside 0..6, so every id in attackTypes must stay within that range.
     */
    public final short[][] shapeTableFor(short kind) {
        switch (kind) {
            case 0: return Actor.ATTACK_RANGE_0;
            case 1: return Actor.ATTACK_RANGE_1;
            case 2: return Actor.ATTACK_RANGE_2;
            case 3: return Actor.ATTACK_RANGE_3;
            case 4: return Actor.ATTACK_RANGE_4;
            case 5: return Actor.ATTACK_RANGE_5;
            case 6: return Actor.ATTACK_RANGE_6;
            default: return null;
        }
    }

    /**
     * Picks an index between 0 and length − 1 with GameCanvas.randomInt; randomCry and
     * randomDodgeLine work the same way.
     */
    public final String randomTaunt() {
        return taunts[GameCanvas.randomInt(0, taunts.length - 1)];
    }

    public final String randomCry() {
        return battleCries[GameCanvas.randomInt(0, battleCries.length - 1)];
    }

    public final String randomDodgeLine() {
        return dodgeLines[GameCanvas.randomInt(0, dodgeLines.length - 1)];
    }

    /**
     * The shape grid is centred on the monster, and the result is true when the target stands on a
     * non-zero cell of it.
     */
    public final boolean isInAttackRange(int seg, Hero target) {
        Object obj = null;
        if (GameCanvas.checkKey0()) {
            return false;
        }
        short[][] shapeArr = shapeTableFor(attackTypes[index][seg]);
        // Half the side of the grid: for a 5×5 shape half is 2, so cell [0][0] maps to (row − 2,
        // col − 2). The column count is taken from row 0.
        int half = shapeArr.length - 1 >> 1;
        int left = col - half;
        int top = row - half;
        for (int i = 0; i < shapeArr.length; i++) {
            for (int j = 0; j < shapeArr[0].length; j++) {
                if (shapeArr[i][j] != 0 && target.row == top + i && target.col == left + j) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first slot that still has charges (nonzero, so unlimited -1 counts) and reaches
     * the target, storing it in attackIndex for computeDamage, isBasicAttack and
     * consumeAttackCharge. Returns -1 and leaves attackIndex unchanged otherwise.
     */
    public final int findAttackIndex(Hero target) {
        for (int i = 0; i < attackTypes[index].length; i++) {
            if (charges[i] != 0 && isInAttackRange(i, target)) {
                attackIndex = i;
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true when the hit brings the target to 0 hp or below; the target is then removed
     * from the map after TileMap.setFlag is called on its cell.
     */
    public final boolean strikeTarget(Hero target) {
        target.hp -= computeDamage(target);
        if (target.hp <= 0) {
            TileMap.setFlag(target.row, target.col);
            TileMap.removeObject(target);
            return true;
        }
        return false;
    }

    public final int computeDamage(Hero target) {
        Object obj = null;
        if (GameCanvas.checkKey1()) {
            return 0;
        }
        // Integer arithmetic: attack power 150 against armor 10 with accuracy 90 gives 140 × 90 /
        // 100 = 126. The result depends on attackIndex having been set first.
        return (Actor.ATTACK_POWER[attackTypes[index][attackIndex]] - target.armor) * accuracy / 100;
    }

    public final boolean rollHit(Hero target) {
        if (findAttackIndex(target) == -1) {
            hit = false;
            return false;
        }
        // hitRate is a percentage scaled ×10 to match the 0..1000 roll, so a rate of 60 hits when
        // the roll is at most 600. A rate of 0 or less can still hit on a roll of 0 or a negative
        // threshold depending on randomInt's range.
        hit = GameCanvas.randomInt(0, 1000) <= hitRate(target) * 10;
        return hit;
    }

    /**
     * With attack 130 against defense 60, no defend bonus and hero accuracy 100, the rate is (130
     * − 60) × 100 / 100 = 70.
     */
    public final int hitRate(Hero target) {
        return (attackPower - (target.defense + GameCanvas.defendBonus)) * target.accuracy / 100;
    }

    /**
     * Attack id 0 is the basic attack, which consumeAttackCharge never decrements.
     */
    public final boolean isBasicAttack() {
        if (attackTypes[index][attackIndex] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Moves the monster one node along pathNodes. frameTick is only reset when the path ends, so
     * after the first five calls every later call steps one node.
     */
    public final boolean advancePath() {
        frameTick++;
        if (frameTick >= 5) {
            Node node = (Node) pathNodes.elementAt(pathIndex);
            // Node.x is the row and Node.y the column.
            col = node.y;
            row = node.x;
            TileMap.centerCamera(row, col);
            pathIndex++;
            // At the last node the walk ends: the monster is marked acted, the map focus moves to
            // it and the flag on its cell is cleared, and then true is returned.
            if (pathIndex == pathLength) {
                frameTick = 0;
                pathIndex = 0;
                acted = true;
                TileMap.setFocus(row, col);
                TileMap.clearFlag(row, col);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns 0 when the turn ends with no action, 1 when a path was built for advancePath, and 2
     * when a hero was selected for the fight screen.
     */
    public final int takeTurn() {
        // Must run before the collectors, which skip any actor whose visited flag is already set.
        TileMap.resetObjectFlags();
        int atkCount = collectAttackTargets();
        // The sight collector appends to the same vector without clearing it, so moveCount
        // includes the attack targets. It only counts sight targets alone when atkCount is 0.
        int moveCount = collectSightTargets();
        Hero weakest;
        if (atkCount == 0) {
            if (moveCount == 0) {
                acted = true;
                return 0;
            } else if (moveCount == 1) {
                weakest = (Hero) targets.firstElement();
                // A move that finds no free cell, or a path with no nodes, ends the turn in place.
                if (!tryMoveToward(directionTo(weakest), weakest) || pathLength == 0) {
                    acted = true;
                    return 0;
                }
                // Flags the starting cell before the walk; advancePath clears the flag on the
                // final cell.
                TileMap.setFlag(row, col);
                return 1;
            } else {
                weakest = (Hero) targets.firstElement();
                // The lowest hp wins, and on a tie the earlier element is kept.
                for (int i = 1; i < targets.size(); i++) {
                    Hero h = (Hero) targets.elementAt(i);
                    if (h.hp < weakest.hp) {
                        weakest = h;
                    }
                }
                if (!tryMoveToward(directionTo(weakest), weakest) || pathLength == 0) {
                    acted = true;
                    return 0;
                }
                TileMap.setFlag(row, col);
                return 1;
            }
        } else if (atkCount == 1) {
            // With a single target in attack range no comparison is needed. The selection, marker
            // mode and focus hand the fight over to the caller.
            weakest = (Hero) targets.firstElement();
            GameCanvas.setSelectedUnit(weakest);
            TileMap.setMarkerMode(true);
            TileMap.setFocus(weakest.row, weakest.col);
            return 2;
        } else {
            weakest = (Hero) targets.firstElement();
            for (int i = 1; i < targets.size(); i++) {
                Hero h = (Hero) targets.elementAt(i);
                if (h.hp < weakest.hp) {
                    weakest = h;
                }
            }
            GameCanvas.setSelectedUnit(weakest);
            TileMap.setMarkerMode(true);
            TileMap.setFocus(weakest.row, weakest.col);
            return 2;
        }
    }

    /**
     * Searches the monster's own row or column, starting just past the target and moving back
     * toward the monster, and takes the first cell that isCellFree accepts. That is the reachable
     * free cell nearest the target along that line. pathNodes and pathLength are filled from
     * PathFinder.findPath.
     */
    public final boolean tryMoveToward(int dir, Hero target) {
        Object obj = null;
        if (GameCanvas.checkKey0()) {
            return false;
        }
        switch (dir) {
            case 1: // 上方向（row 减少）
                // Example: a monster at (8, 5) with its target at (3, 6) has direction 1, so rows
                // 4..7 of column 5 are tried in that order.
                for (int y = target.row + 1; y < row; y++) {
                    if (isCellFree(y, col)) {
                        targetRow = y;
                        targetCol = col;
                        PathFinder.findPath(row, col, targetRow, targetCol, pathNodes);
                        pathLength = pathNodes.size();
                        return true;
                    }
                }
                break;
            case 2: // 下方向（row 增加）
                for (int y = target.row - 1; y > row; y--) {
                    if (isCellFree(y, col)) {
                        targetRow = y;
                        targetCol = col;
                        PathFinder.findPath(row, col, targetRow, targetCol, pathNodes);
                        pathLength = pathNodes.size();
                        return true;
                    }
                }
                break;
            case 3: // 左方向（col 减少）
                for (int x = target.col + 1; x < col; x++) {
                    if (isCellFree(row, x)) {
                        targetRow = row;
                        targetCol = x;
                        PathFinder.findPath(row, col, targetRow, targetCol, pathNodes);
                        pathLength = pathNodes.size();
                        return true;
                    }
                }
                break;
            case 4: // 右方向（col 增加）
                for (int x = target.col - 1; x > col; x--) {
                    if (isCellFree(row, x)) {
                        targetRow = row;
                        targetCol = x;
                        PathFinder.findPath(row, col, targetRow, targetCol, pathNodes);
                        pathLength = pathNodes.size();
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * The larger axis gap wins and equal gaps go horizontal. A target on the same cell gives 4.
     */
    public final int directionTo(Hero target) {
        int dr = row - target.row;
        int dc = col - target.col;
        if (Math.abs(dr) > Math.abs(dc)) {
            // 纵向移动：dr>0 向上(1)，否则向下(2)
            return dr > 0 ? 1 : 2;
        }
        // 横向移动：dc>0 向左(3)，否则向右(4)
        return dc > 0 ? 3 : 4;
    }

    /**
     * True only when (r, c) lies on a non-zero cell of the move shape centred on the monster and
     * TileMap.flagLayer holds -1 there.
     */
    public final boolean isCellFree(int r, int c) {
        Object obj = null;
        if (GameCanvas.checkKey0()) {
            return false;
        }
        // Returns null for ranges other than 3..7; the table only uses 3 and 4.
        short[][] shapeArr = moveShapeFor(moveRange);
        int half = shapeArr.length - 1 >> 1;
        int left = col - half;
        int top = row - half;
        for (int i = 0; i < shapeArr.length; i++) {
            for (int j = 0; j < shapeArr[0].length; j++) {
                if (shapeArr[i][j] != 0 && top + i == r && left + j == c && TileMap.flagLayer[top + i][left + j] == -1) {
                    return true;
                }
            }
        }
        return false;
    }

    public final short[][] moveShapeFor(short kind) {
        switch (kind) {
            case 3: return Actor.MOVE_RANGE_3;
            case 4: return Actor.MOVE_RANGE_4;
            case 5: return Actor.MOVE_RANGE_5;
            case 6: return Actor.MOVE_RANGE_6;
            case 7: return Actor.MOVE_RANGE_7;
            default: return null;
        }
    }

    /**
     * Clears targets, then adds every map object that stands on any cell of any slot still holding
     * charges, marking each one visited so it is added once.
     */
    public final int collectAttackTargets() {
        targets.removeAllElements();
        for (int i = 0; i < attackTypes[index].length; i++) {
            if (charges[i] != 0) {
                // As a side effect attackIndex ends on the last slot that has charges; rollHit
                // later recomputes it through findAttackIndex.
                attackIndex = i;
                short[][] shapeArr = shapeTableFor(attackTypes[index][i]);
                int half = shapeArr.length - 1 >> 1;
                int left = col - half;
                int top = row - half;
                for (int r = 0; r < shapeArr.length; r++) {
                    for (int c2 = 0; c2 < shapeArr[0].length; c2++) {
                        if (shapeArr[r][c2] != 0) {
                            Actor actor = TileMap.getObject(top + r, left + c2);
                            if (actor != null && !actor.visited) {
                                targets.addElement(actor);
                                actor.visited = true;
                            }
                        }
                    }
                }
            }
        }
        return targets.size();
    }

    /**
     * Appends without clearing, and relies on the visited flags set by collectAttackTargets to
     * skip heroes already listed.
     */
    public final int collectSightTargets() {
        int half = sightShape.length - 1 >> 1;
        int left = col - half;
        int top = row - half;
        for (int i = 0; i < sightShape.length; i++) {
            for (int j = 0; j < sightShape[0].length; j++) {
                if (sightShape[i][j] != 0) {
                    Actor actor = TileMap.getObject(top + i, left + j);
                    if (actor != null && !actor.visited) {
                        targets.addElement(actor);
                        actor.visited = true;
                    }
                }
            }
        }
        return targets.size();
    }

    /**
     * Drops the images used by drawTargetMenu, plus the shared face strip, so they are reloaded on
     * next use.
     */
    public static final void releaseStrikeImages() {
        if (fightImage != null) {
            fightImage = null;
        }
        if (openCloseImage != null) {
            openCloseImage = null;
        }
        if (rectImage != null) {
            rectImage = null;
        }
        if (arrowImage != null) {
            arrowImage = null;
        }
        if (sheetImage != null) {
            sheetImage = null;
        }
        if (faceImage != null) {
            faceImage = null;
        }
        if (openCloseImage != null) {
            openCloseImage = null;
        }
        BattleView.releaseSmallNumber1();
        BattleView.releaseGongfanImage();
    }

    /**
     * Split screen with the hero on the left and the monster on the right: faces, hp, and each
     * side's hit chance.
     */
    public final void drawTargetMenu(Graphics g, Hero hero) {
        if (fightImage == null) {
            fightImage = GameCanvas.loadImage("/fight.png");
        }
        if (openCloseImage == null) {
            openCloseImage = GameCanvas.loadImage("/openclose.png");
        }
        if (rectImage == null) {
            rectImage = GameCanvas.loadImage("/rect.png");
        }
        if (arrowImage == null) {
            arrowImage = GameCanvas.loadImage("/jiantou.png");
        }
        g.drawImage(fightImage, 0, 0, 0);
        g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR, 120, 104, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0xFFFFFF);
        hero.drawFace(g, 48, 84);
        drawFace(g, 134, 84);
        drawHpStat(g, hero.hp, hero.maxHp, 68, 165);
        drawHpStat(g, hp, maxHp, 154, 165);
        // The hero's hit chance is shown as 0 whenever a defend bonus is active.
        BattleView.drawSmallNumber1(g, 63, 239, GameCanvas.defendBonus == 0 ? hero.hitChance(this) : 0);
        BattleView.drawSmallNumber1(g, 154, 239, hitRate(hero));
        BattleView.drawArrow(g, 68, 197, false);
        BattleView.drawArrow(g, 162, 197, true);
        g.drawImage(openCloseImage, 108, 202, 0);
        // menuCursor 0 or 1 moves the frame between y = 219 and y = 236.
        g.drawImage(rectImage, 120, 162 + menuCursor * 17 + 57, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Frees the images of drawCounterMenu; openCloseImage is left loaded.
     */
    public static final void releaseCounterImages() {
        if (fightImage != null) {
            fightImage = null;
        }
        if (defendImage != null) {
            defendImage = null;
        }
        if (rectImage != null) {
            rectImage = null;
        }
        if (arrowImage != null) {
            arrowImage = null;
        }
        if (sheetImage != null) {
            sheetImage = null;
        }
        if (faceImage != null) {
            faceImage = null;
        }
        BattleView.releaseSmallNumber1();
        BattleView.releaseGongfanImage();
    }

    /**
     * Same layout as drawTargetMenu, but with the counter-attack option image in place of the
     * open/close one.
     */
    public final void drawCounterMenu(Graphics g, Hero target) {
        if (fightImage == null) {
            fightImage = GameCanvas.loadImage("/fight.png");
        }
        if (defendImage == null) {
            defendImage = GameCanvas.loadImage("/fanji.png");
        }
        if (rectImage == null) {
            rectImage = GameCanvas.loadImage("/rect.png");
        }
        if (arrowImage == null) {
            arrowImage = GameCanvas.loadImage("/jiantou.png");
        }
        g.drawImage(fightImage, 0, 0, 0);
        g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR, 120, 104, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0xFFFFFF);
        target.drawFace(g, 48, 84);
        drawFace(g, 134, 84);
        drawHpStat(g, target.hp, target.maxHp, 68, 165);
        drawHpStat(g, hp, maxHp, 154, 165);
        BattleView.drawSmallNumber1(g, 63, 239, GameCanvas.defendBonus == 0 ? target.hitChance(this) : 0);
        BattleView.drawSmallNumber1(g, 154, 239, hitRate(target));
        BattleView.drawArrow(g, 68, 197, false);
        BattleView.drawArrow(g, 162, 197, true);
        g.drawImage(defendImage, 108, 209, 0);
        // Options are 22 pixels apart, so the frame is at y = 210 or y = 232.
        g.drawImage(rectImage, 120, 210 + menuCursor * 22, Graphics.HCENTER | Graphics.TOP);
    }

    // 战斗对话框标题的编号
    public final int titleIndexFor(int index) {
        return index;
    }

    /**
     * The attack id of the slot chosen last by findAttackIndex or collectAttackTargets.
     */
    public final short currentAttackId() {
        return attackTypes[index][attackIndex];
    }

    public final boolean isAt(int r, int c) {
        if (r == row && c == col) {
            return true;
        }
        return false;
    }

    public final int getMenuCursor() {
        Object obj = null;
        if (GameCanvas.checkKey1()) {
            return 0;
        }
        return menuCursor;
    }

    public final void moveCursorUp() {
        if (menuCursor > 0) {
            menuCursor--;
        }
    }

    /**
     * Together with moveCursorUp this keeps menuCursor within 0..1, matching the two options in
     * each menu.
     */
    public final void moveCursorDown() {
        if (menuCursor < 1) {
            menuCursor++;
        }
    }

    /**
     * Uses the slot in attackIndex, so rollHit must have chosen it first.
     */
    public final void consumeAttackCharge() {
        Object obj = null;
        if (GameCanvas.checkKey0()) {
            return;
        }
        // The basic attack (id 0) is never charged; an unlimited slot with any other id would be
        // decremented from -1.
        if (!isBasicAttack()) {
            charges[attackIndex]--;
        }
    }
}
