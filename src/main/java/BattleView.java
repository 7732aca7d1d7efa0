/*
 * Renders and steps the one-on-one battle scene between a Hero and a Monster, one frame per call.
 * All progress lives in static fields, so each frame the caller passes only the Graphics and the
 * two fighters. loadAnimations must run first to build the SpriteAnimator objects. The three
 * update methods then drive a phase/subState state machine: they play attack and reaction
 * sequences through drawFighterAnim, drain damage ten points per frame, swap the speech text, and
 * return true once the battle is over. Images load lazily on first draw and stay cached until a
 * release method nulls them, after which the next draw reloads them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so only one battle can run at a time; all three update methods read and
 * write the same phase, subState, frameCount, damage, text and scroll fields, and each puts phase
 * back to 0 when it finishes.
 */
public final class BattleView {
    /**
     * One animation per hero; hero.index picks the animator, the sprite sheet and, in drawDialog,
     * the portrait, so it must be 0 to 5.
     */
    public static   LevelData[] heroAnims = new LevelData[6];
    /**
     * Sized from heroAnims so that loadAnimations gives each loaded animation exactly one
     * animator.
     */
    public static   SpriteAnimator[] heroPlayers = new SpriteAnimator[heroAnims.length];

    /**
     * Built lazily by the update methods as hero sheet, tx1Image, tx2Image, and painted from by
     * the hero's animator. It stays tied to the hero of the battle that first filled it, so
     * releaseBattleImages must run before a battle with a different hero.
     */
    public static   Image[] heroImages;

    /**
     * monster.index picks from these five entries, so it must be 0 to 4.
     */
    public static   LevelData[] enemyAnims = new LevelData[5];
    public static   SpriteAnimator[] enemyPlayers = new SpriteAnimator[enemyAnims.length];

    /**
     * Enemy counterpart of heroImages, built from enemy<index>.png and the same two effect images,
     * with the same need for releaseBattleImages between battles.
     */
    public static   Image[] enemyImages;

    /**
     * Played over the defender by drawAidaAnim when a non-basic attack misses.
     */
    public static  LevelData aidaAnim;
    /**
     * Played at a map tile through setZhiliaoPosition and drawZhiliao, separately from the battle
     * phases.
     */
    public static  LevelData zhiliaoAnim;

    /**
     * The update methods set its running flag at phase changes so that the next drawAidaAnim
     * starts its sequence from the beginning.
     */
    public static  SpriteAnimator aidaPlayer;
    public static  SpriteAnimator zhiliaoPlayer;

    /**
     * Image that drawAidaAnim paints from; it is set to tx1Image on first use and cleared by
     * releaseBattleImages.
     */
    public static   Image skillImage;
    public static   Image zhiliaoImage;

    /**
     * Set by setZhiliaoPosition and cleared by drawZhiliao on the frame its animation ends, so a
     * caller can poll it to decide whether to keep drawing.
     */
    public static   boolean zhiliaoActive;
    /**
     * Screen coordinates already shifted by the camera at the moment setZhiliaoPosition ran; later
     * camera movement does not update them.
     */
    public static   int zhiliaoX;
    public static   int zhiliaoY;

    /**
     * Wrapped speech for the current phase. Each phase fills it when it is null and every phase
     * change nulls it, so the next phase picks a fresh line. drawDialogTitle reads this field
     * directly instead of taking the lines as an argument.
     */
    public static   String[] textLines;

    /**
     * Top-level step of whichever update method is running. The numbering differs per method:
     * phase 2 is the monster's attack in updateBattle but the hero's attack in
     * updateBattleReverse.
     */
    public static   byte phase;
    /**
     * Step inside a phase: 0 plays the first animation, 1 plays a follow-up or holds the reaction
     * pose, and 2 means the attack is complete and the phase can advance.
     */
    public static   int subState;

    /**
     * Frames spent in a reaction phase; the damage figure shows while this is below 15, and the
     * phase may end once it reaches 25.
     */
    public static   int frameCount;
    /**
     * Damage still to subtract, drained 10 per frame; damageTotal 50 empties in five frames.
     */
    public static   int damageLeft;
    /**
     * Damage of the last successful hit, rounded down to a multiple of ten, as shown by
     * drawNumber.
     */
    public static   int damageTotal;

    /**
     * Shared by both fighter atlases and by skillImage, so after releaseBattleImages nulls it the
     * atlases must be rebuilt, which the null checks in the update methods do.
     */
    public static   Image tx1Image; // tx1.png
    public static   Image tx2Image; // tx2.png

    /**
     * Health bar frame; bloodImage is the fill, clipped to the current health ratio.
     */
    public static   Image bloodRectImage;
    public static   Image bloodImage; // blood.png

    /**
     * Loaded by drawArrow and freed only by releaseGongfanImage, not by releaseBattleImages.
     */
    public static   Image gongfanImage;
    /**
     * Horizontal offset shared by all three background painters in both directions. The update
     * methods zero it at phase changes, so each phase starts with the image's left edge at x 0.
     */
    public static   int scrollX = 0;

    /**
     * Cached background images: back0 is one image, while back1 and back2 are pairs drawn one
     * above the other.
     */
    public static   Image back0Image;
    public static   Image back1Image0;
    public static   Image back1Image1;
    public static   Image back2Image0;
    public static   Image back2Image1;

    /**
     * Pixel width passed to GameCanvas.wrapText. drawDialogTitle also uses it to place its text at
     * 240 - 110 - 5 = 125.
     */
    public static   int wrapWidth = 110;

    /**
     * Panel image shared by drawDialog and drawDialogTitle.
     */
    public static   Image dialogImage;
    /**
     * Chosen by index only when first loaded, so a later index has no effect until
     * releaseTitleImage, releaseDialogImages or releaseBattleImages clears it. dialogTitleImage
     * behaves the same way in drawDialogTitle.
     */
    public static   Image titleImage;
    public static   Image dialogTitleImage;

    /**
     * Recomputed from the line count on every drawDialog call; scrollDialogDown stops scrollOffset
     * at this value.
     */
    public static   int maxScroll;
    /**
     * Index of the first dialog line shown; it carries over between dialogs until
     * resetDialogScroll clears it.
     */
    public static   int scrollOffset;
    /**
     * Only cleared by resetDialogScroll within this class.
     */
    public static   int scrollTemp;

    /**
     * Strip of 11-by-15 glyph cells for the large damage figure, where cell n starts at x offset n
     * * 11.
     */
    public static   Image numImage;
    /**
     * Strip of 6-pixel-wide cells for small numbers, where cell n starts at x offset n * 6.
     */
    public static   Image smallNumImage;

    /**
     * Second strip of 6-pixel cells, used by drawSmallNumber1, drawUnlimitedUses, drawRangeNumber
     * and drawSmallSlash1.
     */
    public static   Image smallNumImage1;

    /**
     * Loads every .anim file and creates one animator for each. It must run before any draw or
     * update method, because those use the animator arrays, aidaPlayer and zhiliaoPlayer without
     * null checks.
     */
    public static final void loadAnimations() {
        for (int i = 0; i < heroAnims.length; i++) {
            heroAnims[i] = LevelData.load("/hero" + i + ".anim");
        }
        for (int i = 0; i < heroPlayers.length; i++) {
            heroPlayers[i] = new SpriteAnimator(heroAnims[i]);
            // Hero animators are mirrored, so drawFighterAnim places heroes 20 pixels left of the
            // shared centre and enemies 20 pixels right of it.
            heroPlayers[i].flipped = true;
        }

        for (int i = 0; i < enemyAnims.length; i++) {
            enemyAnims[i] = LevelData.load("/enemy" + i + ".anim");
        }
        for (int i = 0; i < enemyPlayers.length; i++) {
            enemyPlayers[i] = new SpriteAnimator(enemyAnims[i]);
        }

        aidaAnim = LevelData.load("/aida.anim");
        aidaPlayer = new SpriteAnimator(aidaAnim);

        zhiliaoAnim = LevelData.load("/zhiliao.anim");
        zhiliaoPlayer = new SpriteAnimator(zhiliaoAnim);
    }

    /**
     * Takes the row first, then the column. It converts a tile to screen pixels against the
     * current camera: for column 5, tileWidth 16 and cameraX 32, zhiliaoX = 5 * 16 - 32 = 48.
     */
    public static final void setZhiliaoPosition(int tileY, int tileX) {
        zhiliaoActive = true;
        zhiliaoX = tileX * TileMap.tileWidth  - TileMap.cameraX;
        zhiliaoY = tileY * TileMap.tileHeight - TileMap.cameraY;
    }

    /**
     * Call once per frame while zhiliaoActive is set. Returns true while the animation is still
     * playing, and false on the frame it finishes, after freeing the image and clearing
     * zhiliaoActive.
     */
    public static final boolean drawZhiliao(Graphics g) {
        if (zhiliaoImage==null){
            zhiliaoImage = GameCanvas.loadImage("/zhiliao.png");
        }

        // The running flag acts as a restart request: while it is true the sequence is reset to 0
        // and the flag cleared, so the reset happens only on the first call and later calls keep
        // advancing the animation.
        if (zhiliaoPlayer.running) {
            zhiliaoPlayer.setSequence(0);
            zhiliaoPlayer.running = false;
        }
        zhiliaoPlayer.paint(g, zhiliaoImage, zhiliaoX, zhiliaoY, false);
        // Setting running back to true arms the restart for the next activation; otherwise the
        // next call would resume the already finished animation.
        if (zhiliaoPlayer.finished) {
            zhiliaoPlayer.running = true;
            releaseZhiliaoImage();
            zhiliaoActive = false;
            return false;
        }
        return true;
    }

    public static final void releaseZhiliaoImage() {
        zhiliaoImage = null;
    }

    /**
     * Draws one frame of a fighter sequence from a three-image atlas and returns true only on the
     * frame that sequence finishes. It uses the same running-flag handshake as drawZhiliao to
     * select the sequence once. Both fighters share the centre x 120, y 180 and are told apart
     * only by the 20-pixel offset that follows the animator's flipped flag.
     */
    public static final boolean drawFighterAnim(Graphics g, SpriteAnimator animator, int sequence, Image[] atlas) {
        if (animator.running) {
            animator.setSequence(sequence);
            animator.running = false;
        }
        int drawX = 120;
        int drawY = 180;
        final int stride = 20;

        // A mirrored animator draws at x 100, any other at x 140.
        animator.paint(g, atlas, drawX + (animator.flipped ? -stride : stride), drawY, false);
        // paint can leave a clip set on g, so the clip is reset before the next element is drawn.
        GameCanvas.resetClip(g);
        // Re-arming running here means the next call, even with another sequence, starts that
        // sequence from the beginning instead of continuing the finished one.
        if (animator.finished) {
            animator.running = true;
            return true;
        }
        return false;
    }

    /**
     * Same handshake as drawFighterAnim, but for a single image drawn exactly at x 120 with no
     * side offset; drawAidaAnim uses it for the effect over the defender.
     */
    public static final boolean drawFighterAnimImage(Graphics g, SpriteAnimator animator, int sequence, Image atlas) {
        if (animator.running) {
            animator.setSequence(sequence);
            animator.running = false;
        }
        int drawX = 120;
        int drawY = 180;

        animator.paint(g, atlas, drawX, drawY, false);
        GameCanvas.resetClip(g);
        if (animator.finished) {
            animator.running = true;
            return true;
        }
        return false;
    }

    /**
     * Drops the cached battle images so they can be garbage collected; each one reloads lazily on
     * next use. Phase, text and animator state are untouched, and the zhiliao, arrow and
     * small-number images have their own release methods.
     */
    public static final void releaseBattleImages(Hero hero, Monster monster) {
        if (tx1Image != null) tx1Image = null;
        if (tx2Image != null) tx2Image = null;

        // Nulling the atlases makes the next battle rebuild them for its own hero.index and
        // monster.index.
        heroImages = null;
        enemyImages = null;

        skillImage = null;

        if (back0Image != null) back0Image = null;
        if (back1Image0 != null) back1Image0 = null;
        if (back1Image1 != null) back1Image1 = null;
        if (back2Image0 != null) back2Image0 = null;
        if (back2Image1 != null) back2Image1 = null;

        if (bloodRectImage != null) bloodRectImage = null;
        if (bloodImage != null) bloodImage = null;
        if (dialogImage != null) dialogImage = null;

        if (numImage != null) numImage = null;

        if (dialogTitleImage != null) dialogTitleImage = null;
        if (titleImage != null) titleImage = null;
    }

    /**
     * Runs one frame of a battle in which the hero strikes first and a surviving monster strikes
     * back. Phase 0 is the hero's attack, 1 the monster's reaction and damage, 2 the monster's
     * attack, 3 the hero's reaction and damage, and 4 a fade out. Returns true on the frame the
     * battle ends: either when the monster is at 0 HP at the end of phase 1, or when the phase 4
     * fade completes.
     */
    public static final boolean updateBattle(Graphics g, Hero hero, Monster monster) {
        // The effect images load first because both atlases below include them.
        if (tx1Image == null) tx1Image = GameCanvas.loadImage("/tx1.png");
        if (tx2Image == null) tx2Image = GameCanvas.loadImage("/tx2.png");

        // Slot 0 of each atlas is the fighter's own sheet, chosen by index only when the array is
        // built.
        if (heroImages == null) {
            heroImages = new Image[]{GameCanvas.loadImage("/hero" + hero.index + ".png"), tx1Image, tx2Image};
        }
        if (enemyImages == null) {
            enemyImages = new Image[]{GameCanvas.loadImage("/enemy" + monster.index + ".png"), tx1Image, tx2Image};
        }

        boolean finished = false;

        switch (phase) {
            case 0:
                // The null check keeps the same taunt on every frame of the phase instead of
                // picking a new line each frame.
                if (textLines == null) {
                    textLines = GameCanvas.wrapText(hero.randomTaunt(), wrapWidth);
                }

                drawBackground(g, GameCanvas.stageIndex);

                drawPlayerBlood(g, hero);

                // A basic attack takes two steps: sequence 3 plays alone, then the enemy plays
                // sequence 7 while the hero plays its skillIndex sequence. Any other attack plays
                // skillIndex directly. Either way, subState 2 marks the attack as done.
                if (hero.isBasicAttack()) {
                    switch (subState) {
                        case 0:
                            if (drawFighterAnim(g, heroPlayers[hero.index], 3, heroImages)) {
                                subState = 1;
                            }
                            break;
                        case 1:
                            // The enemy's return value is ignored; only the end of the hero's
                            // sequence advances subState.
                            drawFighterAnim(g, enemyPlayers[monster.index], 7, enemyImages);
                            if (drawFighterAnim(g, heroPlayers[hero.index], hero.skillIndex, heroImages)) {
                                subState = 2;
                            }
                            break;
                    }
                } else {
                    switch (subState) {
                        case 0:
                            if (drawFighterAnim(g, heroPlayers[hero.index], hero.skillIndex, heroImages)) {
                                subState = 2;
                            }
                            break;
                    }
                }

                drawDialog(g, textLines, hero.index);

                // Both animators are re-armed because the enemy's sequence 7 may have been cut off
                // part-way; without this the next phase would continue it instead of starting its
                // own sequence.
                if (subState == 2) {
                    if (!heroPlayers[hero.index].running) heroPlayers[hero.index].running = true;
                    if (!enemyPlayers[monster.index].running) enemyPlayers[monster.index].running = true;
                    subState = 0;
                    scrollX = 0;
                    phase = 1;
                    textLines = null;
                    hero.acted = true;
                    // Damage is rounded down to a multiple of ten to match the 10-per-frame drain,
                    // so 57 becomes 50. Only a successful roll writes damageTotal and damageLeft,
                    // and phase 1 then branches on hero.hit.
                    if (hero.rollHit(monster)) {
                        damageTotal = hero.calcDamage(monster) / 10 * 10;
                        damageLeft = damageTotal;
                    }
                }
                break;

            case 1:
                // Counts frames in this phase for the damage display and the exit timing.
                frameCount++;

                drawBackground(g, GameCanvas.stageIndex);

                // Drains at most 10 per frame and clamps both damageLeft and monster.hp at 0. With
                // damageTotal 50 and a monster at 30 HP, hp reaches 0 on the third frame and stays
                // there while damageLeft runs out over two more frames.
                if (damageLeft > 0) {
                    damageLeft -= 10;
                    if (damageLeft <= 0) {
                        damageLeft = 0;
                    }
                    monster.hp -= 10;
                    if (monster.hp <= 0) {
                        monster.hp = 0;
                    }
                }

                drawEnemyBlood(g, monster);

                // On a hit the monster's cry is shown, and it plays sequence 6 after a basic
                // attack or 5 after any other, then holds sequence 7 for the rest of the phase.
                if (hero.hit) {
                    if (textLines == null) {
                        textLines = GameCanvas.wrapText(monster.randomCry(), wrapWidth);
                    }
                    if (hero.isBasicAttack()) {
                        switch (subState) {
                            case 0: {
                                if (drawFighterAnim(g, enemyPlayers[monster.index], 6, enemyImages)) {
                                    subState = 1;
                                }
                                break;
                            }
                            case 1: {
                                drawFighterAnim(g, enemyPlayers[monster.index], 7, enemyImages);
                                break;
                            }
                        }
                    } else {
                        switch (subState) {
                            case 0: {
                                if (drawFighterAnim(g, enemyPlayers[monster.index], 5, enemyImages)) {
                                    subState = 1;
                                }
                                break;
                            }
                            case 1: {
                                drawFighterAnim(g, enemyPlayers[monster.index], 7, enemyImages);
                                break;
                            }
                        }
                    }
                    // frameCount is incremented before this test, so the figure is visible for
                    // frames 1 to 14 of the phase.
                    if (frameCount < 15) {
                        drawNumber(g, 120, 160, damageTotal);
                    }
                } else {
                    // On a miss a dodge line is shown and the enemy plays sequence 4. For a
                    // non-basic attack the aida effect also plays, unflipped, with getAttackType()
                    // - 1 as its sequence.
                    if (textLines == null) {
                        textLines = GameCanvas.wrapText(monster.randomDodgeLine(), wrapWidth);
                    }
                    switch (subState) {
                        case 0: {
                            if (!hero.isBasicAttack()) {
                                drawAidaAnim(g, hero.getAttackType() - 1, false);
                            }

                            if (drawFighterAnim(g, enemyPlayers[monster.index], 4, enemyImages)) {
                                subState = 1;
                            }
                            break;
                        }
                        case 1: {
                            drawFighterAnim(g, enemyPlayers[monster.index], 7, enemyImages);
                            break;
                        }
                    }
                }

                // The monster's speech panel is drawn here rather than drawDialog, with the title
                // chosen through titleIndexFor.
                drawDialogTitle(g, monster.titleIndexFor(monster.index));

                // The phase lasts at least 25 frames and also waits for the drain to end, so
                // damageTotal 400 keeps it running for 40 frames.
                if (frameCount >= 25 && damageLeft == 0) {
                    // A defeated monster ends the battle at once, without the phase 4 fade. State
                    // is reset for the next battle, the kill is awarded, and the monster is taken
                    // off the map through setPending and removeEnemy.
                    if (monster.hp == 0) {
                        finished = true;
                        hero.awardKill(monster);

                        subState = 0;
                        textLines = null;
                        frameCount = 0;
                        scrollX = 0;
                        phase = 0;

                        GameCanvas.setPending(monster.row, monster.col);
                        TileMap.removeEnemy(monster);

                        // Re-arms the effect animator so any later drawAidaAnim starts from its
                        // first frame.
                        aidaPlayer.running = true;
                    } else {
                        if (!enemyPlayers[monster.index].running) {
                            enemyPlayers[monster.index].running = true;
                        }

                        // The monster chooses its counterattack here, before phase 2 reads
                        // monster.attackIndex.
                        monster.findAttackIndex(hero);

                        subState = 0;
                        textLines = null;
                        frameCount = 0;
                        scrollX = 0;
                        phase = 2;
                        aidaPlayer.running = true;
                    }
                }
                break;

            // Monster's turn, drawn over the mirrored background that scrolls the other way. It
            // follows the same steps as phase 0 with the roles swapped and monster.attackIndex as
            // the attack sequence.
            case 2:
                if (textLines == null) {
                    textLines = GameCanvas.wrapText(monster.randomTaunt(), wrapWidth);
                }

                drawBackgroundMirror(g, GameCanvas.stageIndex);

                drawEnemyBlood(g, monster);

                if (monster.isBasicAttack()) {
                    switch (subState) {
                        case 0:
                            if (drawFighterAnim(g, enemyPlayers[monster.index], 3, enemyImages)) {
                                subState = 1;
                            }
                            break;
                        case 1:
                            drawFighterAnim(g, heroPlayers[hero.index], 7, heroImages);
                            if (drawFighterAnim(g, enemyPlayers[monster.index], monster.attackIndex, enemyImages)) {
                                subState = 2;
                            }
                            break;
                    }
                } else {
                    switch (subState) {
                        case 0:
                            if (drawFighterAnim(g, enemyPlayers[monster.index], monster.attackIndex, enemyImages)) {
                                subState = 2;
                            }
                            break;
                    }
                }

                drawDialogTitle(g, monster.titleIndexFor(monster.index));

                if (subState == 2) {
                    if (!enemyPlayers[monster.index].running) {
                        enemyPlayers[monster.index].running = true;
                    }
                    if (!heroPlayers[hero.index].running) {
                        heroPlayers[hero.index].running = true;
                    }
                    subState = 0;
                    textLines = null;

                    scrollX = 0;
                    phase = 3;
                    // Same rounding as the hero's hit, now from computeDamage; phase 3 branches on
                    // monster.hit.
                    if (monster.rollHit(hero)) {
                        damageTotal = monster.computeDamage(hero) / 10 * 10;
                        damageLeft = damageTotal;
                    }
                }
                break;

            // Hero reaction phase, draining hero.hp with the same 10-per-frame clamp used on the
            // monster in phase 1.
            case 3:
                frameCount++;

                drawBackgroundMirror(g, GameCanvas.stageIndex);

                if (damageLeft > 0) {
                    damageLeft -= 10;
                    if (damageLeft <= 0) {
                        damageLeft = 0;
                    }
                    hero.hp -= 10;
                    if (hero.hp <= 0) {
                        hero.hp = 0;
                    }
                }

                drawPlayerBlood(g, hero);

                // On a hit the hero plays sequence 6 or 5 depending on the monster's attack type,
                // then holds 7, with a hit line as its speech.
                if (monster.hit) {
                    if (textLines == null) {
                        textLines = GameCanvas.wrapText(hero.randomHitLine(), wrapWidth);
                    }

                    if (monster.isBasicAttack()) {
                        switch (subState) {
                            case 0: {
                                if (drawFighterAnim(g, heroPlayers[hero.index], 6, heroImages)) {
                                    subState = 1;
                                }
                                break;
                            }
                            case 1: {
                                drawFighterAnim(g, heroPlayers[hero.index], 7, heroImages);
                                break;
                            }
                        }
                    } else {
                        switch (subState) {
                            case 0: {
                                if (drawFighterAnim(g, heroPlayers[hero.index], 5, heroImages)) {
                                    subState = 1;
                                }
                                break;
                            }
                            case 1: {
                                drawFighterAnim(g, heroPlayers[hero.index], 7, heroImages);
                                break;
                            }
                        }
                    }

                    if (frameCount < 15) {
                        g.setColor(0x000000);
                        drawNumber(g, 120, 160, damageTotal);
                    }
                } else {
                    // On a miss the aida effect is drawn flipped, with currentAttackId() - 1 as
                    // its sequence, while the hero plays sequence 4.
                    if (textLines == null) {
                        textLines = GameCanvas.wrapText(hero.randomMissLine(), wrapWidth);
                    }
                    switch (subState) {
                        case 0: {
                            if (!monster.isBasicAttack()) {
                                drawAidaAnim(g, monster.currentAttackId() - 1, true);
                            }
                            if (drawFighterAnim(g, heroPlayers[hero.index], 4, heroImages)) {
                                subState = 1;
                            }
                            break;
                        }
                        case 1: {
                            drawFighterAnim(g, heroPlayers[hero.index], 7, heroImages);
                            break;
                        }
                    }
                }

                drawDialog(g, textLines, hero.index);

                // Ends after 25 frames; textLines is kept, so phase 4 goes on showing the hero's
                // reaction line during the fade.
                if (frameCount >= 25) {
                    if (!heroPlayers[hero.index].running) {
                        heroPlayers[hero.index].running = true;
                    }
                    subState = 0;
                    frameCount = 0;
                    phase = 4;
                    aidaPlayer.running = true;
                }
                break;

            // Holds the hero on sequence 7 while GameCanvas.fadeTransition runs; once it reports
            // the fade done, the battle ends.
            case 4:
                drawBackgroundMirror(g, GameCanvas.stageIndex);
                drawPlayerBlood(g, hero);
                drawFighterAnim(g, heroPlayers[hero.index], 7, heroImages);

                drawDialog(g, textLines, hero.index);

                if (GameCanvas.fadeTransition(g, true)) {
                    finished = true;

                    if (!heroPlayers[hero.index].running) {
                        heroPlayers[hero.index].running = true;
                    }

                    // A hero at 0 HP is removed from the map only now, after the fade, unlike a
                    // defeated monster in phase 1.
                    if (hero.hp == 0) {
                        GameCanvas.setPending(hero.row, hero.col);
                        TileMap.removeObject(hero);
                    }

                    textLines = null;
                    scrollX = 0;
                    phase = 0;

                    // Asks the canvas to fade back in for the scene that follows.
                    GameCanvas.setFadeIn(1);
                }
                break;
        }

        return finished;
    }

    /**
     * Runs one frame of a battle in which the monster strikes first and the hero answers. Phase 0
     * is the monster's attack, 1 the hero's reaction and damage, 2 the hero's attack, 3 the
     * monster's reaction and damage, and 4 a fade out. If the hero is at 0 HP at the end of phase
     * 1 the battle ends at once; otherwise it ends when the fade completes, and only then is a
     * defeated monster credited and removed.
     */
    public static final boolean updateBattleReverse(Graphics g, Hero hero, Monster monster) {
        if (tx1Image == null) tx1Image = GameCanvas.loadImage("/tx1.png");
        if (tx2Image == null) tx2Image = GameCanvas.loadImage("/tx2.png");

        if (heroImages == null) {
            heroImages = new Image[]{GameCanvas.loadImage("/hero" + hero.index + ".png"), tx1Image, tx2Image};
        }
        if (enemyImages == null) {
            enemyImages = new Image[]{GameCanvas.loadImage("/enemy" + monster.index + ".png"), tx1Image, tx2Image};
        }

        boolean finished = false;

        switch (phase) {
            case 0:
                // The same attack steps as phase 2 of updateBattle; in addition, monster.acted is
                // set when the attack completes.
                if (textLines == null) {
                    textLines = GameCanvas.wrapText(monster.randomTaunt(), wrapWidth);
                }

                drawBackgroundMirror(g, GameCanvas.stageIndex);
                drawEnemyBlood(g, monster);

                if (monster.isBasicAttack()) {
                    switch (subState) {
                        case 0:
                            if (drawFighterAnim(g, enemyPlayers[monster.index], 3, enemyImages)) {
                                subState = 1;
                            }
                            break;
                        case 1:
                            drawFighterAnim(g, heroPlayers[hero.index], 7, heroImages);
                            if (drawFighterAnim(g, enemyPlayers[monster.index], monster.attackIndex, enemyImages)) {
                                subState = 2;
                            }
                            break;
                    }
                } else {
                    switch (subState) {
                        case 0:
                            if (drawFighterAnim(g, enemyPlayers[monster.index], monster.attackIndex, enemyImages)) {
                                subState = 2;
                            }
                            break;
                    }
                }

                drawDialogTitle(g, monster.titleIndexFor(monster.index));

                if (subState == 2) {
                    if (!enemyPlayers[monster.index].running) {
                        enemyPlayers[monster.index].running = true;
                    }
                    if (!heroPlayers[hero.index].running) {
                        heroPlayers[hero.index].running = true;
                    }
                    subState = 0;
                    textLines = null;

                    scrollX = 0;
                    phase = 1;
                    if (monster.rollHit(hero)) {
                        damageTotal = monster.computeDamage(hero) / 10 * 10;
                        damageLeft = damageTotal;
                    }

                    monster.acted = true;
                }
                break;

            case 1:
                // Hero reaction with the same drain, hit and miss handling as phase 3 of
                // updateBattle.
                frameCount++;

                drawBackgroundMirror(g, GameCanvas.stageIndex);

                if (damageLeft > 0) {
                    damageLeft -= 10;
                    if (damageLeft <= 0) {
                        damageLeft = 0;
                    }
                    hero.hp -= 10;
                    if (hero.hp <= 0) {
                        hero.hp = 0;
                    }
                }

                drawPlayerBlood(g, hero);

                if (monster.hit) {
                    if (textLines == null) {
                        textLines = GameCanvas.wrapText(hero.randomHitLine(), wrapWidth);
                    }

                    if (monster.isBasicAttack()) {
                        switch (subState) {
                            case 0: {
                                if (drawFighterAnim(g, heroPlayers[hero.index], 6, heroImages)) {
                                    subState = 1;
                                }
                                break;
                            }
                            case 1: {
                                drawFighterAnim(g, heroPlayers[hero.index], 7, heroImages);
                                break;
                            }
                        }
                    } else {
                        switch (subState) {
                            case 0: {
                                if (drawFighterAnim(g, heroPlayers[hero.index], 5, heroImages)) {
                                    subState = 1;
                                }
                                break;
                            }
                            case 1: {
                                drawFighterAnim(g, heroPlayers[hero.index], 7, heroImages);
                                break;
                            }
                        }
                    }

                    if (frameCount < 15) {
                        drawNumber(g, 120, 160, damageTotal);
                    }
                } else {
                    if (textLines == null) {
                        textLines = GameCanvas.wrapText(hero.randomMissLine(), wrapWidth);
                    }
                    switch (subState) {
                        case 0: {
                            if (!monster.isBasicAttack()) {
                                drawAidaAnim(g, monster.currentAttackId() - 1, true);
                            }
                            if (drawFighterAnim(g, heroPlayers[hero.index], 4, heroImages)) {
                                subState = 1;
                            }
                            break;
                        }
                        case 1: {
                            drawFighterAnim(g, heroPlayers[hero.index], 7, heroImages);
                            break;
                        }
                    }
                }

                drawDialog(g, textLines, hero.index);

                // After 25 frames, a hero at 0 HP ends the battle without a fade and is removed
                // from the map; otherwise the hero's answer follows in phase 2.
                if (frameCount >= 25) {
                    if (hero.hp == 0) {
                        // 目標死亡
                        finished = true;

                        subState = 0;
                        textLines = null;
                        frameCount = 0;
                        scrollX = 0;
                        phase = 0;

                        GameCanvas.setPending(hero.row, hero.col);
                        TileMap.removeObject(hero);

                        aidaPlayer.running = true;
                    } else {
                        if (!heroPlayers[hero.index].running) {
                            heroPlayers[hero.index].running = true;
                        }
                        subState = 0;
                        textLines = null;
                        frameCount = 0;
                        scrollX = 0;
                        phase = 2;
                        aidaPlayer.running = true;
                    }
                }
                break;

            // The hero's answering attack, with the same steps and damage roll as phase 0 of
            // updateBattle.
            case 2:
                if (textLines == null) {
                    textLines = GameCanvas.wrapText(hero.randomTaunt(), wrapWidth);
                }

                drawBackground(g, GameCanvas.stageIndex);
                drawPlayerBlood(g, hero);

                if (hero.isBasicAttack()) {
                    switch (subState) {
                        case 0:
                            if (drawFighterAnim(g, heroPlayers[hero.index], 3, heroImages)) {
                                subState = 1;
                            }
                            break;
                        case 1:
                            drawFighterAnim(g, enemyPlayers[monster.index], 7, enemyImages);
                            if (drawFighterAnim(g, heroPlayers[hero.index], hero.skillIndex, heroImages)) {
                                subState = 2;
                            }
                            break;
                    }
                } else {
                    switch (subState) {
                        case 0:
                            if (drawFighterAnim(g, heroPlayers[hero.index], hero.skillIndex, heroImages)) {
                                subState = 2;
                            }
                            break;
                    }
                }

                drawDialog(g, textLines, hero.index);

                if (subState == 2) {
                    if (!heroPlayers[hero.index].running) {
                        heroPlayers[hero.index].running = true;
                    }
                    if (!enemyPlayers[monster.index].running) {
                        enemyPlayers[monster.index].running = true;
                    }
                    if (hero.rollHit(monster)) {
                        damageTotal = hero.calcDamage(monster) / 10 * 10;
                        damageLeft = damageTotal;
                    }

                    subState = 0;
                    scrollX = 0;
                    phase = 3;
                    textLines = null;
                }
                break;
            // Monster reaction with the same drain and animation as phase 1 of updateBattle, but
            // no defeat check here; a monster at 0 HP is handled after the fade in phase 4.
            case 3:
                frameCount++;

                drawBackground(g, GameCanvas.stageIndex);

                if (damageLeft > 0) {
                    damageLeft -= 10;
                    if (damageLeft <= 0) {
                        damageLeft = 0;
                    }
                    monster.hp -= 10;
                    if (monster.hp <= 0) {
                        monster.hp = 0;
                    }
                }

                drawEnemyBlood(g, monster);

                if (hero.hit) {
                    if (textLines == null) {
                        textLines = GameCanvas.wrapText(monster.randomCry(), wrapWidth);
                    }
                    if (hero.isBasicAttack()) {
                        switch (subState) {
                            case 0: {
                                if (drawFighterAnim(g, enemyPlayers[monster.index], 6, enemyImages)) {
                                    subState = 1;
                                }
                                break;
                            }
                            case 1: {
                                drawFighterAnim(g, enemyPlayers[monster.index], 7, enemyImages);
                                break;
                            }
                        }
                    } else {
                        switch (subState) {
                            case 0: {
                                if (drawFighterAnim(g, enemyPlayers[monster.index], 5, enemyImages)) {
                                    subState = 1;
                                }
                                break;
                            }
                            case 1: {
                                drawFighterAnim(g, enemyPlayers[monster.index], 7, enemyImages);
                                break;
                            }
                        }
                    }
                    if (frameCount < 15) {
                        drawNumber(g, 120, 160, damageTotal);
                    }
                } else {
                    if (textLines == null) {
                        textLines = GameCanvas.wrapText(monster.randomDodgeLine(), wrapWidth);
                    }
                    switch (subState) {
                        case 0: {
                            if (!hero.isBasicAttack()) {
                                drawAidaAnim(g, hero.getAttackType() - 1, false);
                            }
                            if (drawFighterAnim(g, enemyPlayers[monster.index], 4, enemyImages)) {
                                subState = 1;
                            }
                            break;
                        }
                        case 1: {
                            drawFighterAnim(g, enemyPlayers[monster.index], 7, enemyImages);
                            break;
                        }
                    }
                }

                drawDialogTitle(g, monster.titleIndexFor(monster.index));

                // Waits for 25 frames and an empty drain, then resets the hero's skill index to 0
                // before the fade.
                if (frameCount >= 25 && damageLeft == 0) {
                    if (!enemyPlayers[monster.index].running) {
                        enemyPlayers[monster.index].running = true;
                    }

                    hero.setSkillIndex(0);
                    subState = 0;
                    frameCount = 0;
                    phase = 4;
                    aidaPlayer.running = true;
                }
                break;

            case 4:
                drawBackground(g, GameCanvas.stageIndex);
                drawEnemyBlood(g, monster);
                drawFighterAnim(g, enemyPlayers[monster.index], 7, enemyImages);

                // textLines still holds the monster's reaction line from phase 3, and
                // drawDialogTitle reads it from the field.
                drawDialogTitle(g, monster.index);

                if (GameCanvas.fadeTransition(g, true)) {
                    finished = true;
                    if (!enemyPlayers[monster.index].running) {
                        enemyPlayers[monster.index].running = true;
                    }

                    // A monster at 0 HP is credited to the hero and removed from the map only once
                    // the fade has finished.
                    if (monster.hp == 0) {
                        hero.awardKill(monster);
                        GameCanvas.setPending(monster.row, monster.col);
                        TileMap.removeEnemy(monster);
                    }

                    textLines = null;

                    scrollX = 0;
                    phase = 0;
                    GameCanvas.setFadeIn(1);
                }
                break;
        }

        return finished;
    }

    /**
     * Runs one frame of a single monster strike with no reply from the hero. Phase 0 is the
     * attack, 1 the hero's reaction and damage, and 2 a fade out. Returns true only when the fade
     * finishes, at which point a hero at 0 HP is removed from the map.
     */
    public static final boolean updateBattleCounter(Graphics g, Hero hero, Monster monster) {
        if (tx1Image == null) tx1Image = GameCanvas.loadImage("/tx1.png");
        if (tx2Image == null) tx2Image = GameCanvas.loadImage("/tx2.png");

        if (heroImages == null) {
            heroImages = new Image[]{GameCanvas.loadImage("/hero" + hero.index + ".png"), tx1Image, tx2Image};
        }
        if (enemyImages == null) {
            enemyImages = new Image[]{GameCanvas.loadImage("/enemy" + monster.index + ".png"), tx1Image, tx2Image};
        }

        boolean finished = false;

        switch (phase) {
            case 0:
                if (textLines == null) {
                    textLines = GameCanvas.wrapText(monster.randomTaunt(), wrapWidth);
                }
                drawBackgroundMirror(g, GameCanvas.stageIndex);

                drawEnemyBlood(g, monster);

                if (monster.isBasicAttack()) {
                    switch (subState) {
                        case 0:
                            if (drawFighterAnim(g, enemyPlayers[monster.index], 3, enemyImages)) {
                                subState = 1;
                            }
                            break;
                        case 1:
                            drawFighterAnim(g, heroPlayers[hero.index], 7, heroImages);
                            // In this method the second step of a basic attack plays enemy
                            // sequence 0, while the non-basic path below uses monster.attackIndex.
                            if (drawFighterAnim(g, enemyPlayers[monster.index], 0, enemyImages)) {
                                subState = 2;
                            }
                            break;
                    }
                } else {
                    switch (subState) {
                        case 0:
                            if (drawFighterAnim(g, enemyPlayers[monster.index], monster.attackIndex, enemyImages)) {
                                subState = 2;
                            }
                            break;
                    }
                }

                drawDialogTitle(g, monster.titleIndexFor(monster.index));

                if (subState == 2) {
                    if (!enemyPlayers[monster.index].running) {
                        enemyPlayers[monster.index].running = true;
                    }
                    if (!heroPlayers[hero.index].running) {
                        heroPlayers[hero.index].running = true;
                    }
                    subState = 0;
                    textLines = null;

                    scrollX = 0;
                    phase = 1;
                    if (monster.rollHit(hero)) {
                        damageTotal = monster.computeDamage(hero) / 10 * 10;
                        damageLeft = damageTotal;
                    }
                }
                break;

            case 1:
                frameCount++;
                drawBackgroundMirror(g, GameCanvas.stageIndex);
                if (damageLeft > 0) {
                    damageLeft -= 10;
                    if (damageLeft <= 0) {
                        damageLeft = 0;
                    }
                    hero.hp -= 10;
                    if (hero.hp <= 0) {
                        hero.hp = 0;
                    }
                }

                drawPlayerBlood(g, hero);

                if (monster.hit) {
                    if (textLines == null) {
                        textLines = GameCanvas.wrapText(hero.randomHitLine(), wrapWidth);
                    }

                    if (monster.isBasicAttack()) {
                        switch (subState) {
                            case 0: {
                                if (drawFighterAnim(g, heroPlayers[hero.index], 6, heroImages)) {
                                    subState = 1;
                                }
                                break;
                            }
                            case 1: {
                                drawFighterAnim(g, heroPlayers[hero.index], 7, heroImages);
                                break;
                            }
                        }
                    } else {
                        switch (subState) {
                            case 0: {
                                if (drawFighterAnim(g, heroPlayers[hero.index], 5, heroImages)) {
                                    subState = 1;
                                }
                                break;
                            }
                            case 1: {
                                drawFighterAnim(g, heroPlayers[hero.index], 7, heroImages);
                                break;
                            }
                        }
                    }

                    if (frameCount < 15) {
                        drawNumber(g, 120, 160, damageTotal);
                    }
                } else {
                    if (textLines == null) {
                        textLines = GameCanvas.wrapText(hero.randomMissLine(), wrapWidth);
                    }
                    switch (subState) {
                        case 0: {
                            if (!monster.isBasicAttack()) {
                                drawAidaAnim(g, monster.currentAttackId() - 1, true);
                            }
                            if (drawFighterAnim(g, heroPlayers[hero.index], 4, heroImages)) {
                                subState = 1;
                            }
                            break;
                        }
                        case 1: {
                            drawFighterAnim(g, heroPlayers[hero.index], 7, heroImages);
                            break;
                        }
                    }
                }

                drawDialog(g, textLines, hero.index);

                // Ends after 25 frames whatever the hero's HP; a hero at 0 HP is handled after the
                // fade in phase 2.
                if (frameCount >= 25) {
                    if (!heroPlayers[hero.index].running) {
                        heroPlayers[hero.index].running = true;
                    }
                    subState = 0;
                    frameCount = 0;
                    scrollX = 0;

                    phase = 2;
                    aidaPlayer.running = true;
                }
                break;

            // Fade-out phase: the forward background is used and the hero's last reaction text
            // stays on screen.
            case 2:
                drawBackground(g, GameCanvas.stageIndex);

                drawPlayerBlood(g, hero);

                drawFighterAnim(g, heroPlayers[hero.index], 7, heroImages);

                drawDialog(g, textLines, hero.index);

                if (GameCanvas.fadeTransition(g, true)) {
                    finished = true;

                    if (!heroPlayers[hero.index].running) {
                        heroPlayers[hero.index].running = true;
                    }

                    if (hero.hp == 0) {
                        GameCanvas.setPending(hero.row, hero.col);
                        TileMap.removeObject(hero);
                    }

                    textLines = null;
                    scrollX = 0;
                    phase = 0;

                    GameCanvas.setFadeIn(1);
                }
                break;
        }
        return finished;
    }

    /**
     * Draws the hero's bar at the top left: the frame, then the fill clipped to the HP percentage,
     * then "hp/maxHp" centred on the frame. maxHp must be non-zero. For 45 of 120 HP and a
     * 100-pixel fill, 45 * 100 / 120 = 37 percent, so the clip is 100 * 37 / 100 = 37 pixels wide
     * and the fill is cut from the right.
     */
    public static final void drawPlayerBlood(Graphics g, Hero hero) {
        if (bloodRectImage == null) {
            bloodRectImage = GameCanvas.loadImage("/bloodRect.png");
        }
        if (bloodImage == null) {
            bloodImage = GameCanvas.loadImage("/blood.png");
        }
        // The frame goes through drawTransformedImage with transform argument 2, while
        // drawEnemyBlood draws the same image plainly, anchored to the right edge.
        GameCanvas.drawTransformedImage(bloodRectImage, 0, 0, bloodRectImage.getWidth(), bloodRectImage.getHeight(), 2, 0, 0, 0);

        // The percentage is truncated before scaling, so the bar moves in whole-percent steps.
        g.setClip(11, 6, (bloodImage.getWidth() * (hero.hp * 100 / hero.maxHp)) / 100, bloodImage.getHeight());
        g.drawImage(bloodImage, 11, 6, 0x00);
        GameCanvas.resetClip(g);

        g.setColor(0x00FFFFFF);
        g.drawString(String.valueOf(hero.hp) + "/" + String.valueOf(hero.maxHp), bloodRectImage.getWidth() >> 1, 14, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Right-edge counterpart of drawPlayerBlood. The fill image ends at x 229 and the clip keeps
     * only its rightmost barWidth pixels, so the bar shrinks toward the right. With a 100-pixel
     * fill and barWidth 37, the clip starts at 229 - 100 + 63 = 192.
     */
    public static final void drawEnemyBlood(Graphics g, Monster monster) {
        if (bloodRectImage == null) {
            bloodRectImage = GameCanvas.loadImage("/bloodRect.png");
        }
        if (bloodImage == null) {
            bloodImage = GameCanvas.loadImage("/blood.png");
        }

        g.drawImage(bloodRectImage, 240, 0, Graphics.TOP | Graphics.RIGHT);

        int barWidth = (bloodImage.getWidth() * (monster.hp * 100 / monster.maxHp)) / 100;
        g.setClip(229 - bloodImage.getWidth() + (bloodImage.getWidth() - barWidth), 6, barWidth, bloodImage.getHeight());
        g.drawImage(bloodImage, 229 - bloodImage.getWidth(), 6, 0x00);

        GameCanvas.resetClip(g);
        g.setColor(0x00FFFFFF);
        // The label is centred at the fill's left edge plus half the frame width.
        g.drawString(String.valueOf(monster.hp) + "/" + String.valueOf(monster.maxHp), 229 - bloodImage.getWidth() + (bloodRectImage.getWidth() >> 1), 14, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Clears to black, then paints the stage background scrolling leftwards. Stages 0, 1, 2 and 7
     * use back0, 3 and 4 use back1, and 5 and 6 use back2; any other index leaves the screen
     * black. Phases where the hero attacks or the monster reacts call this one.
     */
    public static final void drawBackground(Graphics g, int stageIndex) {
        GameCanvas.fillScreen(g, 0x000000);
        switch (stageIndex) {
            case 0:
                drawBack0(g, true);
                break;
            case 1:
                drawBack0(g, true);
                break;
            case 2:
                drawBack0(g, true);
                break;
            case 3:
                drawBack1(g, true);
                break;
            case 4:
                drawBack1(g, true);
                break;
            case 5:
                drawBack2(g, true);
                break;
            case 6:
                drawBack2(g, true);
                break;
            case 7:
                drawBack0(g, true);
                break;
        }
    }

    /**
     * Same stage mapping as drawBackground, but each painter gets forward false, so the image
     * scrolls rightwards; used while the monster attacks or the hero reacts.
     */
    public static final void drawBackgroundMirror(Graphics g, int stageIndex) {
        GameCanvas.fillScreen(g, 0x000000);
        switch (stageIndex) {
            case 0:
                drawBack0(g, false);
                break;
            case 1:
                drawBack0(g, false);
                break;
            case 2:
                drawBack0(g, false);
                break;
            case 3:
                drawBack1(g, false);
                break;
            case 4:
                drawBack1(g, false);
                break;
            case 5:
                drawBack2(g, false);
                break;
            case 6:
                drawBack2(g, false);
                break;
            case 7:
                drawBack0(g, false);
                break;
        }
    }

    /**
     * Shows one 11-by-11 cell of the arrow strip at x, y: the first cell when right is true,
     * otherwise the second, by shifting the image 11 pixels left under the clip.
     */
    public static final void drawArrow(Graphics g, int x, int y, boolean right) {
        if (gongfanImage == null) {
            gongfanImage = GameCanvas.loadImage("/gongfan.png");
        }
        g.setClip(x, y, 11, 11);
        if (right) {
            g.drawImage(gongfanImage, x, y, 0x00);
        } else {
            g.drawImage(gongfanImage, x - 11, y, 0x00);
        }
        GameCanvas.resetClip(g);
    }

    /**
     * Moves scrollX one pixel per call and tiles the image across the 240-pixel-wide screen.
     * Forward, with a 300-pixel image: at scrollX -61 the right edge is at 239, so a second copy
     * is drawn from 239, and once scrollX reaches -301 it wraps to 0. Backward: a copy is drawn to
     * the left once scrollX is above 0, and scrollX wraps to 0 once it reaches 241.
     */
    public static final void drawBack0(Graphics g, boolean forward) {
        if (back0Image == null) {
            back0Image = GameCanvas.loadImage("/back0_0.png");
        }
        if (forward) {
            scrollX -= 1;
            g.drawImage(back0Image, scrollX, 0, 0x00);
            if (scrollX + back0Image.getWidth() < 240) {
                g.drawImage(back0Image, scrollX + back0Image.getWidth(), 0, 0x00);
                if (scrollX + back0Image.getWidth() < 0) {
                    scrollX = 0;
                }
            }
        } else {
            scrollX += 1;
            g.drawImage(back0Image, scrollX, 0, 0x00);
            if (scrollX > 0) {
                g.drawImage(back0Image, scrollX - back0Image.getWidth(), 0, 0x00);
                if (scrollX > 240) {
                    scrollX = 0;
                }
            }
        }
    }

    /**
     * Same scrolling as drawBack0 for a pair of images, with back1Image1 drawn directly below
     * back1Image0. The wrap tests use only the upper image's width, so both parts step together.
     */
    public static final void drawBack1(Graphics g, boolean forward) {
        if (back1Image0 == null) {
            back1Image0 = GameCanvas.loadImage("/back1_0.png");
        }
        if (back1Image1 == null) {
            back1Image1 = GameCanvas.loadImage("/back1_1.png");
        }
        if (forward) {
            scrollX -= 1;
            g.drawImage(back1Image0, scrollX, 0, 0x00);
            g.drawImage(back1Image1, scrollX, back1Image0.getHeight(), 0x00);
            if (scrollX + back1Image0.getWidth() < 240) {
                g.drawImage(back1Image0, scrollX + back1Image0.getWidth(), 0, 0x00);
                // The second copy of the lower image is offset by its own width.
                g.drawImage(back1Image1, scrollX + back1Image1.getWidth(), back1Image0.getHeight(), 0x00);
                if (scrollX + back1Image0.getWidth() < 0) {
                    scrollX = 0;
                }
            }
        } else {
            scrollX += 1;
            g.drawImage(back1Image0, scrollX, 0, 0x00);
            g.drawImage(back1Image1, scrollX, back1Image0.getHeight(), 0x00);
            if (scrollX > 0) {
                g.drawImage(back1Image0, scrollX - back1Image0.getWidth(), 0, 0x00);
                g.drawImage(back1Image1, scrollX - back1Image1.getWidth(), back1Image0.getHeight(), 0x00);
                if (scrollX > 240) {
                    scrollX = 0;
                }
            }
        }
    }

    /**
     * Same as drawBack1, for the back2 pair.
     */
    public static final void drawBack2(Graphics g, boolean forward) {
        if (back2Image0 == null) {
            back2Image0 = GameCanvas.loadImage("/back2_0.png");
        }
        if (back2Image1 == null) {
            back2Image1 = GameCanvas.loadImage("/back2_1.png");
        }
        if (forward) {
            scrollX -= 1;
            g.drawImage(back2Image0, scrollX, 0, 0x00);
            g.drawImage(back2Image1, scrollX, back2Image0.getHeight(), 0x00);
            if (scrollX + back2Image0.getWidth() < 240) {
                g.drawImage(back2Image0, scrollX + back2Image0.getWidth(), 0, 0x00);
                g.drawImage(back2Image1, scrollX + back2Image1.getWidth(), back2Image0.getHeight(), 0x00);
                if (scrollX + back2Image0.getWidth() < 0) {
                    scrollX = 0;
                }
            }
        } else {
            scrollX += 1;
            g.drawImage(back2Image0, scrollX, 0, 0x00);
            g.drawImage(back2Image1, scrollX, back2Image0.getHeight(), 0x00);
            if (scrollX > 0) {
                g.drawImage(back2Image0, scrollX - back2Image0.getWidth(), 0, 0x00);
                g.drawImage(back2Image1, scrollX - back2Image1.getWidth(), back2Image0.getHeight(), 0x00);
                if (scrollX > 240) {
                    scrollX = 0;
                }
            }
        }
    }

    /**
     * Paints the hero's speech panel at the bottom of the 320-pixel screen: the portrait for index
     * at the bottom left, up to 40 pixels of text at x 64, and a scroll bar at x 236 when the
     * lines do not fit. lines must be non-null.
     */
    public static final void drawDialog(Graphics g, String[] lines, int index) {
        if (dialogImage == null) {
            dialogImage = GameCanvas.loadImage("/dialog.png");
        }
        int panelHeight = dialogImage.getHeight();
        // Places the panel one pixel above the bottom edge.
        int drawY = 320 - panelHeight - 1;

        if (titleImage == null) {
            switch (index) {
                case 0:
                    titleImage = GameCanvas.loadImage("/title0.png");
                    break;
                case 1:
                    titleImage = GameCanvas.loadImage("/title1.png");
                    break;
                case 2:
                    titleImage = GameCanvas.loadImage("/title2.png");
                    break;
                case 3:
                    titleImage = GameCanvas.loadImage("/title3.png");
                    break;
                case 4:
                    titleImage = GameCanvas.loadImage("/title4.png");
                    break;
                case 5:
                    titleImage = GameCanvas.loadImage("/title5.png");
                    break;
            }
        }
        g.drawImage(dialogImage, 0, drawY, 0x00);
        g.drawImage(titleImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);

        // The text area holds 40 / fontLineHeight lines; with a 13-pixel line that is 3. Five
        // lines then give maxScroll 2, and three or fewer give 0.
        int visible = 40 / GameCanvas.fontLineHeight() > lines.length ? lines.length : 40 / GameCanvas.fontLineHeight();
        if (lines.length > 40 / GameCanvas.fontLineHeight()) {
            maxScroll = lines.length - 40 / GameCanvas.fontLineHeight();
        } else {
            maxScroll = 0;
        }

        g.setColor(0x00FFFFFF);
        for (int i = 0; i < visible; i++) {
            // Reading lines[i + scrollOffset] requires scrollOffset to be no greater than
            // maxScroll; the offset carries over between calls until resetDialogScroll clears it.
            g.drawString(lines[i + scrollOffset], 64, drawY + 8 + i * GameCanvas.fontLineHeight(), 0x00);
        }

        int scrollHeight = 40;
        int scrollY = drawY + 8;
        // The 40-pixel track is split into maxScroll + 1 equal slots. With maxScroll 2 the thumb
        // is 13 pixels in a 39-pixel outline, and scrollOffset 1 puts it at scrollY + 13.
        int sliderHeight = scrollHeight / (maxScroll + 1);
        int contentHeight = sliderHeight * (maxScroll + 1);

        int thumbY = scrollY + scrollOffset * sliderHeight;

        // No bar is drawn when every line fits.
        if (maxScroll == 0) {
            return;
        }

        g.setColor(0x000000FF);
        g.drawRect(236, scrollY, 4, contentHeight);

        g.fillRect(236, thumbY, 4, sliderHeight);
    }

    /**
     * Moves the dialog view up one line, stopping at the first line.
     */
    public static final void scrollDialogUp() {
        if (BattleView.scrollOffset > 0) {
            BattleView.scrollOffset--;
        }
    }

    /**
     * Moves the dialog view down one line, limited by the maxScroll from the most recent
     * drawDialog call.
     */
    public static final void scrollDialogDown() {
        if (BattleView.scrollOffset < BattleView.maxScroll) {
            BattleView.scrollOffset++;
        }
    }

    /**
     * Returns the dialog view to its first line.
     */
    public static final void resetDialogScroll() {
        BattleView.scrollOffset = 0;
        BattleView.scrollTemp = 0;
    }

    /**
     * The next drawDialog then loads the portrait again from its index argument.
     */
    public static final void releaseTitleImage() {
        titleImage = null;
    }

    /**
     * Also drops the panel image shared with drawDialogTitle, so both panels reload it.
     */
    public static final void releaseDialogImages() {
        titleImage = null;
        dialogImage = null;
    }

    /**
     * Paints the monster's speech panel: the shared dialog image, the title image for index at the
     * bottom left, and every line of the static textLines starting at x 125, with no scrolling.
     * Only indexes 0 to 4 load a title image, and textLines must be set before the call.
     */
    public static final void drawDialogTitle(Graphics g, int index) {
        if (dialogImage == null) {
            dialogImage = GameCanvas.loadImage("/dialog.png");
        }
        int textX = 240 - wrapWidth - 5;

        if (dialogTitleImage == null) {
            switch (index) {
                case 0:
                    dialogTitleImage = GameCanvas.loadImage("/Dtitle0.png");
                    break;
                case 1:
                    dialogTitleImage = GameCanvas.loadImage("/Dtitle1.png");
                    break;
                case 2:
                    dialogTitleImage = GameCanvas.loadImage("/Dtitle2.png");
                    break;
                case 3:
                    dialogTitleImage = GameCanvas.loadImage("/Dtitle3.png");
                    break;
                case 4:
                    dialogTitleImage = GameCanvas.loadImage("/Dtitle4.png");
                    break;
            }
        }

        // The panel is placed a fixed 51 pixels above the bottom edge rather than from the image
        // height as in drawDialog.
        int panelY = 320 - 51;
        g.drawImage(dialogImage, 0, panelY, 0x00);
        g.drawImage(dialogTitleImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);

        for (int i = 0; i < textLines.length; i++) {
            g.drawString(textLines[i], textX, panelY + 8 + i * GameCanvas.fontLineHeight(), 0x00);
        }
    }

    /**
     * Draws the damage figure in 11-by-15 cells. Cell 10 (offset 110) goes at x, then each digit d
     * goes in the following cells by shifting the strip d * 11 pixels left under the clip. For 305
     * at x 120, the cells at 120, 131, 142 and 153 show cell 10, then 3, 0 and 5.
     */
    public static final void drawNumber(Graphics g, int x, int y, int value) {
        if (numImage == null) {
            numImage = GameCanvas.loadImage("/num.png");
        }
        g.setClip(x, y, 11, 15);
        g.drawImage(numImage, x - 110, y, 0x00);

        int[] digits = splitDigits(value);

        for (int i = 0; i < digits.length; i++) {
            g.setClip(x + 11 + i * 11, y, 11, 15);
            g.drawImage(numImage, x + 11 + i * 11 - digits[i] * 11, y, 0x00);
        }
        GameCanvas.resetClip(g);
    }

    /**
     * Draws value in 6-by-9 cells, taking digit d from offset d * 6. It returns the x just past
     * the last digit so callers can keep drawing; for 42 at x 100 it fills 100 and 106 and returns
     * 112.
     */
    public static final int drawSmallNumber(Graphics g, int x, int y, int value) {
        if (smallNumImage == null) {
            smallNumImage = GameCanvas.loadImage("/smallnum.png");
        }

        int[] digits = splitDigits(value);

        for (int i = 0; i < digits.length; i++) {
            g.setClip(x + i * 6, y, 6, 9);
            g.drawImage(smallNumImage, x + i * 6 - digits[i] * 6, y, 0x00);
        }
        GameCanvas.resetClip(g);

        return x + 6 * digits.length;
    }

    /**
     * Frees the small digit strip; drawSmallNumber and drawSmallSlash reload it when next called.
     */
    public static final void releaseSmallNumber() {
        if (smallNumImage != null) {
            smallNumImage = null;
        }
    }

    /**
     * Draws cell 10 of smallnum1.png (offset 60) twice, at x and at x + 6, each under a 6-by-11
     * clip.
     */
    public static final void drawUnlimitedUses(Graphics g, int x, int y) {
        if (smallNumImage1 == null) {
            smallNumImage1 = GameCanvas.loadImage("/smallnum1.png");
        }

        g.setClip(x, y, 6, 11);
        g.drawImage(smallNumImage1, x - 60, y, 0x00);

        g.setClip(x + 6, y, 6, 11);
        g.drawImage(smallNumImage1, x + 6 - 60, y, 0x00);

        GameCanvas.resetClip(g);
    }

    /**
     * Same as drawSmallNumber but from smallnum1.png; its 9-pixel clip is shorter than the 11
     * pixels that drawUnlimitedUses and drawRangeNumber use on the same image.
     */
    public static final int drawSmallNumber1(Graphics g, int x, int y, int value) {
        if (smallNumImage1 == null) {
            smallNumImage1 = GameCanvas.loadImage("/smallnum1.png");
        }

        int[] digits = splitDigits(value);

        for (int i = 0; i < digits.length; i++) {
            g.setClip(x + i * 6, y, 6, 9);
            g.drawImage(smallNumImage1, x + i * 6 - digits[i] * 6, y, 0x00);
        }
        GameCanvas.resetClip(g);

        return x + 6 * digits.length;
    }

    /**
     * drawSmallNumber1, drawUnlimitedUses, drawRangeNumber and drawSmallSlash1 each reload the
     * strip when next called.
     */
    public static final void releaseSmallNumber1() {
        if (smallNumImage1 != null) {
            smallNumImage1 = null;
        }
    }

    /**
     * drawArrow reloads the image on its next call.
     */
    public static final void releaseGongfanImage() {
        if (gongfanImage != null) {
            gongfanImage = null;
        }
    }

    /**
     * Draws a fixed group of smallnum1.png cells chosen by type, taking cell n from offset n * 6
     * under a 6-by-11 clip. Types 0 and 6 draw cell 1 alone. Types 1 to 4 draw cell 1, then cell
     * 10, then cell 3, 2, 4 or 2 in that order. Type 5 draws cells 2, 10 and 4, and any other type
     * draws nothing.
     */
    public static final void drawRangeNumber(Graphics g, int x, int y, int type) {
        if (smallNumImage1 == null) {
            smallNumImage1 = GameCanvas.loadImage("/smallnum1.png");
        }
        switch (type) {
            case 0: {
                g.setClip(x, y, 6, 11);
                g.drawImage(smallNumImage1, x - 6, y, 0x00);
                GameCanvas.resetClip(g);
                return;
            }

            case 1: {
                g.setClip(x, y, 6, 11);
                g.drawImage(smallNumImage1, x - 6, y, 0x00);
                g.setClip(x + 6, y, 6, 11);
                g.drawImage(smallNumImage1, x + 6 - 60, y, 0x00);
                g.setClip(x + 12, y, 6, 11);
                g.drawImage(smallNumImage1, x + 12 - 18, y, 0x00);
                GameCanvas.resetClip(g);
                return;
            }

            case 2: {
                g.setClip(x, y, 6, 11);
                g.drawImage(smallNumImage1, x - 6, y, 0x00);
                g.setClip(x + 6, y, 6, 11);
                g.drawImage(smallNumImage1, x + 6 - 60, y, 0x00);
                g.setClip(x + 12, y, 6, 11);
                g.drawImage(smallNumImage1, x + 12 - 12, y, 0x00);
                GameCanvas.resetClip(g);
                return;
            }

            case 3: {
                g.setClip(x, y, 6, 11);
                g.drawImage(smallNumImage1, x - 6, y, 0x00);
                g.setClip(x + 6, y, 6, 11);
                g.drawImage(smallNumImage1, x + 6 - 60, y, 0x00);
                g.setClip(x + 12, y, 6, 11);
                g.drawImage(smallNumImage1, x + 12 - 24, y, 0x00);
                GameCanvas.resetClip(g);
                return;
            }

            case 4: {
                g.setClip(x, y, 6, 11);
                g.drawImage(smallNumImage1, x - 6, y, 0x00);
                g.setClip(x + 6, y, 6, 11);
                g.drawImage(smallNumImage1, x + 6 - 60, y, 0x00);
                g.setClip(x + 12, y, 6, 11);
                g.drawImage(smallNumImage1, x + 12 - 12, y, 0x00);
                GameCanvas.resetClip(g);
                return;
            }

            case 5: {
                g.setClip(x, y, 6, 11);
                g.drawImage(smallNumImage1, x - 12, y, 0x00);
                g.setClip(x + 6, y, 6, 11);
                g.drawImage(smallNumImage1, x + 6 - 60, y, 0x00);
                g.setClip(x + 12, y, 6, 11);
                g.drawImage(smallNumImage1, x + 12 - 24, y, 0x00);
                GameCanvas.resetClip(g);
                return;
            }

            case 6: {
                g.setClip(x, y, 6, 11);
                g.drawImage(smallNumImage1, x - 6, y, 0x00);
                GameCanvas.resetClip(g);
                return;
            }

            default:
                break;
        }
    }

    /**
     * Draws cell 10 of smallnum.png (offset 60) at x under a 6-by-9 clip and returns x - 60, where
     * the strip image was placed.
     */
    public static final int drawSmallSlash(Graphics g, int x, int y) {
        if (smallNumImage == null) {
            smallNumImage = GameCanvas.loadImage("/smallnum.png");
        }
        int newX = x - 60;
        g.setClip(x, y, 6, 9);
        g.drawImage(smallNumImage, newX, y, 0x00);
        GameCanvas.resetClip(g);
        return newX;
    }

    /**
     * Same as drawSmallSlash for cell 11 (offset 66) of smallnum1.png, returning x - 66.
     */
    public static final int drawSmallSlash1(Graphics g, int x, int y) {
        if (smallNumImage1 == null) {
            smallNumImage1 = GameCanvas.loadImage("/smallnum1.png");
        }
        int newX = x - 66;
        g.setClip(x, y, 6, 9);
        g.drawImage(smallNumImage1, newX, y, 0x00);
        GameCanvas.resetClip(g);
        return newX;
    }

    /**
     * Counts decimal digits by dividing by ten until the quotient would be zero: 0 and 9 give 1,
     * and 305 gives 3.
     */
    public static final int digitCount(int value) {
        int count = 1;
        int remaining = value;

        while (remaining / 10 > 0) {
            remaining /= 10;
            count++;
        }
        return count;
    }

    /**
     * Computes ten to the given power by repeated multiplication: 0 gives 1 and 3 gives 1000.
     * Exponents of 10 or more exceed the int range and wrap.
     */
    public static final int powerOfTen(int exponent) {
        int result = 1;
        for (int i = 0; i < exponent; i++) {
            result = result * 10;
        }
        return result;
    }

    /**
     * Returns the digits most significant first. For 305, power 100 gives 305 / 100 % 10 = 3,
     * power 10 gives 30 % 10 = 0, and power 1 gives 5. Values below 10 come back as a single
     * element.
     */
    public static final int[] splitDigits(int value) {
        if (value < 10) {
            return new int[]{value};
        }
        int[] digits = new int[digitCount(value)];

        for (int i = 0; i < digits.length; i++) {
            int power = powerOfTen(digits.length - 1 - i);
            int quotient = value / power;
            int digit = quotient % 10;
            digits[i] = digit;
        }
        return digits;
    }

    /**
     * Plays an effect sequence from the tx1 image at the fight centre and returns true on the
     * frame it ends; flip mirrors it for the monster's side. Like the fighters, it restarts only
     * after its running flag is set again, which the update methods do at phase changes.
     */
    public static final boolean drawAidaAnim(Graphics g, int sequence, boolean flip) {
        if (aidaPlayer.flipped!=flip){
            aidaPlayer.flipped = flip;
        }
        // skillImage is simply set to tx1Image, which is loaded first if no update call has loaded
        // it yet.
        if (skillImage == null) {
            if (tx1Image == null) {
                tx1Image = GameCanvas.loadImage("/tx1.png");
            }
            skillImage = tx1Image;
        }

        return drawFighterAnimImage(g, aidaPlayer, sequence, skillImage);
    }

}
