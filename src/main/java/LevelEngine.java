/*
 * Loads a level and its graphics from a resource stream into static state, draws it either as a
 * small overview map or as a staggered diagonal view, and runs the byte-coded scripts that drive
 * its actors. Each grid byte holds a tile kind. When actors stand on a cell, the kind moves into a
 * pooled Block whose queue lists those actors by height, and the byte becomes -2. renderMap,
 * renderView and the line-of-sight op all follow that indirection through findCell. loadFrames
 * must run before loadLevel, because level loading sums heights from codeBases, codeParts and
 * codeTable. loadCodeTables must also run first, since loadScripts reads argLengths to size each
 * op. runScript shares scriptOwner and FrameList.lookup with resolveOperand as registers.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelEngine {
   /**
    * Used here only to obtain a class whose getResourceAsStream opens the level file.
    */
   public static GameCanvas canvas;
   /**
    * Script table. Actors' pending lists store indexes into this array. It starts empty, so the
    * first task read by loadScripts lands at index 0, and later loads keep appending after
    * existing entries.
    */
   public static FrameList[] tasks = new FrameList[0];
   /**
    * One image per distinct frame index found in codeTable, indexed by the first byte of a
    * codeTable entry.
    */
   public static Image[] frames;
   /**
    * 2x2 colour swatches cut from one vertical strip; renderMap picks them through
    * GameCanvas.levelData.
    */
   public static Image[] tileImages;
   /**
    * Six bytes per tile part. This class reads byte 0 as a frame index (negative means no image),
    * bytes 1 and 2 as signed x and y draw offsets, and byte 3 as an unsigned height.
    */
   public static byte[] codeTable;
   /**
    * Per tile kind, the codeTable entry indices of its parts, listed bottom to top as both
    * renderers stack them.
    */
   public static byte[][] codeParts;
   /**
    * Per tile kind, a base height added before the heights of its parts.
    */
   public static byte[] codeBases;
   /**
    * Fixed pool of 128 Blocks, filled by the static initializer so no entry is ever null. An entry
    * with slot < 0 is free for reuse, and cellCount is the high-water mark that findCell searches
    * below.
    */
   public static Block[] cells = new Block[128];
   public static int cellCount = 0;
   /**
    * Row-major map bytes at col + row * mapWidth, read unsigned: 255 (-1) draws nothing, 254 (-2)
    * means the kind sits in a Block, and any other value is a tile kind index.
    */
   public static byte[] grid;
   /**
    * Cell count of the current scan line in renderView. It alternates between 7 and 8 via rowSpan
    * = 15 - rowSpan.
    */
   static int rowSpan;
   /**
    * Grid index change for one step that adds one column and removes one row: 1 - mapWidth.
    */
   private static int diagStep;
   /**
    * Running height in the plain-tile branch of renderView, kept negative so that adding it to
    * screenY moves upward on screen.
    */
   static int heightAcc;
   private static Actor currentActor;
   /**
    * Camera position in sub-cell units, 12 per cell, used whenever focusUnit is negative.
    */
   public static int cursorX;
   public static int cursorY;
   public static int cursorLayer;
   static int mode = 0;
   /**
    * Shared scratch value: a part count in the renderers, a summed height in loadLevel.
    */
   static int stackHeight;
   public static int mapWidth;
   public static int mapHeight;
   /**
    * Set by script op 13 to its first operand, or -1 when the second operand is not 1.
    */
   public static int activeSlot = -1;
   /**
    * Tallest tile column of the loaded grid in renderView scan-line units. renderView adds it to
    * its line count so that tall stacks rooted below the screen are still reached.
    */
   private static int maxSpan;
   public static Actor[] actors;
   /**
    * Three bytes per sprite: signed x offset, height subtracted from y before drawing, and a
    * stacking advance added to later layers.
    */
   private static byte[] spriteData;
   private static Image[] spriteImages;
   /**
    * Number of argument bytes that follow each opcode in the script stream, indexed by opcode.
    */
   private static byte[] argLengths;
   /**
    * Actor index that the camera follows; negative means renderView uses cursorX, cursorY and
    * cursorLayer instead.
    */
   public static int focusUnit;
   /**
    * Cell and height at the centre of renderView, taken from the focus actor (its top, offset plus
    * height) or from the cursor.
    */
   static int viewCol;
   static int viewRow;
   static int viewLayer;
   /**
    * Sub-cell position (0 to 11) of the view centre within its cell.
    */
   static int offsetX;
   static int offsetY;
   /**
    * Horizontal screen shift from the sub-cell offset, offsetY - offsetX. Together with
    * screenOffset it gives a 2:1 projection.
    */
   static int diagonal;
   static int screenOffset;
   /**
    * Extra cells to back off the scan start so tall stacks near the view are covered:
    * ceil(viewLayer / 12) + 1.
    */
   static int depthSpan;
   static int startCol;
   static int startRow;
   private static int lineStep;
   static int screenScanX;
   static int screenY;
   static int hitCount;
   /**
    * Column, row and x position at the start of the current scan line, used to place deferred
    * cells and to compute the next line.
    */
   static int baseCol;
   static int baseRow;
   static int baseX;
   static int curCell;
   static int tileOffset;
   static int curHeight;
   static int curFrame;
   /**
    * Index of the actor whose script runScript is executing; resolveOperand returns it for operand
    * 254.
    */
   private static int scriptOwner;

   /**
    * Linear search from the top of the used range down. Returns -1 when no Block holds the slot;
    * freed entries carry slot -1, so they never match a real grid index.
    */
   protected static final int findCell(int slot) {
      int index = cellCount;

      while(--index >= 0) {
         if(cells[index].slot == slot) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Makes sure a Block exists for the grid slot, then inserts the actor into its queue. Returns
    * the Block index, or -1 when the actor was already queued there (nothing changes in that
    * case). A new Block reuses the highest freed entry below cellCount, otherwise it takes the
    * entry at cellCount and grows the count.
    */
   protected static final int assignCell(int actorIndex, int slot) {
      int cell = findCell(slot);
      if(cell < 0) {
         boolean reused = false;
         int index = cellCount;

         while(--index >= 0) {
            if(cells[index].slot < 0) {
               cell = index;
               // set receives the grid byte before it is overwritten with -2, so releaseCell can
               // later put the original kind back.
               cells[cell].set(cell, slot, grid[slot]);
               reused = true;
               break;
            }
         }

         if(!reused) {
            cell = cellCount++;
            cells[cell].set(cell, slot, grid[slot]);
         }

         // -2 marks a grid cell whose contents live in a shared Block
         grid[slot] = -2;
      }

      // The first byte of the six typeData bytes per type acts as the actor's height: offset plus
      // that value is its top.
      currentActor = actors[actorIndex];
      int offset = currentActor.offset;
      byte actorHeight = Actor.typeData[currentActor.typeIndex * 6];
      int insertPos = cells[cell].queue.size;
      int index = insertPos;

      // keep the queue ordered by height so actors are drawn bottom-up
      while(--index >= 0) {
         // Scanning downward leaves insertPos at the lowest index that must come after this actor.
         // At equal offsets, another actor goes after only if its flag bit 8 is clear and it lies
         // further along col or row. Otherwise it goes after when its top is higher. Example:
         // queue tops [10, 20], new top 15: index 1 gives insertPos 1, index 0 does not, so the
         // result is [10, 15, 20].
         int other = cells[cell].queue.items[index];
         if(other == actorIndex) {
            return -1;
         }

         int otherOffset = actors[other].offset;
         if(otherOffset == offset) {
            if((actors[other].flags & 8) == 0 && (actors[other].col > currentActor.col || actors[other].row > currentActor.row)) {
               insertPos = index;
            }
         } else if(otherOffset + Actor.typeData[actors[other].typeIndex * 6] > offset + actorHeight) {
            insertPos = index;
         }
      }

      cells[cell].queue.insertAt(actorIndex, insertPos);
      return cell;
   }

   /**
    * Restores the saved tile kind into the grid and frees the entry. cellCount only shrinks when
    * the top entry is freed, so gaps lower down stay until assignCell reuses them.
    */
   protected static final void releaseCell(int cell) {
      grid[cells[cell].slot] = cells[cell].kind;
      cells[cell].slot = -1;
      if(cell == cellCount - 1) {
         --cellCount;
      }

   }

   /**
    * Keeps the first count tasks, dropping any copies that addTask appended after them. count must
    * not exceed the current length, or the copy reads past the old array. Every actor's pending
    * list is cleared because its indexes could point at dropped tasks.
    */
   protected static final void resizeTasks(int count) {
      FrameList[] oldTasks = tasks;
      tasks = new FrameList[count];
      int index = count;

      while(--index >= 0) {
         tasks[index] = oldTasks[index];
      }

      if(actors != null) {
         int actor = actors.length;

         while(--actor >= 0) {
            actors[actor].pending = new IntList(0);
         }
      }

      System.gc();
   }

   /**
    * Grows the table by exactly one slot per call and copies all old references, so appending n
    * tasks costs O(n^2) copies.
    */
   private static final void addTask(FrameList task) {
      int length = tasks.length;
      FrameList[] oldTasks = tasks;
      ++length;
      tasks = new FrameList[length];

      for(int index = 0; index < length - 1; ++index) {
         tasks[index] = oldTasks[index];
      }

      tasks[length - 1] = task;
   }

   /**
    * The header int is the byte length of four-byte records, so 32 means 8 sprites. Arrays grow to
    * base + count while keeping the entries below base. A record whose third byte has bit 0 set
    * takes no PNG from the stream; it is built with createMirroredImage from the most recent
    * payload. Returns the number of sprites read.
    */
   protected static final int loadImages(DataInputStream in, int base) throws IOException {
      int count = in.readInt() / 4;
      if(spriteData == null) {
         spriteData = new byte[base + count * 3];
         spriteImages = new Image[base + count];
      } else if(spriteData.length < (base + count) * 3) {
         byte[] oldData = spriteData;
         spriteData = new byte[(base + count) * 3];
         System.arraycopy(oldData, 0, spriteData, 0, oldData.length);
         oldData = null;
         System.gc();
         Image[] oldImages = spriteImages;
         spriteImages = new Image[base + count];
         int index = base;

         while(--index >= 0) {
            spriteImages[index] = oldImages[index];
         }

         oldImages = null;
         System.gc();
      }

      // The third record byte is read only for its flag bit; it is not stored in spriteData.
      boolean[] reusePayload = new boolean[count];

      for(int index = 0; index < count; ++index) {
         spriteData[(base + index) * 3] = in.readByte();
         spriteData[(base + index) * 3 + 1] = in.readByte();
         if((in.readByte() & 1) != 0) {
            reusePayload[index] = true;
         }

         spriteData[(base + index) * 3 + 2] = in.readByte();
      }

      // The template read here is used by the buildPng calls below, so it must precede the image
      // data in the stream.
      GameCanvas.loadPngTemplate(in);
      byte[] payload = new byte[0];

      for(int index = 0; index < count; ++index) {
         System.gc();
         if(reusePayload[index]) {
            spriteImages[base + index] = GameCanvas.createMirroredImage(payload);
         } else {
            payload = GameCanvas.buildPng(in);
            spriteImages[base + index] = Image.createImage(payload, 0, payload.length);
         }
      }

      System.gc();
      return count;
   }

   protected static final void loadTypeData(DataInputStream in) throws IOException {
      // The length is rounded down to a whole number of six-byte records, e.g. 40 becomes 36. Any
      // leftover bytes stay unread in the stream.
      Actor.typeData = new byte[in.readInt() / 6 * 6];
      in.readFully(Actor.typeData);
      System.gc();
   }

   /**
    * The strip holds count 2x2 swatches stacked vertically. Drawing it at y = -2 * index into a
    * 2x2 mutable image leaves only swatch index visible. Anchor 20 is TOP | LEFT.
    */
   protected static final void loadTileSprites(DataInputStream in, int count) throws IOException {
      tileImages = new Image[count];
      Image strip = GameCanvas.readImage(in);

      for(int index = 0; index < count; ++index) {
         tileImages[index] = Image.createImage(2, 2);
         tileImages[index].getGraphics().drawImage(strip, 0, -index * 2, 20);
      }

   }

   /**
    * Reads, in order: a skipped int, the per-kind base heights and part lists, the six-byte
    * codeTable records, a PNG template, then one PNG per frame.
    */
   protected static final void loadFrames(DataInputStream in, boolean recolor) throws IOException {
      in.readInt();
      int kinds = in.read();
      codeParts = new byte[kinds][];
      codeBases = new byte[kinds];

      for(int kind = 0; kind < kinds; ++kind) {
         codeBases[kind] = in.readByte();
         int parts = in.read();
         codeParts[kind] = new byte[parts];
         in.readFully(codeParts[kind]);
      }

      int entries = in.readInt() / 6;
      codeTable = new byte[entries * 6];
      in.readFully(codeTable);
      GameCanvas.loadPngTemplate(in);
      // The frame count is the highest frame index in codeTable plus one, e.g. indices 0, 3 and 5
      // give 6 images. Negative indices (parts without an image) never raise the maximum.
      int frameCount = 0;
      int entry = entries;

      while(--entry >= 0) {
         byte frame = codeTable[entry * 6];
         if(frame >= frameCount) {
            frameCount = frame;
         }
      }

      ++frameCount;
      frames = new Image[frameCount];
      System.gc();
      byte[] chunk = new byte[0];

      for(int frame = 0; frame < frameCount; ++frame) {
         byte[] payload = GameCanvas.buildPng(in);
         if(recolor) {
            // The palette is taken from frame 0 only and recoloured once. The same chunk is then
            // written into every frame, so all frames end up with frame 0's recoloured palette.
            if(frame == 0) {
               chunk = GameCanvas.extractPalette(payload, 8);

               // replace matching 24-bit colours with their paired substitutes
               for(int pos = chunk.length + 2; (pos -= 3) > 0; ) {
                  for(int pair = GameCanvas.colors.length + 1; (pair -= 2) > 0; ) {
                     if((chunk[pos] & 255) + ((chunk[pos - 1] & 255) << 8) + ((chunk[pos - 2] & 255) << 16) == GameCanvas.colors[pair]) {
                        int replacement = GameCanvas.colors[pair - 1];
                        chunk[pos] = (byte)replacement;
                        chunk[pos - 1] = (byte)(replacement >> 8);
                        chunk[pos - 2] = (byte)(replacement >> 16);
                     }
                  }
               }
            }

            GameCanvas.replacePalette(payload, chunk);
         }

         frames[frame] = Image.createImage(payload, 0, payload.length);
         payload = null;
         System.gc();
      }

   }

   /**
    * Reads the cycle tables (each count byte gives count * 4 bytes) and the per-opcode argument
    * lengths, then goes straight on to the script section of the same stream.
    */
   protected static final void loadCodeTables(DataInputStream in) throws IOException {
      in.readInt();
      int count = in.read();
      Actor.cycles = new byte[count][];

      for(int index = 0; index < count; ++index) {
         Actor.cycles[index] = new byte[in.read() << 2];
         in.readFully(Actor.cycles[index]);
      }

      argLengths = new byte[in.readInt()];
      in.readFully(argLengths);
      loadScripts(in);
   }

   /**
    * length counts every byte consumed, including each opcode's arguments, so the loop stops
    * exactly at the end of the section. Example: bytes 0, 5, 7, x, y with argLengths[7] == 2 give
    * a task of kind 5 with frames [{0}, {7, x, y}], and read reaches 5.
    */
   protected static final void loadScripts(DataInputStream in) throws IOException {
      int length = in.readInt();
      int task = tasks.length - 1;

      for(int read = 0; read < length; ++read) {
         byte opcode = in.readByte();
         // Opcode 0 starts a new task from its kind byte. Ops before any 0 are appended to the
         // last existing task.
         if(opcode == 0) {
            ++task;
            byte kind = in.readByte();
            ++read;
            addTask(new FrameList(kind));
            // A one-byte placeholder at frame 0 means real ops start at index 1, which is where
            // runScript puts a fresh cursor.
            tasks[task].appendFrame(new byte[]{(byte)0});
         } else {
            int argCount = argLengths[opcode] & 255;
            byte[] op = new byte[argCount + 1];
            op[0] = opcode;
            int index = 1;

            while(index < argCount + 1) {
               op[index] = in.readByte();
               ++index;
               ++read;
            }

            tasks[task].appendFrame(op);
         }
      }

      System.gc();
   }

   /**
    * Clears references before opening the stream so the previous level's grid, actors and paths
    * can be collected. Scripts read here are appended to the tasks already loaded, not replacing
    * them.
    */
   protected static final void loadLevel(String path, int level) throws IOException {
      grid = null;
      actors = null;
      Actor.paths = null;
      System.gc();
      DataInputStream in = new DataInputStream(canvas.getClass().getResourceAsStream(path));
      in.readInt();

      // Each earlier level has five sections: three length-prefixed blocks, a lone int, and
      // another length-prefixed block. Each is skipped by its length.
      for(int skip = level; skip > 0; --skip) {
         in.skipBytes(in.readInt());
         in.skipBytes(in.readInt());
         in.skipBytes(in.readInt());
         in.readInt();
         in.skipBytes(in.readInt());
      }

      in.readInt();
      mapWidth = in.read();
      mapHeight = in.read();
      diagStep = -mapWidth + 1;
      // lineStep moves from the end of one scan line to the start of the next. After 7 steps, 7 *
      // (1 - w) + 8w - 7 = w, one row down. After 8 steps, 8 * (1 - w) + 8w - 7 = 1, one column
      // right. This matches the startCol and startRow updates at the end of each line in
      // renderView.
      lineStep = mapWidth * 7 + mapWidth - 7;
      grid = new byte[mapWidth * mapHeight];
      in.readFully(grid);
      maxSpan = -999;
      int cell = grid.length;

      while(--cell >= 0) {
         // Bytes 254 and 255 are the two markers and have no parts, so only kinds 0 to 253 are
         // measured.
         int kind = grid[cell] & 255;
         if(kind < 254) {
            stackHeight = codeBases[kind];
            int part = codeParts[kind].length;

            while(--part >= 0) {
               stackHeight += codeTable[(codeParts[kind][part] & 255) * 6 + 3] & 255;
            }

            // Converts a total height into scan-line units. Example: base 0 and two parts of
            // height 12 total 24, and (24 - 1) / 6 + 2 = 5.
            stackHeight = (stackHeight - 1) / 6 + 2;
            if(stackHeight > maxSpan) {
               maxSpan = stackHeight;
            }
         }
      }

      // Four bytes per actor: type, column and row (unsigned), then a signed vertical offset.
      actors = new Actor[in.readInt() / 4];

      for(int actor = 0; actor < actors.length; ++actor) {
         int type = in.read();
         int col = in.read();
         int row = in.read();
         byte offset = in.readByte();
         actors[actor] = new Actor();
         actors[actor].init(col, row, offset, actor, type);
      }

      // The pool is reused from its first entry. Every actor, from last to first, is then queued
      // in the Block of the cell it stands on.
      cellCount = 0;
      int actor = actors.length;

      while(--actor >= 0) {
         currentActor = actors[actor];
         byte assigned = (byte)assignCell(actor, currentActor.col + currentActor.row * mapWidth);
         if(assigned >= 0) {
            currentActor.cellIds = new byte[]{assigned};
         }
      }

      in.readInt();
      int pathCount = in.read();
      Actor.paths = new byte[pathCount][];

      // Each path is a count byte followed by that many (column, row) byte pairs.
      for(int pathIndex = 0; pathIndex < pathCount; ++pathIndex) {
         int points = in.read();
         Actor.paths[pathIndex] = new byte[points << 1];
         in.readFully(Actor.paths[pathIndex]);
      }

      in.readInt();
      loadScripts(in);
      in.close();
      in = null;
      System.gc();
   }

   protected static final void updateUnits() {
      int actor = actors.length;

      while(--actor >= 0) {
         actors[actor].tick();
      }

   }

   /**
    * Clears the 128x160 screen to opaque black (ARGB 0xFF000000), then draws up to 64x80 cells
    * from the map's top-left corner as 2x2 swatches, centred. Example: mapWidth 40 gives left =
    * (128 - 80) >> 1 = 24, since the shift binds after the subtraction.
    */
   protected static final void renderMap(Graphics g) {
      g.setColor(-16777216);
      g.fillRect(0, 0, 128, 160);
      int startX = 0;
      int startY = 0;
      int cols = Math.min(64, mapWidth);
      int rows = Math.min(80, mapHeight);
      int left = 128 - cols * 2 >> 1;
      int top = 160 - rows * 2 >> 1;
      int x = left;
      int y = top;
      int index = startY * mapWidth + startX;
      int rowsLeft = rows;

      while(--rowsLeft >= 0) {
         int colsLeft = cols;

         while(--colsLeft >= 0) {
            byte value = grid[index];
            if(value == -2) {
               int cellIndex = findCell(index);
               if(cellIndex >= 0) {
                  Block cell = cells[cellIndex];
                  byte kind = cell.kind;
                  if(kind != -1) {
                     int tile = kind & 255;
                     // The swatch comes from the first part, bottom up, that has a frame and a
                     // non-negative colour in levelData[36 + frame].
                     stackHeight = codeParts[tile].length;

                     for(int part = 0; part < stackHeight; ++part) {
                        byte frame = codeTable[(codeParts[tile][part] & 255) * 6];
                        byte color = frame >= 0 ? GameCanvas.levelData[36 + frame] : -1;
                        if(color >= 0) {
                           g.drawImage(tileImages[color], x, y, 20);
                           break;
                        }
                     }
                  }

                  for(int entry = 0; entry < cell.queue.size; ++entry) {
                     int actor = cell.queue.items[entry];
                     currentActor = actors[actor];
                     int type = currentActor.typeIndex;
                     // Other actor types appear only once GameCanvas.mapViewed is set. Each shown
                     // actor uses the swatch at levelData[type].
                     if(GameCanvas.mapViewed || type == 0 || type == 6 || type == 5) {
                        int subCol = currentActor.subCol;
                        int subRow = currentActor.subRow;
                        // An actor can be queued in several Blocks. Requiring this cell to be its
                        // own col and row draws it only once. Sub-positions 0 to 11 scale to a 0
                        // or 1 pixel nudge, e.g. 6 * 2 / 12 = 1. A first frame of 255 hides the
                        // actor.
                        if((currentActor.frameIdx[0] & 255) != 255 && index - currentActor.row * mapWidth - currentActor.col == 0) {
                           byte color = GameCanvas.levelData[type];
                           if(color >= 0) {
                              g.drawImage(tileImages[color], x + subCol * 2 / 12, y + subRow * 2 / 12, 20);
                           }
                        }
                     }
                  }
               }
            } else if(value != -1) {
               int tile = value & 255;
               stackHeight = codeParts[tile].length;

               for(int part = 0; part < stackHeight; ++part) {
                  byte frame = codeTable[(codeParts[tile][part] & 255) * 6];
                  if(frame >= 0) {
                     byte color = GameCanvas.levelData[36 + frame];
                     if(color >= 0) {
                        g.drawImage(tileImages[color], x, y, 20);
                        break;
                     }
                  }
               }
            }

            ++index;
            x += 2;
         }

         // Skips the map columns beyond the 64 drawn, so index points at the next row's first
         // column.
         index += mapWidth - cols;
         y += 2;
         x = left;
      }

   }

   /**
    * Draws the background at y 14, then walks the grid in diagonal scan lines. Within a line, each
    * cell adds a column, removes a row and moves 24 pixels right. Plain tiles in a line are drawn
    * first; cells holding Blocks are deferred and then drawn with their actors between tile parts,
    * so later lines and higher parts overdraw earlier ones.
    */
   protected static final void renderView(Graphics g) {
      g.setClip(0, 0, 128, 160);
      g.drawImage(GameCanvas.backgroundImage, 0, 14, 20);
      if(focusUnit >= 0) {
         currentActor = actors[focusUnit];
         viewCol = currentActor.col;
         viewRow = currentActor.row;
         viewLayer = currentActor.offset + Actor.typeData[currentActor.typeIndex * 6];
         offsetX = currentActor.subCol;
         offsetY = currentActor.subRow;
      } else {
         viewCol = cursorX / 12;
         viewRow = cursorY / 12;
         viewLayer = cursorLayer;
         offsetX = cursorX % 12;
         offsetY = cursorY % 12;
      }

      // Sub-cell offsets map to screen with x moving by subRow - subCol and y by half their sum,
      // the same 2:1 projection used for actor sprites below.
      diagonal = -offsetX + offsetY;
      screenOffset = -offsetX - offsetY >> 1;
      // Example: viewLayer 30 gives (30 + 11) / 12 + 1 = 4. The scan then starts 9 + 4 columns and
      // 3 + 4 rows before the view cell.
      depthSpan = (viewLayer + 12 - 1) / 12 + 1;
      startCol = viewCol - 9 - depthSpan;
      startRow = viewRow - 3 - depthSpan;
      int gridIndex = startRow * mapWidth + startCol;
      rowSpan = 7;
      screenScanX = -20 + diagonal;
      // The first row of the view shifts by the distance from viewLayer up to the next multiple of
      // 12. Example: viewLayer 30 gives (12 - 6) % 12 = 6; a multiple of 12 gives 0.
      screenY = 9 + screenOffset - (12 - viewLayer % 12) % 12 - 18;
      int rowsLeft = 26 + maxSpan;

      // diagonal scan lines alternate between 7 and 8 cells
      while(--rowsLeft >= 0) {
         // Each cell of a line adds at most one entry, so rowSpan slots are enough.
         int[] deferred = new int[rowSpan];
         hitCount = 0;
         baseCol = startCol;
         baseRow = startRow;
         baseX = screenScanX;
         int colsLeft = rowSpan;

         while(--colsLeft >= 0) {
            // Off-map cells are skipped, but gridIndex still advances so it stays in step with
            // startCol and startRow.
            if(startRow >= 0 && startRow < mapHeight && startCol >= 0 && startCol < mapWidth) {
               byte value = grid[gridIndex];
               if(value == -2) {
                  // packed as index | col << 16 | row << 24, drawn after the plain tiles of this line
                  deferred[hitCount] = gridIndex + (startCol + 128 << 16) + (startRow + 128 << 24);
                  // Eight bits each for column and row, and 16 for the slot: this holds while
                  // columns and rows stay below 128 and the grid below 65536 cells.
                  ++hitCount;
               } else if(value != -1 && screenScanX > -40 && screenScanX < 128) {
                  int kind = value & 255;
                  stackHeight = codeParts[kind].length;
                  // heightAcc drops by each part's height before that part is drawn, so each part
                  // is placed at its top: screenY - (base + heights so far) + its y offset. Parts
                  // are culled outside 14 - height - 12 < y < 149.
                  heightAcc = -codeBases[kind];

                  for(int part = 0; part < stackHeight; ++part) {
                     curCell = codeParts[kind][part] & 255;
                     tileOffset = curCell * 6;
                     curHeight = codeTable[tileOffset + 3] & 255;
                     curFrame = codeTable[tileOffset];
                     heightAcc -= curHeight;
                     if(curFrame >= 0) {
                        int drawY = screenY + heightAcc + codeTable[tileOffset + 2];
                        if(drawY < 149 && drawY > 14 - curHeight - 12) {
                           g.drawImage(frames[curFrame], screenScanX + codeTable[tileOffset + 1], drawY, 20);
                        }
                     }
                  }
               }
            }

            gridIndex += diagStep;
            screenScanX += 24;
            ++startCol;
            --startRow;
         }

         for(int hit = 0; hit < hitCount; ++hit) {
            int packed = deferred[hit];
            startCol = (packed >> 16 & 255) - 128;
            startRow = (packed >> 24 & 255) - 128;
            int slot = packed & 0xffff;
            // Recomputes x from the line start, since screenScanX ran to the line's end during the
            // walk.
            screenScanX = baseX + (startCol - baseCol) * 24;
            if(screenScanX > -40 && screenScanX < 128) {
               int cellIndex = findCell(slot);
               if(cellIndex >= 0) {
                  Block cell = cells[cellIndex];
                  int kind = cell.kind & 255;
                  int partIndex = 0;
                  stackHeight = codeParts[kind].length;
                  int height = codeBases[kind];
                  int count = cell.queue.size;

                  // Queue order is bottom-up, so tile parts and actors interleave by height as
                  // they are drawn.
                  for(int entry = 0; entry < count; ++entry) {
                     int actor = cell.queue.items[entry];
                     currentActor = actors[actor];
                     int actorOffset = currentActor.offset;
                     int subCol = currentActor.subCol;
                     int subRow = currentActor.subRow;
                     int firstFrame = currentActor.frameIdx[0] & 255;
                     byte actorHeight = Actor.typeData[currentActor.typeIndex * 6];

                     // draw the tile parts that lie below this actor
                     for(int part = partIndex; part < stackHeight; ++part) {
                        curCell = codeParts[kind][part] & 255;
                        tileOffset = curCell * 6;
                        curHeight = codeTable[tileOffset + 3] & 255;
                        curFrame = codeTable[tileOffset];
                        // A part is drawn before this actor only if its top stays below the
                        // actor's top. Example: base 0, parts 12 and 12, actor offset 12 and
                        // height 10 (top 22): 12 < 22 is drawn, 24 >= 22 waits for a later actor
                        // or the final loop.
                        if(height + curHeight >= actorOffset + actorHeight) {
                           break;
                        }

                        ++partIndex;
                        height += curHeight;
                        if(curFrame >= 0) {
                           int drawY = screenY - height + codeTable[tileOffset + 2];
                           if(drawY < 149 && drawY >= 14 - curHeight - 12) {
                              g.drawImage(frames[curFrame], screenScanX + codeTable[tileOffset + 1], drawY, 20);
                           }
                        }
                     }

                     if(firstFrame != 255) {
                        // Zero when this cell's col + row equals the actor's. Every cell on one
                        // scan line shares that sum, so zero means the actor's own line.
                        int diag = startCol - currentActor.row + startRow - currentActor.col;
                        int shiftCol = 0;
                        int shiftRow = 0;
                        boolean visible = false;
                        // An actor with non-zero subRow, or else non-zero subCol, is drawn only
                        // from a Block on another line and pulled back by one cell (12 across, 6
                        // down). An actor centred on its cell is drawn only on its own line.
                        if(subRow != 0) {
                           if(diag != 0) {
                              shiftRow = 1;
                              visible = true;
                           }
                        } else if(subCol != 0) {
                           if(diag != 0) {
                              shiftCol = 1;
                              visible = true;
                           }
                        } else if(diag == 0) {
                           visible = true;
                        }

                        if(visible) {
                           // Example: subCol 6, subRow 0, no shift gives x + 6 and y + 3 before
                           // the offset and layer heights are subtracted.
                           int spriteX = subCol - subRow - (shiftCol - shiftRow) * 12;
                           int spriteY = (subCol + subRow >> 1) - (shiftCol + shiftRow) * 6 - actorOffset;
                           int stackY = 0;
                           int layer = currentActor.frameIdx.length;

                           // Layers are drawn from the last frameIdx entry to the first. Each one
                           // raises y by its own height, and stackY adds each sprite's advance to
                           // the layers after it.
                           while(--layer >= 0) {
                              int frame = currentActor.frameIdx[layer] & 255;
                              int base = frame * 3;
                              byte frameHeight = spriteData[base + 1];
                              spriteY -= frameHeight;
                              int drawY = screenY + spriteY;
                              if(drawY < 149 && drawY >= 14 - frameHeight - 12) {
                                 g.drawImage(spriteImages[frame], screenScanX + spriteX + spriteData[base], drawY + stackY, 20);
                              }

                              stackY += spriteData[base + 2];
                           }
                        }
                     }
                  }

                  // draw the remaining tile parts above all actors
                  int part = partIndex;

                  while(part < stackHeight) {
                     curCell = codeParts[kind][part] & 255;
                     tileOffset = curCell * 6;
                     curHeight = codeTable[tileOffset + 3] & 255;
                     curFrame = codeTable[tileOffset];
                     height += curHeight;
                     if(curFrame >= 0) {
                        int drawY = screenY - height + codeTable[tileOffset + 2];
                        if(drawY < 149 && drawY >= 14 - curHeight - 12) {
                           g.drawImage(frames[curFrame], screenScanX + codeTable[tileOffset + 1], drawY, 20);
                        }
                     }

                     ++part;
                     ++partIndex;
                  }
               }
            }
         }

         // Line starts alternate by -12 and +12 pixels: 7 * 24 - 180 = -12 and 8 * 24 - 180 = 12.
         // screenY drops 6 per line. After a 7-cell line the start moves one row down; after an
         // 8-cell line, one column right.
         screenScanX = baseX + rowSpan * 24;
         startCol = baseCol + rowSpan - 7;
         startRow = baseRow - rowSpan + 7 + 1;
         rowSpan = 15 - rowSpan;
         gridIndex += lineStep;
         screenScanX -= 180;
         screenY += 6;
      }

   }

   /**
    * Executes ops from script.cursor until one leaves the cursor in place, the cursor goes
    * negative, or it runs past the last frame. A cursor of 0 means a fresh start: per-run state is
    * reset and the placeholder frame is skipped. Ops that span several calls keep their count in
    * progress, where -1 means not started, and resume there on the next call.
    */
   protected static final void runScript(int actorIndex, FrameList script) {
      scriptOwner = actorIndex;
      int frameCount = script.frames.length;
      if(script.cursor == 0) {
         script.skipDepth = 0;
         script.progress = -1;
         script.skipMode = 0;
         ++script.cursor;
      }

      int lastCursor = 0;

      // runs until an op leaves the cursor in place or the script ends
      while(script.cursor >= 0 && script.cursor != lastCursor && script.cursor < frameCount) {
         lastCursor = script.cursor;
         byte[] op = script.frames[lastCursor];
         int opcode = op[0] & 255;
         // While skipMode is set, every op except 9, 10 and 24 is skipped. With mode 4 (set by op
         // 51) the cursor is not even advanced, so the loop stops and the task stays put.
         if(script.skipMode != 0 && opcode != 10 && opcode != 24 && opcode != 9) {
            if(script.skipMode != 4) {
               ++script.cursor;
            }
            continue;
         }

         switch(opcode) {
         // Walks the actor along a path from point start, wrapping modulo the point count (3
         // points from start 2 visit 2, 0, 1). While the actor still has steps left, the cursor
         // stays put and each call returns here. A failed tryMove zeroes steps, so the leg is
         // retried on the next call.
         case 1: {
            int path = op[1] & 255;
            int start = op[2] & 255;
            if(script.progress == -1) {
               if(actors[actorIndex].steps < 0) {
                  actors[actorIndex].steps = 0;
               } else {
                  actors[actorIndex].steps = 1;
               }

               script.progress = 0;
            }

            if(actors[actorIndex].steps == 0) {
               int point = (start + script.progress) % (Actor.paths[path].length >> 1);
               byte targetCol = Actor.paths[path][point << 1];
               byte targetRow = Actor.paths[path][(point << 1) + 1];
               // Column differences are closed before row differences. Directions: 3 lowers the
               // column, 1 raises it, 2 lowers the row, 0 raises it.
               if(targetCol - actors[actorIndex].col < 0) {
                  actors[actorIndex].dir = 3;
                  actors[actorIndex].steps = actors[actorIndex].col - targetCol;
                  if(!actors[actorIndex].tryMove(4)) {
                     actors[actorIndex].steps = 0;
                  }
               } else if(targetCol - actors[actorIndex].col > 0) {
                  actors[actorIndex].dir = 1;
                  actors[actorIndex].steps = targetCol - actors[actorIndex].col;
                  if(!actors[actorIndex].tryMove(4)) {
                     actors[actorIndex].steps = 0;
                  }
               } else if(targetRow - actors[actorIndex].row < 0) {
                  actors[actorIndex].dir = 2;
                  actors[actorIndex].steps = actors[actorIndex].row - targetRow;
                  if(!actors[actorIndex].tryMove(4)) {
                     actors[actorIndex].steps = 0;
                  }
               } else if(targetRow - actors[actorIndex].row > 0) {
                  actors[actorIndex].dir = 0;
                  actors[actorIndex].steps = targetRow - actors[actorIndex].row;
                  if(!actors[actorIndex].tryMove(4)) {
                     actors[actorIndex].steps = 0;
                  }
               } else {
                  ++script.progress;
               }

               if(script.progress >= Actor.paths[path].length >> 1) {
                  ++script.cursor;
                  script.progress = -1;
                  actors[actorIndex].steps = -1;
                  continue;
               }

               actors[actorIndex].updateFrames();
            }
            continue;
         }
         // Queues a task of kind taskKind on the target, unless the target already has one. If
         // another actor is running that kind, a new FrameList sharing the same frames is appended
         // so each run keeps its own cursor. Otherwise the task at index taskKind is queued and
         // rewound.
         case 2: {
            int target = resolveOperand(op[1]);
            int taskKind = resolveOperand(op[2]);
            boolean running = false;
            int actor = actors.length;

            while(--actor >= 0) {
               int entry = actors[actor].pending.size;

               while(--entry >= 0) {
                  if(tasks[actors[actor].pending.items[entry]].kind == taskKind) {
                     if(actor == target) {
                        target = -1;
                     }

                     running = true;
                     break;
                  }
               }
            }

            if(target >= 0) {
               if(running) {
                  FrameList copy = new FrameList(taskKind);
                  copy.frames = tasks[taskKind].frames;
                  addTask(copy);
                  actors[target].pending.insertAt(tasks.length - 1, actors[target].pending.size);
               } else {
                  actors[target].pending.insertAt(taskKind, actors[target].pending.size);
                  tasks[taskKind].cursor = 0;
               }
            }

            ++script.cursor;
            continue;
         }
         case 3: {
            int target = resolveOperand(op[1]);
            actors[target].releaseCells();
            ++script.cursor;
            continue;
         }
         case 8:
            ++script.cursor;
            continue;
         case 9:
            // Only counted while skipping: opens one more nesting level, so the matching op 10
            // does not end the skip too early.
            if(script.skipMode != 0) {
               ++script.skipDepth;
               script.skipMode = 2;
            }

            ++script.cursor;
            continue;
         case 10:
            // Modes 2 and 3 close one level. Once the depth reaches 0 the skip ends, including a
            // plain mode 1 skip begun by a failed test.
            if(script.skipMode == 2 || script.skipMode == 3) {
               --script.skipDepth;
            }

            if(script.skipDepth == 0) {
               script.skipMode = 0;
            } else {
               script.skipMode = 2;
            }

            ++script.cursor;
            continue;
         // Skips the following ops when the target finds no collider, or when the collider is type
         // 27 with a negative first frame.
         case 11: {
            int target = resolveOperand(op[1]);
            int collider = actors[target].findCollider(1, op[2] & 255);
            if(collider < 0) {
               script.skipMode = 1;
            } else if(actors[collider].typeIndex == 27 && actors[collider].frameIdx[0] < 0) {
               script.skipMode = 1;
            }

            ++script.cursor;
            continue;
         }
         case 12:
            if(actors[actorIndex].findCollider(2, op[1] & 255) < 0) {
               script.skipMode = 1;
            }

            ++script.cursor;
            continue;
         case 13:
            // activeSlot takes the first operand only when the second is exactly 1.
            if(op[2] == 1) {
               activeSlot = op[1] & 255;
            } else {
               activeSlot = -1;
            }

            ++script.cursor;
            continue;
         case 14:
            // Register writes go to the shared FrameList.lookup array, which all scripts see. Byte
            // arithmetic wraps, e.g. 127 + 1 becomes -128.
            FrameList.lookup[op[1] & 255] = op[2];
            ++script.cursor;
            continue;
         case 15: {
            int amount = resolveOperand(op[2]);
            FrameList.lookup[op[1] & 255] += amount;
            ++script.cursor;
            continue;
         }
         case 16: {
            int amount = resolveOperand(op[2]);
            FrameList.lookup[op[1] & 255] -= amount;
            ++script.cursor;
            continue;
         }
         // Applies to every actor of the given type, resetting the phase so the new cycle starts
         // from its beginning.
         case 17: {
            int type = op[1] & 255;
            int actor = actors.length;

            while(--actor >= 0) {
               if(actors[actor].typeIndex == type) {
                  actors[actor].layerCycles[op[2]] = op[3];
                  actors[actor].layerPhases[op[2]] = 0;
                  actors[actor].updateFrames();
               }
            }

            ++script.cursor;
            continue;
         }
         // Starts a move only if the target is not already moving (steps <= 0), then waits,
         // keeping the cursor, until its steps reach 0 and resets them to -1.
         case 19: {
            int target = resolveOperand(op[1]);
            if(script.progress == -1 && actors[target].steps <= 0) {
               script.progress = 0;
               actors[target].steps = op[3] & 255;
            }

            if(actors[target].steps > 0) {
               actors[target].tryMove(op[2]);
            }

            if(actors[target].steps == 0) {
               ++script.cursor;
               script.progress = -1;
               actors[target].steps = -1;
            }
            continue;
         }
         case 21:
            if(actors[actorIndex].findCollider(0, op[1] & 255) < 0) {
               script.skipMode = 1;
            }

            ++script.cursor;
            continue;
         // Ops 22, 25, 26 and 69 compare register op[1] with op[2], or with register 255 when
         // op[2] is 255. The following ops run only if register == value (22), > value (25), <
         // value (26) or != value (69).
         case 22: {
            byte value = op[2];
            if((value & 255) == 255) {
               value = FrameList.lookup[255];
            }

            if(FrameList.lookup[op[1] & 255] != value) {
               script.skipMode = 1;
            }

            ++script.cursor;
            continue;
         }
         case 23: {
            int target = resolveOperand(op[1]);
            // The phase slot is chosen by the operand and the actor's moving value, two slots per
            // operand. Phases are stored times 4, matching the << 2 compare in op 30.
            actors[target].layerPhases[(op[2] << 1) + actors[target].moving] = (byte)(op[3] << 2);
            actors[target].updateFrames();
            ++script.cursor;
            continue;
         }
         case 24:
            // With mode 2 this closes a level and, at depth 0, resumes. Any other state, including
            // a run with no skip, opens a level and skips with mode 3 until op 10 brings the depth
            // back to 0.
            if(script.skipMode == 2) {
               --script.skipDepth;
            }

            if(script.skipDepth == 0 && script.skipMode == 2) {
               script.skipMode = 0;
            } else {
               ++script.skipDepth;
               script.skipMode = 3;
            }

            ++script.cursor;
            continue;
         case 25: {
            byte value = op[2];
            if((value & 255) == 255) {
               value = FrameList.lookup[255];
            }

            if(FrameList.lookup[op[1] & 255] <= value) {
               script.skipMode = 1;
            }

            ++script.cursor;
            continue;
         }
         case 26: {
            byte value = op[2];
            if((value & 255) == 255) {
               value = FrameList.lookup[255];
            }

            if(FrameList.lookup[op[1] & 255] >= value) {
               script.skipMode = 1;
            }

            ++script.cursor;
            continue;
         }
         case 28: {
            int found = actors[actorIndex].findInFront(1, op[1] & 255);
            if(found >= 0) {
               FrameList.lookup[255] = (byte)found;
            } else {
               script.skipMode = 1;
            }

            ++script.cursor;
            continue;
         }
         case 29: {
            int target = resolveOperand(op[1]);
            int flags = resolveOperand(op[2]);
            actors[target].flags = flags;
            ++script.cursor;
            continue;
         }
         case 30: {
            int target = resolveOperand(op[1]);
            if(actors[target].layerPhases[0] != (op[2] & 255) << 2) {
               script.skipMode = 1;
            }

            ++script.cursor;
            continue;
         }
         // The cursor is already past this op while GameCanvas.handleEvent runs.
         case 31:
            ++script.cursor;
            GameCanvas.handleEvent(op[1] & 255);
            continue;
         case 32:
            script.cursor = -1;
            continue;
         // Waits a number of calls. With N = 3: first call 3 to 2, second 1, third 0 and the
         // cursor advances. N of 0 or 1 finishes on the first call.
         case 33:
            if(script.progress == -1) {
               script.progress = resolveOperand(op[1]);
            }

            if(script.progress > 0) {
               --script.progress;
            }

            if(script.progress == 0) {
               ++script.cursor;
               script.progress = -1;
            }
            continue;
         case 35: {
            int target = resolveOperand(op[1]);
            int found = actors[target].findInFront(2, op[2] & 255);
            if(found >= 0) {
               FrameList.lookup[255] = (byte)found;
            } else {
               script.skipMode = 1;
            }

            ++script.cursor;
            continue;
         }
         case 36: {
            int target = resolveOperand(op[1]);
            if(actors[target].dir != op[2]) {
               script.skipMode = 1;
            }

            ++script.cursor;
            continue;
         }
         case 37: {
            int target = resolveOperand(op[1]);
            FrameList.lookup[op[2] & 255] = (byte)(actors[target].col - actors[actorIndex].col);
            ++script.cursor;
            continue;
         }
         case 38: {
            int target = resolveOperand(op[1]);
            FrameList.lookup[op[2] & 255] = (byte)(actors[target].row - actors[actorIndex].row);
            ++script.cursor;
            continue;
         }
         case 39: {
            int source = op[1] & 255;
            if(source == 254) {
               FrameList.lookup[op[2] & 255] = (byte)actorIndex;
            } else {
               FrameList.lookup[op[2] & 255] = FrameList.lookup[source];
            }

            ++script.cursor;
            continue;
         }
         case 40: {
            int target = resolveOperand(op[1]);
            int dir = resolveOperand(op[2]);
            if(actors[target].dir != dir) {
               actors[target].dir = dir;
               actors[target].updateFrames();
            }

            ++script.cursor;
            continue;
         }
         // Operand 253 returns the camera to the cursor. The cursor is first seeded from the focus
         // actor's position so the view does not jump.
         case 41: {
            int target = resolveOperand(op[1]);
            if(target == 253) {
               if(focusUnit >= 0) {
                  cursorX = actors[focusUnit].col * 12 + actors[focusUnit].subCol;
                  cursorY = actors[focusUnit].row * 12 + actors[focusUnit].subRow;
                  cursorLayer = actors[focusUnit].offset;
               }

               focusUnit = -1;
            } else {
               focusUnit = target;
            }

            ++script.cursor;
            continue;
         }
         // Pans the cursor toward a cell and layer at 12 * speed >> 4 units per call on each axis,
         // clamping at the target. Example: speed 4 moves 3 units per call, speed 16 one full
         // cell. The cursor stays on this op until all three axes arrive.
         case 43: {
            int targetX = (op[1] & 255) * 12;
            int targetY = (op[2] & 255) * 12;
            int targetLayer = op[3] & 255;
            int speed = op[4] & 255;
            if(script.progress == -1) {
               script.progress = 0;
               if(focusUnit >= 0) {
                  cursorX = actors[focusUnit].col * 12 + actors[focusUnit].subCol;
                  cursorY = actors[focusUnit].row * 12 + actors[focusUnit].subRow;
                  cursorLayer = actors[focusUnit].offset;
               }

               focusUnit = -1;
            }

            boolean arrived = true;
            if(cursorX < targetX) {
               cursorX += 12 * speed >> 4;
               if(cursorX >= targetX) {
                  cursorX = targetX;
               } else {
                  arrived = false;
               }
            } else if(cursorX > targetX) {
               cursorX -= 12 * speed >> 4;
               if(cursorX <= targetX) {
                  cursorX = targetX;
               } else {
                  arrived = false;
               }
            }

            if(cursorY < targetY) {
               cursorY += 12 * speed >> 4;
               if(cursorY >= targetY) {
                  cursorY = targetY;
               } else {
                  arrived = false;
               }
            } else if(cursorY > targetY) {
               cursorY -= 12 * speed >> 4;
               if(cursorY <= targetY) {
                  cursorY = targetY;
               } else {
                  arrived = false;
               }
            }

            if(cursorLayer < targetLayer) {
               cursorLayer += 12 * speed >> 4;
               if(cursorLayer >= targetLayer) {
                  cursorLayer = targetLayer;
               } else {
                  arrived = false;
               }
            } else if(cursorLayer > targetLayer) {
               cursorLayer -= 12 * speed >> 4;
               if(cursorLayer <= targetLayer) {
                  cursorLayer = targetLayer;
               } else {
                  arrived = false;
               }
            }

            if(arrived) {
               script.progress = -1;
               ++script.cursor;
            }
            continue;
         }
         case 45: {
            int target = resolveOperand(op[1]);
            int value = resolveOperand(op[3]);
            actors[target].layerCycles[op[2]] = (byte)value;
            actors[target].layerPhases[op[2]] = 0;
            ++script.cursor;
            continue;
         }
         // Removes the highest-indexed pending entry of that kind. Example: size 4 with a match at
         // 1 leaves size 3 and shifts entries 2 and 3 down to 1 and 2.
         case 47: {
            int target = resolveOperand(op[1]);
            int taskKind = resolveOperand(op[2]);
            int entry = actors[target].pending.size;

            while(--entry >= 0) {
               if(tasks[actors[target].pending.items[entry]].kind != taskKind) {
                  continue;
               }

               if(--actors[target].pending.size - entry > 0) {
                  System.arraycopy(actors[target].pending.items, entry + 1, actors[target].pending.items, entry, actors[target].pending.size - entry);
               }
               break;
            }

            ++script.cursor;
            continue;
         }
         case 48: {
            int target = resolveOperand(op[1]);
            actors[target].pending = new IntList(0);
            ++script.cursor;
            continue;
         }
         case 49: {
            // Caps the remaining steps at 1 without stopping a move already in progress.
            int target = resolveOperand(op[1]);
            if(actors[target].steps > 1) {
               actors[target].steps = 1;
            }

            ++script.cursor;
            continue;
         }
         case 50: {
            int target = resolveOperand(op[1]);
            byte assigned = (byte)assignCell(target, actors[target].col + actors[target].row * mapWidth);
            if(assigned >= 0) {
               actors[target].cellIds = new byte[]{assigned};
            }

            ++script.cursor;
            continue;
         }
         // Ops 51 and 52 pause (skipMode 4) and resume (0) another task by its position in the
         // target's pending list; an out-of-range position is ignored.
         case 51: {
            int target = resolveOperand(op[1]);
            int entry = resolveOperand(op[2]);
            if(entry < actors[target].pending.size) {
               tasks[actors[target].pending.items[entry]].skipMode = 4;
            }

            ++script.cursor;
            continue;
         }
         case 52: {
            int target = resolveOperand(op[1]);
            int entry = resolveOperand(op[2]);
            if(entry < actors[target].pending.size) {
               tasks[actors[target].pending.items[entry]].skipMode = 0;
            }

            ++script.cursor;
            continue;
         }
         case 58: {
            int target = resolveOperand(op[1]);
            actors[target].steps = op[3] & 255;
            actors[target].tryMove(op[2]);
            ++script.cursor;
            continue;
         }
         case 60: {
            int target = resolveOperand(op[1]);
            FrameList.lookup[op[2] & 255] = (byte)actors[target].row;
            ++script.cursor;
            continue;
         }
         case 62: {
            int target = resolveOperand(op[1]);
            FrameList.lookup[op[2] & 255] = (byte)actors[target].flags;
            ++script.cursor;
            continue;
         }
         case 64: {
            int target = resolveOperand(op[1]);
            FrameList.lookup[op[2] & 255] = (byte)actors[target].typeIndex;
            ++script.cursor;
            continue;
         }
         // Restarts the script from its first op within the same call. lastCursor is reset so that
         // cursor 1 is not taken as an op that left the cursor in place.
         case 65:
            script.skipDepth = 0;
            script.progress = -1;
            script.skipMode = 0;
            script.cursor = 1;
            lastCursor = 0;
            continue;
         case 66:
            // Stores a value from 0 to op[2] - 1. op[2] must be non-zero, since % by zero throws
            // ArithmeticException.
            FrameList.lookup[op[1] & 255] = (byte)Math.abs(new Random().nextInt() % (op[2] & 255));
            ++script.cursor;
            continue;
         case 67: {
            // line of sight between two actors within a range
            int from = resolveOperand(op[1]);
            // Fails, skipping the next ops, when the squared distance exceeds the range in
            // register op[3]. For example range 5 rejects dx 4, dy 4, since 32 > 25. Otherwise the
            // line is traced between the two actors' tops.
            int to = resolveOperand(op[2]);
            byte range = FrameList.lookup[op[3] & 255];
            currentActor = actors[from];
            int col = currentActor.col;
            int row = currentActor.row;
            int fromHeight = currentActor.offset + Actor.typeData[currentActor.typeIndex * 6];
            currentActor = actors[to];
            int toCol = currentActor.col;
            int toRow = currentActor.row;
            int dx = toCol - col;
            int dy = toRow - row;
            if(dx * dx + dy * dy > range * range) {
               script.skipMode = 1;
               ++script.cursor;
               continue;
            }

            int toHeight = currentActor.offset + Actor.typeData[currentActor.typeIndex * 6];
            int rise = toHeight - fromHeight;
            int absDx;
            int stepX;
            if(dx >= 0) {
               absDx = dx;
               stepX = 1;
            } else {
               absDx = -dx;
               stepX = -1;
            }

            int absDy;
            int stepY;
            if(dy >= 0) {
               absDy = dy;
               stepY = mapWidth;
            } else {
               absDy = -dy;
               stepY = -mapWidth;
            }

            // Bresenham walk on the longer axis from one cell after the source to one cell before
            // the target, so adjacent or identical cells always pass. The error grows by twice the
            // minor delta and wraps by twice the major one.
            int rowBase = row * mapWidth;
            int error = 0;
            trace: {
               if(absDx >= absDy) {
                  int errorStep = absDy << 1;
                  int errorWrap = absDx << 1;
                  int remaining = absDx;
                  int lineHeight;
                  int groundHeight;

                  do {
                     if(--remaining <= 0) {
                        break trace;
                     }

                     col += stepX;
                     error += errorStep;
                     if(error >= absDx) {
                        error -= errorWrap;
                        rowBase += stepY;
                     }

                     // Line height is interpolated back from the target. Example: heights 10 to 22
                     // with dx 4 give rise 12; at the first step, remaining 3 yields 22 - 3 * 12 /
                     // 4 = 13.
                     lineHeight = toHeight - remaining * rise / absDx;
                     int tile = grid[col + rowBase];
                     // Any queued actor with flag bit 8 clear whose top rises above the line
                     // blocks it. The tile beneath the Block is then measured like a plain tile.
                     if(tile == -2) {
                        int cellIndex = findCell(col + rowBase);
                        int count = cells[cellIndex].queue.size;

                        for(int entry = 0; entry < count; ++entry) {
                           currentActor = actors[cells[cellIndex].queue.items[entry]];
                           if((currentActor.flags & 8) == 0 && currentActor.offset + Actor.typeData[currentActor.typeIndex * 6] > lineHeight) {
                              script.skipMode = 1;
                              break trace;
                           }
                        }

                        tile = cells[cellIndex].kind & 255;
                     }

                     int parts = codeParts[tile].length;
                     groundHeight = codeBases[tile];
                     int part = parts;

                     while(--part >= 0) {
                        groundHeight += codeTable[(codeParts[tile][part] & 255) * 6 + 3] & 255;
                     }
                  } while(groundHeight <= lineHeight);

                  // Reached only when the do-while ended because the ground rose above the line.
                  script.skipMode = 1;
               } else {
                  int errorStep = absDx << 1;
                  int errorWrap = absDy << 1;
                  int remaining = absDy;

                  scan:
                  while(--remaining > 0) {
                     rowBase += stepY;
                     error += errorStep;
                     if(error >= absDy) {
                        error -= errorWrap;
                        col += stepX;
                     }

                     int lineHeight = toHeight - remaining * rise / absDy;
                     int tile = grid[col + rowBase];
                     if(tile == -2) {
                        int cellIndex = findCell(col + rowBase);
                        int count = cells[cellIndex].queue.size;

                        for(int entry = 0; entry < count; ++entry) {
                           currentActor = actors[cells[cellIndex].queue.items[entry]];
                           if((currentActor.flags & 8) == 0 && currentActor.offset + Actor.typeData[currentActor.typeIndex * 6] > lineHeight) {
                              script.skipMode = 1;
                              break scan;
                           }
                        }

                        tile = cells[cellIndex].kind & 255;
                     }

                     int parts = codeParts[tile].length;
                     int groundHeight = codeBases[tile];
                     int part = parts;

                     while(--part >= 0) {
                        groundHeight += codeTable[(codeParts[tile][part] & 255) * 6 + 3] & 255;
                     }

                     if(groundHeight > lineHeight) {
                        script.skipMode = 1;
                        break;
                     }
                  }
               }
            }

            ++script.cursor;
            continue;
         }
         // Sets the cursor to a cell and layer and releases any focus actor, with no panning.
         case 68:
            cursorX = (op[1] & 255) * 12;
            cursorY = (op[2] & 255) * 12;
            cursorLayer = op[3] & 255;
            focusUnit = -1;
            ++script.cursor;
            continue;
         case 69: {
            byte value = op[2];
            if((value & 255) == 255) {
               value = FrameList.lookup[255];
            }

            if(FrameList.lookup[op[1] & 255] == value) {
               script.skipMode = 1;
            }

            ++script.cursor;
            continue;
         }
         // op[2] is used unmasked as the pending index. Register 255 gets that task's kind, or -1
         // when there is no such entry.
         case 70: {
            int target = resolveOperand(op[1]);
            if(op[2] < actors[target].pending.size) {
               FrameList.lookup[255] = (byte)tasks[actors[target].pending.items[op[2]]].kind;
            } else {
               FrameList.lookup[255] = -1;
            }

            ++script.cursor;
            continue;
         }
         case 71: {
            int target = resolveOperand(op[1]);
            int type = resolveOperand(op[2]);
            // Re-initialises the actor as a new type, keeping its column, row, offset and id.
            actors[target].init(actors[target].col, actors[target].row, actors[target].offset, actors[target].id, type);
            ++script.cursor;
            continue;
         }
         case 72: {
            int target = resolveOperand(op[1]);
            FrameList.lookup[255] = actors[target].layerCycles[op[2]];
            ++script.cursor;
            continue;
         }
         case 73: {
            int target = resolveOperand(op[1]);
            actors[target].speed = op[2];
            ++script.cursor;
            continue;
         }
         case 76:
            if(actors[actorIndex].findInFront(3, op[1] & 255) < 0) {
               script.skipMode = 1;
            }

            ++script.cursor;
            continue;
         // Skips the next ops when any Block the target occupies holds another actor as well.
         case 77: {
            int target = resolveOperand(op[1]);
            int index = actors[target].cellIds.length;

            while(--index >= 0) {
               if(cells[actors[target].cellIds[index]].queue.size > 1) {
                  script.skipMode = 1;
                  break;
               }
            }

            ++script.cursor;
            continue;
         }
         // An unknown opcode leaves the cursor in place, so the loop stops and each later call
         // stops at the same op.
         default:
            continue;
         }
      }

      // After op 32 the cursor returns to 0, so the next call starts the script afresh with reset
      // state.
      if(script.cursor < 0) {
         script.cursor = 0;
      }

   }

   // 255 reads the lookup register, 254 means the actor running the script
   private static final int resolveOperand(int operand) {
      // The raw byte is read unsigned, and any other value passes through unchanged: byte -3
      // becomes 253, which op 41 treats specially.
      int value = operand & 255;
      if(value == 255) {
         value = FrameList.lookup[255];
      } else if(value == 254) {
         value = scriptOwner;
      }

      return value;
   }

   static {
      // Allocates every pool entry up front, so assignCell and findCell can use cells[i] without
      // null checks.
      int index = cells.length;

      while(--index >= 0) {
         cells[index] = new Block();
      }

   }
}
