import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Continue brings back the saved stage, money and hero stats. */
public class ContinueTest {

    @Test
    public void continueRestoresTheSave() {
        Phone.newGame();
        Phone.winStage();
        Hero mel = TileMap.heroes[0];
        mel.upgradeHp();
        mel.levelUp();
        GameCanvas.money = 77;
        short maxHp = mel.maxHp, attack = mel.attack, level = mel.level;
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);

        Phone.press(Phone.SOFT2);
        Phone.storyThenTurn();
        assertEquals("a new stage, new units", 490, TileMap.heroes[0].maxHp);
        Phone.press(Phone.SOFT1);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE, 2);
        assertEquals(1, Phone.screen());
        GameCanvas.stageIndex = 0;
        GameCanvas.money = 0;
        TileMap.initHeroes();
        GameCanvas.board.loadStage(0);
        assertEquals("as after a fresh start", 3, TileMap.objects.size());

        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.screen());
        assertEquals(1, GameCanvas.stageIndex);
        assertEquals(77, GameCanvas.money);
        Hero back = TileMap.heroes[0];
        assertEquals(maxHp, back.maxHp);
        assertEquals(attack, back.attack);
        assertEquals(level, back.level);
        assertEquals(1, back.skillLevels[0]);
        Phone.storyThenTurn();
        assertEquals("stage 1's board", 4, TileMap.objects.size());
        assertEquals(3, ((Monster) TileMap.enemies.elementAt(0)).type);
    }
}
