/*
 * Holds the map for a stage as static state. It reads tile, flag, hero and monster grids from
 * resource files, tracks a focus cell and a pixel camera, and draws tiles, markers, a bomb
 * animation and units. loadStage picks the files and calls loadLevel, which loads the tile layers
 * before the unit grids because placing a unit writes into flagLayer, then passes flagLayer to
 * PathFinder. Drawing and cursor methods all read the shared camera, focus and tile size fields,
 * so a stage must be loaded before any of them run. The hero and monster lists also drive turn
 * order through their acted flags and the selection helpers.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   /**
    * Indexed [row][col]. Each short keeps a tileset index in its low 12 bits and a transform code
    * in its top 4 bits, and -1 means no tile.
    */
   public static short[][] groundLayer;
   public static short[][] overlayLayer;
   /**
    * Per-cell occupancy grid, indexed [row][col] like the tile layers, read from the map file and
    * updated as units are placed or removed; PathFinder gets it in loadLevel.
    */
   public static short[][] flagLayer;
   public static int tileWidth;
   public static int tileHeight;
   public static int mapWidth;
   public static int mapHeight;
   /**
    * Cursor cell in tile units; cameraX and cameraY below are the pixel offset of the top-left of
    * the 240 by 320 view.
    */
   public static int focusCol;
   public static int focusRow;
   public static int cameraX;
   public static int cameraY;
   /**
    * Which edge scrollCameraStep is panning along, 0 to 3; it persists between calls and returns
    * to 0 after a full loop.
    */
   public static byte scrollPhase;
   /**
    * Index into objects of the hero currently selected by the select and find helpers.
    */
   public static int selectedIndex;
   public static Image tileset;
   public static Image bombImage;
   public static Hero[] heroes;
   public static Vector objects;
   public static Vector enemies;
   public static LevelData bombAnimResource;
   public static SpriteAnimator bombAnimator;
   /**
    * Path passed to GameCanvas.loadImage the next time drawGround finds tileset null.
    */
   public static String tilesetPath;
   private static Image gridRectImage;
   private static Image rangeRectImage;
   /**
    * Counts drawMarker calls so the grid marker frame flips on every second call; blinkPhase is
    * the frame shown, 0 or 1.
    */
   private static int blinkCounter = 0;
   private static int blinkPhase = 0;
   /**
    * 0 draws the blinking grid marker, 1 draws the range marker; set through setMarkerMode.
    */
   public static byte markerMode = 0;

   /**
    * Loads stage 0 to 7: map, hero and monster grids come from files numbered by the stage, and
    * the tileset is map0 for stages 0, 1, 2 and 7, map1 for 3 and 4, map2 for 5 and 6. Any other
    * index loads nothing but still resets focus and camera against the previous level's data. The
    * bomb animation is loaded once and kept across stages.
    */
   public final void loadStage(int stageIndex) {
      if (bombAnimResource == null) {
         bombAnimResource = LevelData.load("/bomb.anim");
      }

      if (bombAnimator == null) {
         bombAnimator = new SpriteAnimator(bombAnimResource);
      }

      switch (stageIndex) {
         case 0:
            this.loadLevel(
               new StringBuffer().append("/map").append(stageIndex).append(".bin").toString(),
               new StringBuffer().append("/npc").append(stageIndex).append(".bin").toString(),
               "/map0.png",
               new StringBuffer().append("/di").append(stageIndex).append(".bin").toString()
            );
            break;
         case 1:
            this.loadLevel(
               new StringBuffer().append("/map").append(stageIndex).append(".bin").toString(),
               new StringBuffer().append("/npc").append(stageIndex).append(".bin").toString(),
               "/map0.png",
               new StringBuffer().append("/di").append(stageIndex).append(".bin").toString()
            );
            break;
         case 2:
            this.loadLevel(
               new StringBuffer().append("/map").append(stageIndex).append(".bin").toString(),
               new StringBuffer().append("/npc").append(stageIndex).append(".bin").toString(),
               "/map0.png",
               new StringBuffer().append("/di").append(stageIndex).append(".bin").toString()
            );
            break;
         case 3:
            this.loadLevel(
               new StringBuffer().append("/map").append(stageIndex).append(".bin").toString(),
               new StringBuffer().append("/npc").append(stageIndex).append(".bin").toString(),
               "/map1.png",
               new StringBuffer().append("/di").append(stageIndex).append(".bin").toString()
            );
            break;
         case 4:
            this.loadLevel(
               new StringBuffer().append("/map").append(stageIndex).append(".bin").toString(),
               new StringBuffer().append("/npc").append(stageIndex).append(".bin").toString(),
               "/map1.png",
               new StringBuffer().append("/di").append(stageIndex).append(".bin").toString()
            );
            break;
         case 5:
            this.loadLevel(
               new StringBuffer().append("/map").append(stageIndex).append(".bin").toString(),
               new StringBuffer().append("/npc").append(stageIndex).append(".bin").toString(),
               "/map2.png",
               new StringBuffer().append("/di").append(stageIndex).append(".bin").toString()
            );
            break;
         case 6:
            this.loadLevel(
               new StringBuffer().append("/map").append(stageIndex).append(".bin").toString(),
               new StringBuffer().append("/npc").append(stageIndex).append(".bin").toString(),
               "/map2.png",
               new StringBuffer().append("/di").append(stageIndex).append(".bin").toString()
            );
            break;
         case 7:
            this.loadLevel(
               new StringBuffer().append("/map").append(stageIndex).append(".bin").toString(),
               new StringBuffer().append("/npc").append(stageIndex).append(".bin").toString(),
               "/map0.png",
               new StringBuffer().append("/di").append(stageIndex).append(".bin").toString()
            );
            break;
      }

      // centerCamera(0, 0) clamps both offsets to 0, so the view starts at the map's top-left
      // corner.
      setFocus(0, 0);
      centerCamera(0, 0);
   }

   /**
    * Order matters: loadTileLayers creates flagLayer, and loadObjects and loadEnemies then write
    * into it for every unit they place, so PathFinder.initGrid must come last to see those cells.
    * The tileset image itself is loaded lazily by drawGround, so a caller changing tileset must
    * clear it with releaseTileset for the new path to take effect.
    */
   public final void loadLevel(String mapFile, String objFile, String tilesetFile, String enemyFile) {
      loadTileLayers(mapFile);
      this.loadObjects(objFile);
      this.loadEnemies(enemyFile);
      tilesetPath = tilesetFile;
      focusRow = 0;
      focusCol = 0;
      cameraY = 0;
      cameraX = 0;
      PathFinder.initGrid(flagLayer);
   }

   /**
    * Creates one Hero per entry in Hero.names, with the id equal to the array index, so the hero
    * grid file can store plain indices. Must run before loadObjects, which looks heroes up by
    * those indices.
    */
   public static final void initHeroes() {
      heroes = null;
      heroes = new Hero[Hero.names.length];
      int i = 0;

      while (i < heroes.length) {
         heroes[i] = new Hero((byte)i, 0, 0);
         i++;
      }
   }

   public static final void setFocus(int row, int col) {
      focusCol = col;
      focusRow = row;
   }

   // A flag value of 0 marks a cell as occupied, -1 as free.
   public static final void clearFlag(int x, int y) {
      flagLayer[x][y] = 0;
   }

   public static final void setFlag(int x, int y) {
      flagLayer[x][y] = -1;
   }

   /**
    * The file starts with a byte, height and width as unsigned shorts and two more bytes, then one
    * short per cell in row order. A cell of -1 is empty; any other value indexes heroes. Heroes
    * with hp 0 or less are skipped, so fallen heroes do not return. On an I/O or index error the
    * trace is printed and objects keeps the heroes placed so far.
    */
   public final void loadObjects(String fileName) {
      objects = null;
      objects = new Vector();
      DataInputStream dis = null;

      try {
         InputStream is = GameCanvas.openResource("".getClass(), fileName);
         dis = new DataInputStream(is);
         dis.readUnsignedByte();
         // These locals shadow the static mapHeight and mapWidth, so the values read by
         // loadTileLayers stay in the fields.
         int mapHeight = dis.readUnsignedShort();
         int mapWidth = dis.readUnsignedShort();
         dis.readUnsignedByte();
         dis.readUnsignedByte();
         short[][] rawObjects = new short[mapHeight][mapWidth];

         for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
               rawObjects[row][col] = dis.readShort();
               if (rawObjects[row][col] != -1) {
                  Hero obj;
                  if ((obj = heroes[rawObjects[row][col]]).hp > 0) {
                     obj.setPosition(row, col);
                     // The hero's cell is marked occupied in flagLayer, which loadTileLayers must
                     // already have created.
                     clearFlag(row, col);
                     addObject(obj);
                  }
               }
            }
         }

         dis.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static final void addObject(Hero obj) {
      objects.addElement(obj);
   }

   /**
    * Reads the same header and cell layout as loadObjects, but each non-empty cell becomes a new
    * Monster whose type is the cell value cast to a byte, placed at that row and column with its
    * cell marked occupied.
    */
   public final void loadEnemies(String fileName) {
      enemies = null;
      enemies = new Vector();
      DataInputStream dis = null;

      try {
         InputStream is = GameCanvas.openResource("".getClass(), fileName);
         dis = new DataInputStream(is);
         dis.readUnsignedByte();
         int mapHeight = dis.readUnsignedShort();
         int mapWidth = dis.readUnsignedShort();
         dis.readUnsignedByte();
         dis.readUnsignedByte();
         short[][] rawObjects = new short[mapHeight][mapWidth];

         for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
               rawObjects[row][col] = dis.readShort();
               if (rawObjects[row][col] != -1) {
                  Monster obj = new Monster((byte)rawObjects[row][col], row, col);
                  clearFlag(row, col);
                  enemies.addElement(obj);
               }
            }
         }

         dis.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Layout: a layer count byte, height, width, tile width and tile height, then the ground layer
    * as shorts in row order. Each later layer repeats a six-byte header that is read and
    * discarded, since sizes come from the first one. With a count of 2 the layers are ground then
    * flags; above 2 an overlay sits between them. Errors print a trace and can leave layers null
    * or partly filled.
    */
   public static final void loadTileLayers(String mapFile) {
      groundLayer = null;
      overlayLayer = null;
      InputStream is = null;

      try {
         is = "".getClass().getResourceAsStream(mapFile);
         DataInputStream dis;
         int layerCount = (dis = new DataInputStream(is)).readUnsignedByte();
         System.out.println(new StringBuffer().append("tmp === ").append(layerCount).toString());
         mapHeight = dis.readUnsignedShort();
         mapWidth = dis.readUnsignedShort();
         tileWidth = dis.readUnsignedByte();
         tileHeight = dis.readUnsignedByte();
         groundLayer = new short[mapHeight][mapWidth];

         for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
               groundLayer[row][col] = dis.readShort();
            }
         }

         // The overlay layer is only present when the file holds more than two layers.
         if (layerCount > 2) {
            dis.readUnsignedShort();
            dis.readUnsignedShort();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            overlayLayer = new short[mapHeight][mapWidth];

            for (int row = 0; row < mapHeight; row++) {
               for (int col = 0; col < mapWidth; col++) {
                  overlayLayer[row][col] = dis.readShort();
               }
            }
         }

         dis.readUnsignedShort();
         dis.readUnsignedShort();
         dis.readUnsignedByte();
         dis.readUnsignedByte();
         flagLayer = new short[mapHeight][mapWidth];

         for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
               flagLayer[row][col] = dis.readShort();
            }
         }

         dis.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Drops the cached tileset so drawGround reloads it from tilesetPath on its next call.
    */
   public static final void releaseTileset() {
      if (tileset != null) {
         tileset = null;
      }
   }

   /**
    * Draws only the visible tiles plus a one-tile margin. Example with 16-pixel tiles and cameraX
    * 100: col0 is 100/16 - 1 = 5 and col1 is (100+240)/16 + 1 = 22, capped at the map width. Each
    * tile is clipped to its cell, so drawing the whole tileset shifted into place shows just that
    * tile.
    */
   public static final void drawGround(Graphics g) {
      if (tileset == null) {
         tileset = GameCanvas.loadImage(tilesetPath);
      }

      int col0 = cameraX / tileWidth > 0 ? cameraX / tileWidth - 1 : 0;
      int row0 = cameraY / tileHeight > 0 ? cameraY / tileHeight - 1 : 0;
      int col1 = (cameraX + 240) / tileWidth < groundLayer[0].length
         ? (cameraX + 240) / tileWidth + 1
         : groundLayer[0].length;
      int row1 = (cameraY + 320) / tileHeight < groundLayer.length
         ? (cameraY + 320) / tileHeight + 1
         : groundLayer.length;

      for (int row = row0; row < row1; row++) {
         for (int col = col0; col < col1; col++) {
            short tileValue = groundLayer[row][col];
            // For a cell value of 4101 (0x1005) the index is 5 and the raw transform is 1, which
            // becomes 2.
            int tileIndex = tileValue & 4095;
            if (tileValue != -1) {
               // The top four bits hold the transform; values 1 and 2 are swapped.
               int transformRaw = tileValue >> 12 & 15;
               // The result is passed to drawRegion as a MIDP Sprite transform, where 1 is
               // TRANS_MIRROR_ROT180 and 2 is TRANS_MIRROR; 0 takes the cheaper drawImage path.
               int transform = transformRaw == 2 ? 1 : (transformRaw == 1 ? 2 : transformRaw);
               int destX = col * tileWidth - cameraX;
               int destY = row * tileHeight - cameraY;
               g.setClip(destX, destY, tileWidth, tileHeight);
               int tilesPerRow = tileset.getWidth() / tileWidth;
               int drawX = destX - tileValue % tilesPerRow * tileWidth;
               int drawY = destY - tileValue / tilesPerRow * tileHeight;
               // With 8 tiles per tileset row and 16-pixel tiles, index 5 gives srcX 80 and srcY
               // 0.
               int srcX = tileIndex % tilesPerRow * tileWidth;
               int srcY = tileIndex / tilesPerRow * tileHeight;
               if (transform == 0) {
                  g.drawImage(tileset, drawX, drawY, 0);
               } else {
                  g.drawRegion(
                     tileset, srcX, srcY, tileWidth, tileHeight, transform, destX, destY, 0
                  );
               }
            }
         }
      }

      if (overlayLayer != null) {
         drawOverlay(g);
      }
   }

   /**
    * Same culling and per-tile drawing as drawGround over overlayLayer. It uses the tileset that
    * drawGround loads, so it must run after drawGround. It resets the clip when done.
    */
   public static final void drawOverlay(Graphics g) {
      int col0 = cameraX / tileWidth > 0 ? cameraX / tileWidth - 1 : 0;
      int row0 = cameraY / tileHeight > 0 ? cameraY / tileHeight - 1 : 0;
      int col1 = (cameraX + 240) / tileWidth < overlayLayer[0].length
         ? (cameraX + 240) / tileWidth + 1
         : overlayLayer[0].length;
      int row1 = (cameraY + 320) / tileHeight < overlayLayer.length
         ? (cameraY + 320) / tileHeight + 1
         : overlayLayer.length;

      for (int row = row0; row < row1; row++) {
         for (int col = col0; col < col1; col++) {
            short tileValue = overlayLayer[row][col];
            int tileIndex = tileValue & 4095;
            if (tileValue != -1) {
               int transformRaw = tileValue >> 12 & 15;
               int transform = transformRaw == 2 ? 1 : (transformRaw == 1 ? 2 : transformRaw);
               int destX = col * tileWidth - cameraX;
               int destY = row * tileHeight - cameraY;
               g.setClip(destX, destY, tileWidth, tileHeight);
               int tilesPerRow = tileset.getWidth() / tileWidth;
               int drawX = destX - tileValue % tilesPerRow * tileWidth;
               int drawY = destY - tileValue / tilesPerRow * tileHeight;
               int srcX = tileIndex % tilesPerRow * tileWidth;
               int srcY = tileIndex / tilesPerRow * tileHeight;
               if (transform == 0) {
                  g.drawImage(tileset, drawX, drawY, 0);
               } else {
                  g.drawRegion(
                     tileset, srcX, srcY, tileWidth, tileHeight, transform, destX, destY, 0
                  );
               }
            }
         }
      }

      GameCanvas.resetClip(g);
   }

   /**
    * Drops both marker images; drawMarker reloads them when next needed.
    */
   public static final void releaseMarkers() {
      if (gridRectImage != null) {
         gridRectImage = null;
      }

      if (rangeRectImage != null) {
         rangeRectImage = null;
      }
   }

   public static final void drawMarker(Graphics g) {
      switch (markerMode) {
         case 0:
            if (gridRectImage == null) {
               gridRectImage = GameCanvas.loadImage("/GRect.png");
            }

            // blinkCounter goes 1, 2 then back to 0, so blinkPhase flips on every second call.
            blinkCounter++;
            if (blinkCounter % 2 == 0) {
               blinkCounter = 0;
               blinkPhase = blinkPhase == 0 ? 1 : 0;
            }

            // The image holds two frames side by side; clip to the current one.
            g.setClip(
               focusCol * tileWidth - cameraX,
               focusRow * tileHeight - cameraY,
               gridRectImage.getWidth() >> 1,
               gridRectImage.getHeight()
            );
            // Shifting left by half the width when blinkPhase is 1 brings the second frame under
            // the clip window.
            g.drawImage(
               gridRectImage,
               focusCol * tileWidth - cameraX - blinkPhase * (gridRectImage.getWidth() >> 1),
               focusRow * tileHeight - cameraY,
               0
            );
            break;
         case 1:
            if (rangeRectImage == null) {
               rangeRectImage = GameCanvas.loadImage("/RRect.png");
            }

            g.drawImage(
               rangeRectImage,
               focusCol * tileWidth - cameraX,
               focusRow * tileHeight - cameraY,
               0
            );
      }

      GameCanvas.resetClip(g);
   }

   public static final void setMarkerMode(boolean enable) {
      markerMode = enable ? (byte)1 : (byte)0;
   }

   public static final boolean isMarkerMode() {
      return markerMode == 1;
   }

   /**
    * Plays the bomb animation over a cell and returns true on the call where it finishes. Here
    * running marks that the animation must restart: the first call after a finish sets sequence 0
    * and clears it, so one bomb can be replayed just by calling again.
    */
   public static final boolean drawBomb(Graphics g, int row, int col) {
      if (bombAnimator.running) {
         bombAnimator.setSequence(0);
         bombAnimator.running = false;
      }

      if (bombImage == null) {
         bombImage = GameCanvas.loadImage("/bomb.png");
      }

      bombAnimator.paint(
         g,
         bombImage,
         col * tileWidth - cameraX,
         row * tileHeight - cameraY,
         false
      );
      if (bombAnimator.finished) {
         bombAnimator.running = true;
         return true;
      } else {
         return false;
      }
   }

   public static final void releaseBomb() {
      bombImage = null;
   }

   /**
    * Heroes are drawn before monsters, so monsters appear on top where they overlap.
    */
   public static final void drawEntities(Graphics g) {
      if (objects != null) {
         for (int i = 0; i < objects.size(); i++) {
            Hero obj = (Hero)objects.elementAt(i);
            obj.drawSprite(g);
         }
      }

      if (enemies != null) {
         for (int i = 0; i < enemies.size(); i++) {
            Monster enemy = (Monster)enemies.elementAt(i);
            enemy.render(g);
         }
      }
   }

   /**
    * Draws the status bar of the unit under the focus cell and reports whether there was one.
    * Heroes are checked first, so only one bar is drawn even if a hero and a monster share the
    * cell.
    */
   public static final boolean drawHoveredEntity(Graphics g) {
      GameCanvas.resetClip(g);
      if (objects != null) {
         for (int i = 0; i < objects.size(); i++) {
            Hero obj = (Hero)objects.elementAt(i);
            if (obj.isAtPosition(focusRow, focusCol)) {
               obj.drawStatusBar(g);
               return true;
            }
         }
      }

      if (enemies != null) {
         for (int i = 0; i < enemies.size(); i++) {
            Monster enemy = (Monster)enemies.elementAt(i);
            if (enemy.isAt(focusRow, focusCol)) {
               enemy.drawStatusBar(g);
               return true;
            }
         }
      }

      return false;
   }

   public static final void resetObjectFlags() {
      for (int i = 0; i < objects.size(); i++) {
         Hero obj = (Hero)objects.elementAt(i);
         obj.visited = false;
      }
   }

   /**
    * True when every hero has acted, including when objects is empty; objects must not be null.
    */
   public static final boolean allObjectsDone() {
      for (int i = 0; i < objects.size(); i++) {
         Hero obj = (Hero)objects.elementAt(i);
         if (!obj.acted) {
            return false;
         }
      }

      return true;
   }

   /**
    * Clears acted on every hero, and clears canAct on any hero for which isLastRole holds.
    */
   public static final void updateObjectFlags() {
      for (int i = 0; i < objects.size(); i++) {
         Hero obj = (Hero)objects.elementAt(i);
         if (obj.acted) {
            obj.acted = false;
         }

         if (obj.isLastRole() && obj.canAct) {
            obj.canAct = false;
         }
      }
   }

   public static final void resetEnemyFlags() {
      for (int i = 0; i < enemies.size(); i++) {
         Monster enemy = (Monster)enemies.elementAt(i);
         enemy.acted = false;
      }
   }

   /**
    * Selects the first hero that has not acted and moves focus and camera to it. At least one hero
    * in objects must have acted false, or the scan passes the end and elementAt throws.
    */
   public static final void selectFirstObject() {
      selectedIndex = 0;

      Actor obj;
      for (obj = getObjectAt(selectedIndex); obj.acted; obj = getObjectAt(selectedIndex)) {
         selectedIndex++;
      }

      setFocus(obj.row, obj.col);
      centerCamera(obj.row, obj.col);
   }

   /**
    * Steps backwards from the current selection, wrapping from 0 to the last index, until a hero
    * that has not acted is found. With every hero acted the loop never ends, so callers need at
    * least one unacted hero.
    */
   public static final void selectPrevObject() {
      if (--selectedIndex < 0) {
         selectedIndex = objects.size() - 1;
      }

      Actor obj;
      for (obj = getObjectAt(selectedIndex); obj.acted; obj = getObjectAt(selectedIndex)) {
         if (--selectedIndex < 0) {
            selectedIndex = objects.size() - 1;
         }
      }

      setFocus(obj.row, obj.col);
      centerCamera(obj.row, obj.col);
   }

   /**
    * Forward counterpart of selectPrevObject, wrapping past the last index to 0, with the same
    * need for at least one unacted hero.
    */
   public static final void selectNextObject() {
      if (++selectedIndex > objects.size() - 1) {
         selectedIndex = 0;
      }

      Actor obj;
      for (obj = getObjectAt(selectedIndex); obj.acted; obj = getObjectAt(selectedIndex)) {
         if (++selectedIndex > objects.size() - 1) {
            selectedIndex = 0;
         }
      }

      setFocus(obj.row, obj.col);
      centerCamera(obj.row, obj.col);
   }

   /**
    * Besides returning the index of the hero at that cell, it makes that hero the selection; -1
    * leaves selectedIndex unchanged.
    */
   public static final int findObjectIndex(int row, int col) {
      if (objects != null) {
         for (int i = 0; i < objects.size(); i++) {
            Actor obj = (Hero)objects.elementAt(i);
            if (obj.row == row && obj.col == col) {
               selectedIndex = i;
               return i;
            }
         }
      }

      return -1;
   }

   public static final Hero getObject(int row, int col) {
      if (objects != null) {
         for (int i = 0; i < objects.size(); i++) {
            Hero obj = (Hero)objects.elementAt(i);
            if (obj.row == row && obj.col == col) {
               return obj;
            }
         }
      }

      return null;
   }

   public static final Hero getObjectAt(int index) {
      return (Hero)objects.elementAt(index);
   }

   public static final Hero findLastRole() {
      if (objects != null) {
         for (int i = 0; i < objects.size(); i++) {
            Hero obj = (Hero)objects.elementAt(i);
            if (obj.isLastRole()) {
               return obj;
            }
         }
      }

      return null;
   }

   public static final Monster getEnemy(int row, int col) {
      if (enemies != null) {
         for (int i = 0; i < enemies.size(); i++) {
            Monster enemy = (Monster)enemies.elementAt(i);
            if (enemy.row == row && enemy.col == col) {
               return enemy;
            }
         }
      }

      return null;
   }

   public static final Monster nextActingEnemy() {
      if (enemies != null) {
         for (int i = 0; i < enemies.size(); i++) {
            Monster enemy = (Monster)enemies.elementAt(i);
            if (!enemy.acted) {
               return enemy;
            }
         }
      }

      return null;
   }

   /**
    * Frees the cell, passes the hero to GameCanvas.addToRepairList and removes it. Returns true
    * and sets the lost flag when this was the last hero.
    */
   public static final boolean removeObject(Hero obj) {
      setFlag(obj.row, obj.col);
      GameCanvas.addToRepairList(obj);
      objects.removeElement(obj);
      if (objects.size() == 0) {
         GameCanvas.setLostFlag();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Frees the cell and removes the monster; returns true and sets the won flag when none remain.
    */
   public static final boolean removeEnemy(Monster enemy) {
      setFlag(enemy.row, enemy.col);
      enemies.removeElement(enemy);
      if (enemies.size() == 0) {
         GameCanvas.setWonFlag();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Puts the cell three columns from the left and four rows from the top of the view, then clamps
    * to the map. Example with 16-pixel tiles: col 2 gives cameraX -16, clamped to 0; row 10 on a
    * 30-row map gives cameraY 96, under the limit 30*16 - 320 = 160.
    */
   public static final void centerCamera(int row, int col) {
      focusCol = col;
      focusRow = row;
      cameraX = (col - 3) * tileWidth;
      if (cameraX < 0) {
         cameraX = 0;
      }

      if (cameraX > groundLayer[0].length * tileWidth - 240) {
         cameraX = groundLayer[0].length * tileWidth - 240;
      }

      cameraY = (row - 4) * tileHeight;
      if (cameraY < 0) {
         cameraY = 0;
      }

      if (cameraY > groundLayer.length * tileHeight - 320) {
         cameraY = groundLayer.length * tileHeight - 320;
      }
   }

   // Pans the camera around the map edges one step per call; returns true after a full loop.
   public static final boolean scrollCameraStep() {
      // Moves 10 pixels per call. On a 640-pixel-wide map the right limit is 400, so phase 0 from
      // cameraX 0 ends on the 41st call when 410 is clamped to 400.
      switch (scrollPhase) {
         case 0:
            cameraX = cameraX + 10;
            if (cameraX > groundLayer[0].length * tileWidth - 240) {
               cameraX = groundLayer[0].length * tileWidth - 240;
               scrollPhase++;
            }
            break;
         case 1:
            cameraY = cameraY + 10;
            if (cameraY > groundLayer.length * tileHeight - 320) {
               cameraY = groundLayer.length * tileHeight - 320;
               scrollPhase++;
            }
            break;
         case 2:
            cameraX = cameraX - 10;
            if (cameraX < 0) {
               cameraX = 0;
               scrollPhase++;
            }
            break;
         case 3:
            cameraY = cameraY - 10;
            if (cameraY < 0) {
               cameraY = 0;
               scrollPhase = 0;
               return true;
            }
      }

      return false;
   }

   /**
    * Scrolls up one tile when the focus row's top is above the view, then clamps to 0.
    */
   public static final void followFocusUp() {
      if (focusRow * tileHeight - cameraY < 0) {
         cameraY -= tileHeight;
         if (cameraY < 0) {
            cameraY = 0;
         }
      }
   }

   public static final void followFocusDown() {
      // The threshold is the last row position whose whole tile fits; with 16-pixel tiles a focus
      // row at pixel 320 or more from the view top triggers a one-tile scroll.
      if (focusRow * tileHeight - cameraY > 320 - tileHeight) {
         cameraY += tileHeight;
         if (cameraY > mapHeight * tileHeight - 320) {
            cameraY = mapHeight * tileHeight - 320;
         }
      }
   }

   public static final void followFocusLeft() {
      if (focusCol * tileWidth - cameraX < 0) {
         cameraX -= tileWidth;
         if (cameraX < 0) {
            cameraX = 0;
         }
      }
   }

   public static final void followFocusRight() {
      // Same rule as followFocusDown on the horizontal axis against the 240-pixel view width.
      if (focusCol * tileWidth - cameraX > 240 - tileWidth) {
         cameraX += tileWidth;
         if (cameraX > mapWidth * tileWidth - 240) {
            cameraX = mapWidth * tileWidth - 240;
         }
      }
   }

   /**
    * Each moveFocus method keeps the focus inside 0 to the map size minus 1 and then lets the
    * matching follow method scroll if the cell left the view.
    */
   public static final void moveFocusUp() {
      if (focusRow > 0) {
         focusRow--;
         followFocusUp();
      }
   }

   public static final void moveFocusDown() {
      if (focusRow < mapHeight - 1) {
         focusRow++;
         followFocusDown();
      }
   }

   public static final void moveFocusLeft() {
      if (focusCol > 0) {
         focusCol--;
         followFocusLeft();
      }
   }

   public static final void moveFocusRight() {
      if (focusCol < mapWidth - 1) {
         focusCol++;
         followFocusRight();
      }
   }
}
