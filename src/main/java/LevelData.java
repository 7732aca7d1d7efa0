/*
 * Reads a binary level resource in one fixed order: a header of counts and read-method codes, then
 * the string table, a flat value table, per-frame left and right sets with their element lists,
 * and per-animation frame/repeat pairs with optional flags. Every field goes through readValue,
 * where method code 0 means a byte, 1 a short and anything else an int, so the header codes set
 * the width of later fields. The object is created before the stream opens, so on any exception
 * load prints a message and returns it with later arrays possibly still null.
 */
import java.io.DataInputStream;
import java.io.IOException;

/** ****************************************************************************************** **/
/** ************************************** 地图数据 ************************************* ****/
/** ****************************************************************************************** **/

public final class LevelData {

    public String[] strings;

    public short[] values;

    // 切分图片的信息
    public short[][] frames;

    // 动画数据
    public short[][] animations;

    public short[][] leftSets;

    public short[][] rightSets;

    public byte[] counts;

    public byte[] flags;

    // * 读取地图数据 param: path 路径名称

    public static final LevelData load(String path) {
        System.out.println("read " + path);
        DataInputStream dis = null;
        LevelData levelData = null;
        try {
            levelData = new LevelData();
            dis = new DataInputStream(path.getClass().getResourceAsStream(path));
            // 初始化字符串
            final int strings_length = readValue(dis, 0, true);
            // 初始化帧的读取方法
            final int frameMethod = readValue(dis, 0, true);
            // 初始化帧的长度
            final int frameLength = readValue(dis, 1, true);
            // 动画节点的读取方法
            final int nodeMethod = readValue(dis, 0, true);
            // 初始化帧的总数
            final int frameCount = readValue(dis, 1, true);
            // 动画帧的读取方法
            final int elementMethod = readValue(dis, 0, true);
            // 动画
            final int animMethod = readValue(dis, 0, true);
            // 初始化动画数组
            final int animLength = readValue(dis, 1, true);
            // 动画标志的读取方法
            final int flagMethod = readValue(dis, 0, true);

            // //////// 分割线
            levelData.strings = new String[strings_length];
            // The header fields must be read in exactly this order; strings_length, frameLength,
            // frameCount and animLength size the sections below, while the method codes set field
            // widths.
            for (int i = 0; i < strings_length; i++) {
                levelData.strings[i] = dis.readUTF();
            }
            // ///分隔线
            levelData.values = new short[frameLength * 5];

            // Five entries per frameLength unit, read unsigned; with frameMethod 1 an unsigned
            // short above 32767 wraps in the cast, e.g. 40000 becomes -25536.
            for (int i = 0; i < frameLength * 5; i++) {
                levelData.values[i] = (short) readValue(dis, frameMethod, true);
            }
            // ///分隔线
            levelData.frames = new short[frameCount][];
            levelData.leftSets = new short[frameCount][];
            levelData.rightSets = new short[frameCount][];

            for (int i = 0; i < frameCount; i++) {
                final int states = readValue(dis, 0, false);

                levelData.leftSets[i] = new short[4];
                levelData.rightSets[i] = new short[4];

                // The signed state byte gates both sets: a nonzero high nibble means four left
                // values follow, and a nonzero low nibble means four right values follow; a
                // skipped set stays all zeros, so 0x10 reads only the left set.
                if (((states >> 4) & 0xff) > 0) {
                    for (int j = 0; j < 4; j++) {
                        levelData.leftSets[i][j] = (short) readValue(dis, nodeMethod, false);
                    }
                }

                if ((states & 0xf) > 0) {
                    for (int j = 0; j < 4; j++) {
                        levelData.rightSets[i][j] = (short) readValue(dis, nodeMethod, false);
                    }
                }

                final int frameNum = readValue(dis, 1, true);

                levelData.frames[i] = new short[frameNum * 4];

                // Each frame element is four shorts: the first is read as an unsigned byte and the
                // other three use elementMethod, signed, so frameNum 2 reads 8 fields.
                for (int j = 0; j < frameNum * 4; j++) {
                    if (j % 4 == 0) {
                        levelData.frames[i][j] = (short) readValue(dis, 0,
                                true);
                    } else {
                        levelData.frames[i][j] = (short) readValue(dis,
                                elementMethod, false);
                    }
                }
            }
            //分隔
            levelData.animations = new short[animLength][]; // 所有动画
            levelData.counts = new byte[animLength];

            levelData.flags = new byte[animLength * 4];

            for (int i = 0; i < animLength; i++) {
                // 获取每个动画的帧总数
                final int animFrameCount = readValue(dis, 1, false);

                // Only the low 8 bits are kept here, so 200 frames is stored as -56 while
                // animations[i] still gets all 400 shorts.
                levelData.counts[i] = (byte) animFrameCount;

                levelData.animations[i] = new short[animFrameCount * 2]; // 帧序列id，及帧的循环次数

                for (int j = 0; j < animFrameCount; j++) {
                    // Even index holds the frame id at animMethod width, odd index a signed byte
                    // repeat count.
                    levelData.animations[i][j * 2] = (short) readValue(dis, animMethod, false);
                    levelData.animations[i][j * 2 + 1] = (short) readValue(dis, 0, false);
                }

                // A marker byte decides whether four flag values follow; when it is 0, flags[i*4]
                // to flags[i*4+3] stay zero.
                if (readValue(dis, 0, false) != 0) {
                    for (int j = 0; j < 4; j++) {
                        levelData.flags[i * 4 + j] = (byte) readValue(dis, flagMethod, false);
                    }
                }
            }

            dis.close();
        } catch (final Exception e) {
            System.out.println("IOException " + path);
        }
        return levelData;
    }

    // * 按照指定形式读取数据
    // * param: dis 读取数据流
    // * param: type 读取类型 0: byte 1: short 其他: int
    // * param: unsign 是否无符号
    // * return: int 返回读取的结果
    private static int readValue(DataInputStream dis, int type, boolean unsign) throws IOException {
        // Type codes other than 0 and 1, negatives included, read a 4-byte int and ignore unsign.
        if (type == 0) {
            if (unsign) {
                return dis.readUnsignedByte();
            }
            return dis.readByte();
        } else if (type == 1) {
            if (unsign) {
                return dis.readUnsignedShort();
            }
            return dis.readShort();
        } else {
            return dis.readInt();
        }
    }
}
