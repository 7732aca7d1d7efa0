import java.util.Vector;

import javax.microedition.lcdui.Image;

/** ****************************************************************************************** **/
/** ************************************ 单位基类（我方/敌方） *********************************** **/
/** ****************************************************************************************** **/

public abstract class Actor {

    // 移动范围：移动力 N 时 (2N+1)x(2N+1) 的格子，|dr|+|dc| <= N 为 1
    public static final short[][] MOVE_RANGE_3 = shape(0, 3);
    public static final short[][] MOVE_RANGE_4 = shape(0, 4);
    public static final short[][] MOVE_RANGE_5 = shape(0, 5);
    public static final short[][] MOVE_RANGE_6 = shape(0, 6);
    public static final short[][] MOVE_RANGE_7 = shape(0, 7);

    // 攻击类型 0..6 的攻击范围（射程 min~max，见 BattleView.drawRangeNumber）
    public static final short[][] ATTACK_RANGE_0 = shape(1, 1);
    public static final short[][] ATTACK_RANGE_1 = shape(1, 3);
    public static final short[][] ATTACK_RANGE_2 = shape(1, 2);
    public static final short[][] ATTACK_RANGE_3 = shape(1, 4);
    public static final short[][] ATTACK_RANGE_4 = shape(1, 2);
    public static final short[][] ATTACK_RANGE_5 = shape(2, 4);
    public static final short[][] ATTACK_RANGE_6 = shape(1, 1);

    // 攻击类型 0..6 的攻击力（0 普通攻击，6 维修）
    public static final short[] ATTACK_POWER = { 120, 150, 170, 190, 210, 240, 0 };
    // 攻击类型 0..6 的使用次数，-1 为不限
    public static final short[] ATTACK_CHARGES = { -1, 8, 6, 5, 4, 3, 3 };

    public static Image nameImage;
    public static Image txImage;

    public int row;
    public int col;
    public int targetRow;
    public int targetCol;
    public short hp;
    public short maxHp;
    public short defense;
    public short level;
    public short armor;
    public short accuracy;
    public byte index;

    // 本回合已行动
    public boolean acted;
    // 本次攻击命中
    public boolean hit;
    // 攻击落空时的抖动偏移
    public int drawOffset;
    public boolean visited;
    public int waitingAction;
    public int pendingSkill;

    public LevelData animData;
    public SpriteAnimator animator;
    public Vector pathNodes;
    public int pathIndex;
    public int pathLength;

    private static short[][] shape(int min, int max) {
        short[][] grid = new short[max * 2 + 1][max * 2 + 1];
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid.length; j++) {
                int d = Math.abs(i - max) + Math.abs(j - max);
                grid[i][j] = (short) (d >= min && d <= max ? 1 : 0);
            }
        }
        return grid;
    }

    // 光标移动后释放悬停信息栏的图片
    public static final void onCursorMoved() {
        Hero.hintImage = null;
        Monster.jianyiImage = null;
        Monster.levelImage = null;
        nameImage = null;
        BattleView.releaseSmallNumber();
    }
}
