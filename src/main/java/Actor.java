/**
 * Models one movable object on a tile map: its cell position, its progress toward the next cell in
 * twelfths, its vertical offset and fall speed, and its per-layer animation state. tryMove checks
 * the neighbouring cell with probeCell, claims it through LevelEngine.assignCell and starts a
 * move. Each tick then calls advance, which steps the sub-cell counters to the cell boundary,
 * releases the cell left behind and lets fall settle the actor on the highest surface under it.
 * Per-type constants come from the shared typeData table in six-byte records, and animation frames
 * come from the shared cycles table. Queued script tasks in pending run at the end of every tick.
 */
public final class Actor {
    public int id;
    public int flags;
    public int typeIndex;
    public int col;
    public int row;
    public int offset;
    /**
     * Progress toward the next column and row in twelfths (0..12), measured from col,row. A move
     * toward lower col or row starts at 12 and counts down to 0.
     */
    public int subCol;
    public int subRow;
    public int dir;
    /**
     * Cells still to walk in lastDir. init sets -1, and advance only decrements it, so a negative
     * count never reaches 0 there; the actor then stops after each cell and its flags are not
     * reset.
     */
    public int steps;
    public int speed;
    /**
     * Signed number of ticks needed to cross one cell. dx is set for directions 0 and 2 and drives
     * subRow; dy is set for directions 1 and 3 and drives subCol (see advance).
     */
    public int dx;
    public int dy;
    /**
     * Two slots per animation layer: slot 2n for standing and 2n+1 for moving. A phase is an
     * offset into the layer's cycle and advances by 4, one entry per facing.
     */
    public byte[] layerPhases;
    /**
     * 0 while standing and 1 during a move; it also selects the odd or even animation slot, and
     * tryMove refuses while it is 1.
     */
    public int moving;
    /**
     * Indices into LevelEngine.cells that this actor is registered in: one while standing and two
     * while crossing a boundary. The cell at col,row is always first.
     */
    public byte[] cellIds;
    /**
     * Cycle index into cycles for each slot, laid out like layerPhases.
     */
    public byte[] layerCycles;
    public byte[] frameIdx;
    /**
     * Vertical speed. fall lowers it by 4 on each call while the actor is unsupported, and sets it
     * to 0 on landing.
     */
    public int dz;
    /**
     * Task indices into LevelEngine.tasks, run on every tick.
     */
    public IntList pending = new IntList(0);
    public int lastDir;

    /**
     * Working variables for fall; each call overwrites them before use.
     */
    int tileIdx;
    int tileCount;
    int runningPos;
    int entryOffset;
    int segLen;
    int segType;
    int segDist;
    int segFlag;
    int otherCount;
    int otherEnd;
    int baseIdx;
    int stopLimit;
    /**
     * Six bytes per actor type: [0] vertical extent, [1] how far above offset a surface may lie
     * and still be stepped onto, [2] speed, [3] default flags, [4] animation layer count, [5]
     * first frame index.
     */
    public static byte[] typeData;
    public static byte[][] paths;
    /**
     * Animation sequences in groups of four entries, one per facing. Each entry is either a frame
     * offset added to typeData[5] or -1 for no frame.
     */
    public static byte[][] cycles;

    /**
     * Reads speed, flags and layer count from the type record and puts every slot at cycle 0 and
     * phase 0. cellIds is not touched here, yet tryMove reads cellIds[0], so the actor must be
     * registered in a cell before it moves.
     */
    protected final void init(int col, int row, int offset, int id, int typeIndex) {
        this.col = col;
        this.row = row;
        this.offset = offset;
        this.typeIndex = typeIndex;
        int base = this.typeIndex * 6;
        this.speed = typeData[base + 2];
        this.flags = typeData[base + 3];
        byte cycleCount = typeData[base + 4];
        this.id = id;
        this.dir = 0;
        // Two slots per layer: a layer count of 3 gives six slots (0..5) and three frame indices.
        this.layerCycles = new byte[cycleCount << 1];
        this.layerPhases = new byte[cycleCount << 1];
        this.frameIdx = new byte[cycleCount];
        for (int i = this.layerPhases.length; --i >= 0;) {
            this.layerCycles[i] = 0;
            this.layerPhases[i] = 0;
        }
        updateFrames();
        this.steps = -1;
    }

    /**
     * Starts a one-cell move and returns true, or returns false without starting one when already
     * moving or when the target is blocked. Direction 4 means the current facing and 5 its
     * opposite (dir 1 gives (1+2)&3 = 3). Directions 0..3 step row+1, col+1, row-1 and col-1,
     * while 6 and 7 keep the cell and set dz to rise or sink.
     */
    protected final boolean tryMove(int direction) {
        int dx;
        int dy;
        if (direction == 4) direction = dir;
        else if (direction == 5) direction = dir + 2 & 3;

        if (moving == 1) return false;

        dx = 0;
        dy = 0;
        switch (direction) {
            case 0: dy = 1; break;
            case 1: dx = 1; break;
            case 2: dy = -1; break;
            case 3: dx = -1; break;
        }

        // probeCell may set a pushable neighbour moving as a side effect, even when this move is
        // then refused below.
        int probe = probeCell(col + dx, row + dy, direction);

        // Flag 0x20 lets the actor enter cells that report no reachable surface.
        if (probe == -999 && (flags & 0x20) == 0) return false;
        // Type 0, early in a rise (dz between 1 and 8), may not enter a cell whose surface is at
        // or above its current offset.
        if (typeIndex == 0 && dz != 0 && dz <= 8 && probe >= offset) return false;

        // For directions 0 and 1, col,row stay put and the new cell becomes cellIds[1]. For 2 and
        // 3, col,row move at once, the counter starts at 12 and the new cell goes first, so
        // cellIds[0] remains the cell at col,row. A negative assignCell result leaves cellIds as
        // it was.
        switch (direction) {
            case 0: {
                byte nextCell = (byte)LevelEngine.assignCell(id, col + (row + 1) * LevelEngine.mapWidth);
                if (nextCell >= 0) cellIds = new byte[]{cellIds[0], nextCell};
                break;
            }
            case 1: {
                byte nextCell = (byte)LevelEngine.assignCell(id, col + 1 + row * LevelEngine.mapWidth);
                if (nextCell >= 0) cellIds = new byte[]{cellIds[0], nextCell};
                break;
            }
            case 2: {
                subRow = 12;
                row--;
                byte nextCell = (byte)LevelEngine.assignCell(id, col + row * LevelEngine.mapWidth);
                if (nextCell >= 0) cellIds = new byte[]{nextCell, cellIds[0]};
                break;
            }
            case 3: {
                subCol = 12;
                col--;
                byte nextCell = (byte)LevelEngine.assignCell(id, col + row * LevelEngine.mapWidth);
                if (nextCell >= 0) cellIds = new byte[]{nextCell, cellIds[0]};
                break;
            }
        }

        // The row axis gets dx and the column axis gets dy, matching how advance pairs dx with
        // subRow. A speed of 5 gives 3 ticks per cell.
        dx = 0;
        dy = 0;
        switch (direction) {
            case 0: dx = speed - 2; break;
            case 1: dy = speed - 2; break;
            case 2: dx = -(speed - 2); break;
            case 3: dy = -(speed - 2); break;
            case 6: dz = speed - 2; break;
            case 7: dz = -(speed - 2); break;
        }
        this.dx = dx;
        this.dy = dy;
        this.moving = 1;
        // dir is not changed here, so advance and fall read the move's direction from lastDir.
        lastDir = direction;
        return true;
    }

    /**
     * Removes this actor from every cell it occupies and leaves cellIds empty. Block.release frees
     * any cell whose queue becomes empty.
     */
    protected final void releaseCells() {
        for (int i = cellIds.length; --i >= 0;) {
            LevelEngine.cells[cellIds[i]].release(id);
        }
        cellIds = new byte[0];
    }

    // Returns the surface height reachable in the given cell, or -999 when it is blocked or off the map.
    protected final int probeCell(int checkCol, int checkRow, int direction) {
        if (checkCol < 0 || checkRow < 0 || checkCol >= LevelEngine.mapWidth || checkRow >= LevelEngine.mapHeight) return -999;
        int base = typeIndex * 6;
        int idx = checkRow * LevelEngine.mapWidth + checkCol;
        // A grid value of -2 marks a cell held by a dynamic block; its tile kind and its actors
        // then come from LevelEngine.cells.
        byte kind = LevelEngine.grid[idx];
        int result = -999;

        if (kind == -2) {
            int bi = LevelEngine.findCell(idx);
            if (bi >= 0) {
                Block block = LevelEngine.cells[bi];
                kind = block.kind;
                // Actors with flag 8 ignore other actors and are themselves ignored.
                if ((flags & 8) == 0) {
                    // Each overlapping actor overwrites result, so the one met last (queue index 0
                    // side) sets the surface unless an earlier one blocked outright.
                    for (int i = block.queue.size; --i >= 0;) {
                        int otherId = block.queue.items[i];
                        Actor other;
                        if (otherId == id) continue;
                        other = LevelEngine.actors[otherId];
                        // Vertical overlap test. This actor at offset 10 with extent 12 against
                        // another at 0 with extent 12 gives dist 10, which lies inside (-12, 12),
                        // so they overlap.
                        int dist = offset - other.offset;
                        // Flag 4 marks a pushable actor, except that type 0 never pushes type 22.
                        // An actor that can't be pushed becomes a surface at its top, and that top
                        // must be within this actor's climb allowance.
                        if (dist > -typeData[base + 0] && dist < typeData[other.typeIndex * 6 + 0] && (other.flags & 8) == 0) {
                            // Pushable actors are shoved in the same direction when possible.
                            if ((other.flags & 4) != 0 && (typeIndex != 0 || typeIndex == 0 && other.typeIndex != 22)) {
                                // The pushed actor moves at this actor's speed; its own speed is
                                // put back only when the push fails.
                                int origSpeed = other.speed;
                                other.speed = speed;
                                if (!other.tryMove(direction)) {
                                    other.speed = origSpeed;
                                    // A pushable actor that can't move counts like a fixed one:
                                    // its top becomes the surface.
                                    result = other.offset + typeData[other.typeIndex * 6 + 0];
                                    if (offset + typeData[base + 1] < result) return -999;
                                }
                            } else {
                                if (offset + typeData[base + 1] < other.offset + typeData[other.typeIndex * 6 + 0]) return -999;
                                result = other.offset + typeData[other.typeIndex * 6 + 0];
                            }
                        }
                    }
                }
            }
        }

        int kindIdx = kind & 0xFF;
        // A surface set by an actor wins over the tiles. A negative kind with no such surface is
        // impassable and returns -999.
        if (result != -999 || kind < 0) return result;

        // Walks the cell's tile stack upward from codeBases[kind]. Each codeTable record is six
        // bytes: [3] height, [4] shape and [5] orientation.
        int tileCount = LevelEngine.codeParts[kindIdx].length;
        int tileOffset = LevelEngine.codeBases[kindIdx];
        for (int ti = 0; ti < tileCount; ti++) {
            int tableBase = (LevelEngine.codeParts[kindIdx][ti] & 0xFF) * 6;
            int tileLen = LevelEngine.codeTable[tableBase + 3] & 0xFF;
            byte tileType = LevelEngine.codeTable[tableBase + 4];
            // Tiles starting at or above the actor's top can't support it, so the highest surface
            // found so far is final.
            if (tileOffset >= offset + typeData[base + 0]) return result;
            // Shape -2 is an empty gap that only adds height.
            if (tileType != -2) {
                byte tileDir = LevelEngine.codeTable[tableBase + 5];
                if (tileType > 0) {
                    // A shape above 1 is a stair of that many steps. Entering along its
                    // orientation lands on the first step, so height 12 with shape 3 gives
                    // tileOffset + 4. From another side the full top applies, unless the actor is
                    // already at or above it.
                    if (tileType > 1) {
                        if (direction != tileDir && offset < tileOffset + tileLen) result = tileOffset + tileLen;
                        else result = tileOffset + tileLen / tileType;
                    } else {
                        // Shape 1 is solid to its full top.
                        result = tileOffset + tileLen;
                    }
                } else if ((tileDir & 8) != 0) {
                    int face = tileDir >> 4;
                    if (direction == face || (direction + 1 & 3) == face || offset >= tileOffset + tileLen) result = tileOffset;
                } else if (direction != tileDir && offset < tileOffset + tileLen) {
                    result = tileOffset + tileLen;
                } else {
                    result = tileOffset;
                }
                // A surface higher than offset plus the climb allowance typeData[1] blocks the
                // move: with offset 0 and an allowance of 6, a surface at 12 returns -999.
                if (offset + typeData[base + 1] < result) return -999;
            }
            tileOffset += tileLen;
        }
        return result;
    }

    /**
     * Moves the active counter one tick: it rounds the current tick count and steps to the next
     * multiple of 12/|d|. With dy 3, subCol runs 0, 4, 8, 12; with dy -3 it runs 12, 8, 4, 0. At a
     * cell boundary it drops the cell left behind, moves col or row for directions 0 and 1, counts
     * a step, settles with fall, and either continues in lastDir while steps remain or ends the
     * move.
     */
    protected final void advance() {
        int base = typeIndex * 6;
        if (dy != 0) {
            // With dy 5 the values are 0, 2, 4, 7, 9, 12, as integer division spreads 12 twelfths
            // over five ticks.
            if (dy > 0) subCol = ((subCol * dy + 6) / 12 + 1) * 12 / dy;
            else subCol = ((subCol * dy - 6) / 12 + 1) * 12 / dy;
        } else if (dx != 0) {
            if (dx > 0) subRow = ((subRow * dx + 6) / 12 + 1) * 12 / dx;
            else subRow = ((subRow * dx - 6) / 12 + 1) * 12 / dx;
        } else if (dz != 0) {
            // Vertical moves apply the same rounding to offset, and only when dx and dy are both
            // 0.
            int v = offset * dz;
            if (v > 0) offset = ((v + 6) / 12 + 1) * 12 / dz;
            else offset = ((v - 6) / 12 + 1) * 12 / dz;
        }

        // Vertical moves end on a multiple of 12 in offset; horizontal ones end when both counters
        // are at 0 or 12.
        boolean arrived = (lastDir == 6 || lastDir == 7) ? offset % 12 == 0 : subCol % 12 == 0 && subRow % 12 == 0;
        if (arrived) {
            switch (lastDir) {
                // For directions 0 and 1 the old cell is cellIds[0] and col or row advances only
                // now. Directions 2 and 3 moved col,row in tryMove, so their old cell is
                // cellIds[1].
                case 0: {
                    byte prev = cellIds[0];
                    cellIds = new byte[]{cellIds[1]};
                    LevelEngine.cells[prev].release(id);
                    row++;
                    break;
                }
                case 1: {
                    byte prev = cellIds[0];
                    cellIds = new byte[]{cellIds[1]};
                    LevelEngine.cells[prev].release(id);
                    col++;
                    break;
                }
                case 2:
                case 3: {
                    byte next = cellIds[1];
                    cellIds = new byte[]{cellIds[0]};
                    LevelEngine.cells[next].release(id);
                    break;
                }
            }
            // Both counters return to 0, the base of the new col,row.
            subCol = 0;
            subRow = 0;
            steps--;
            if ((flags & 1) != 0) {
                // Starts at length + moving and steps down by 2, so only the current state's slots
                // are visited: with two layers and moving 1, that is slots 3 and 1. Each phase
                // jumps four entries to the next group of facings and wraps to 0 past the cycle's
                // end.
                for (int i = layerPhases.length + moving; (i -= 2) >= 0;) {
                    layerPhases[i] += 4;
                    if (layerPhases[i] >= cycles[layerCycles[i]].length) layerPhases[i] = 0;
                }
                updateFrames();
            }
            // Cleared before fall and the follow-on tryMove, because tryMove refuses while moving
            // is 1.
            moving = 0;
            fall();
            // A blocked continuation cancels the remaining steps.
            if (steps > 0 && !tryMove(lastDir)) steps = 0;
            // When a walk ends and flag 2 is clear, flags return to the type default.
            if (steps == 0 && (flags & 2) == 0) flags = typeData[base + 3];
        } else if ((flags & 1) != 0) {
            for (int i = layerPhases.length + moving; (i -= 2) >= 0;) {
                layerPhases[i] += 4;
                if (layerPhases[i] >= cycles[layerCycles[i]].length) layerPhases[i] = 0;
            }
            updateFrames();
        }
    }

    /**
     * Picks each layer's frame from the slot for the current state as cycles[cycle][dir + phase],
     * so dir 2 at phase 8 reads entry 10. A value of -1 hides the layer; any other value is added
     * to the type's first frame, typeData[5].
     */
    protected final void updateFrames() {
        for (int n = layerPhases.length >> 1; --n >= 0;) {
            byte seq = cycles[layerCycles[(n << 1) + moving]][dir + layerPhases[(n << 1) + moving]];
            if (seq == -1) {
                frameIdx[n] = -1;
            } else {
                frameIdx[n] = (byte)(typeData[typeIndex * 6 + 5] + seq);
            }
        }
    }

    /**
     * A task whose cursor has reached the end of its frames is rewound to 0 first. Only a task at
     * cursor 0 is appended, so a task partway through its frames is not queued from here.
     */
    protected final void startTask(int task) {
        if (LevelEngine.tasks[task].cursor == LevelEngine.tasks[task].frames.length) {
            LevelEngine.tasks[task].cursor = 0;
        }
        if (LevelEngine.tasks[task].cursor == 0) {
            pending.insertAt(task, pending.size);
        }
    }

    /**
     * Looks at the cell one step ahead in dir and returns -1 when that cell is off the map or
     * nothing matches. Mode 0 returns the cell index if its tile stack holds codeTable entry
     * target, and mode 3 if its kind equals target. Modes 1 and 2 return the id of an actor in
     * that cell's block that overlaps vertically and has type target or id target.
     */
    protected final int findInFront(int mode, int target) {
        int base = typeIndex * 6;
        // Local copies shadow the fields, so the actor's own position is left unchanged.
        int col = this.col;
        int row = this.row;
        switch (dir) {
            case 0: row++; break;
            case 1: col++; break;
            case 2: row--; break;
            case 3: col--; break;
        }
        if (col < 0 || row < 0 || col >= LevelEngine.mapWidth || row >= LevelEngine.mapHeight) return -1;
        int idx = row * LevelEngine.mapWidth + col;
        byte kind = LevelEngine.grid[idx];
        switch (mode) {
            case 0:
                if (kind == -2) kind = LevelEngine.cells[LevelEngine.findCell(idx)].kind;
                if (kind >= 0) {
                    for (int i = 0, n = LevelEngine.codeParts[kind].length; i < n; i++) {
                        if ((LevelEngine.codeParts[kind][i] & 0xFF) == target) return idx;
                    }
                }
                break;
            case 1:
            case 2:
                if (kind == -2) {
                    Block block = LevelEngine.cells[LevelEngine.findCell(idx)];
                    for (int i = block.queue.size; --i >= 0;) {
                        int otherId = block.queue.items[i];
                        Actor other = LevelEngine.actors[otherId];
                        // Overlap holds when the other's bottom lies in this actor's span, its top
                        // lies strictly inside that span, or this actor lies wholly within the
                        // other. Spans 0..12 and 6..18 match the first case.
                        if (offset <= other.offset && offset + typeData[base + 0] > other.offset
                                || offset < other.offset + typeData[other.typeIndex * 6 + 0]
                                && offset + typeData[base + 0] > other.offset + typeData[other.typeIndex * 6 + 0]
                                || offset > other.offset && offset + typeData[base + 0] <= other.offset + typeData[other.typeIndex * 6 + 0]) {
                            switch (mode) {
                                case 1: if (other.typeIndex == target) return otherId; break;
                                case 2: if (otherId == target) return otherId; break;
                            }
                        }
                    }
                }
                break;
            case 3:
                if (kind == -2) kind = LevelEngine.cells[LevelEngine.findCell(idx)].kind;
                if (kind == target) return idx;
                break;
        }
        return -1;
    }

    /**
     * Searches the block in cellIds[0] and returns -1 unless the actor's grid cell is a block cell
     * and cellIds is not empty. Mode 0 returns 0 when a tile with codeTable index target ends
     * exactly at offset. Modes 1 and 2 return the id of another actor of type target, or with id
     * target, that overlaps this one on all three axes.
     */
    protected final int findCollider(int mode, int target) {
        int base = typeIndex * 6;
        int idx = row * LevelEngine.mapWidth + col;
        if (LevelEngine.grid[idx] == -2 && cellIds.length > 0) {
            Block block = LevelEngine.cells[cellIds[0]];
            switch (mode) {
                case 0: {
                    byte kind = block.kind;
                    if (kind >= 0) {
                        int kindIdx = kind & 0xFF;
                        int n = LevelEngine.codeParts[kindIdx].length;
                        int pos = LevelEngine.codeBases[kindIdx];
                        int i = 0;
                        // Only tiles starting below the actor's top are checked.
                        while (i < n && pos < offset + typeData[base + 0]) {
                            int tileIdx = LevelEngine.codeParts[kindIdx][i] & 0xFF;
                            if (tileIdx == target && pos + LevelEngine.codeTable[tileIdx * 6 + 3] == offset) return 0;
                            pos += LevelEngine.codeTable[tileIdx * 6 + 3] & 0xFF;
                            i++;
                        }
                    }
                    break;
                }
                case 1:
                case 2:
                    if (block.queue.size > 1) {
                        for (int i = block.queue.size; --i >= 0;) {
                            int otherId = block.queue.items[i];
                            if (id == otherId) continue;
                            Actor other = LevelEngine.actors[otherId];
                            if ((mode == 1 ? other.typeIndex != target : otherId != target)) continue;
                            // One-cell-wide actors overlap on an axis when their positions differ
                            // by less than a cell, so the one in the lower column must have the
                            // larger subCol. Col 3 with subCol 6 against col 4 with subCol 2 (3.5
                            // against 4.17) passes.
                            if (col != other.col && (col < other.col ? subCol <= other.subCol : subCol >= other.subCol)) continue;
                            if (row != other.row && (row < other.row ? subRow <= other.subRow : subRow >= other.subRow)) continue;
                            int dist = offset - other.offset;
                            // Accepts touching spans: dist may run from minus this actor's extent
                            // to the other's extent, with both ends included.
                            if (dist < -typeData[base + 0] || dist > typeData[other.typeIndex * 6 + 0]) continue;
                            return otherId;
                        }
                    }
                    break;
            }
        }
        return -1;
    }

    // Finds the highest surface under the actor and lets it fall onto it.
    private final void fall() {
        // stopLimit collects the highest supporting height, and -999 means none.
        baseIdx = typeIndex * 6;
        stopLimit = -999;
        int i = cellIds.length;
        // i is 0 for the cell at col,row and 1 for the neighbour toward +row or +col held during a
        // move.
        while (--i >= 0) {
            Block block = LevelEngine.cells[cellIds[i]];
            tileIdx = block.kind & 0xFF;
            tileCount = LevelEngine.codeParts[tileIdx].length;
            runningPos = LevelEngine.codeBases[tileIdx];
            int t = 0;
            while (t < tileCount) {
                entryOffset = (LevelEngine.codeParts[tileIdx][t] & 0xFF) * 6;
                segLen = LevelEngine.codeTable[entryOffset + 3] & 0xFF;
                segType = LevelEngine.codeTable[entryOffset + 4];
                // Gaps and tiles starting below the actor's top count. The first solid tile at or
                // above the top ends this cell's scan.
                if (runningPos < offset + typeData[baseIdx + 0] || segType == -2) {
                    if (segType != -2) {
                        segFlag = LevelEngine.codeTable[entryOffset + 5];
                        segDist = segLen;
                        // A ramp on lastDir's axis supports part of its height. Orientations 0 and
                        // 1 count in the neighbour cell as counter × height / 12; orientations 2
                        // and 3 count in the cell at col,row as (12 − counter) × height / 12.
                        // Height 12, orientation 1 and subCol 6 give 6. Every other case counts
                        // the full height.
                        if (segType == 0) {
                            // A corner piece takes its face from the high nibble. Travelling in
                            // the face direction keeps it. Travelling opposite it, or in the
                            // direction before it (lastDir + 1 & 3 equals the face), flips bit 0
                            // to the other axis, so face 0 with lastDir 3 becomes orientation 1,
                            // measured from subCol.
                            if ((segFlag & 8) != 0) {
                                segFlag >>= 4;
                                if ((lastDir & 1) == (segFlag & 1)) {
                                    if (lastDir != segFlag) segFlag ^= 1;
                                } else if ((lastDir + 1 & 3) == segFlag) {
                                    segFlag ^= 1;
                                }
                            }
                            if ((lastDir & 1) == (segFlag & 1)) {
                                switch (segFlag) {
                                    case 0: if (i != 0) segDist = subRow * segLen / 12; break;
                                    case 1: if (i != 0) segDist = subCol * segLen / 12; break;
                                    case 2: if (i == 0) segDist = (12 - subRow) * segLen / 12; break;
                                    case 3: if (i == 0) segDist = (12 - subCol) * segLen / 12; break;
                                }
                            }
                        } else if (segType != 1 && (lastDir & 1) == (segFlag & 1)) {
                            switch (segFlag) {
                                case 0: if (i != 0) segDist = ((subRow - 1) / (12 / segType) + 1) * (segLen / segType); break;
                                case 1: if (i != 0) segDist = ((subCol - 1) / (12 / segType) + 1) * (segLen / segType); break;
                                case 2: if (i == 0) segDist = ((12 - subRow - 1) / (12 / segType) + 1) * (segLen / segType); break;
                                case 3: if (i == 0) segDist = ((12 - subCol - 1) / (12 / segType) + 1) * (segLen / segType); break;
                            }
                        }
                        if (runningPos + segDist > stopLimit) stopLimit = runningPos + segDist;
                    }
                } else {
                    // A solid tile above the head but within this tick's rise (only possible with
                    // positive dz) discards all support found so far. Setting i to -1 ends the
                    // scan after this cell's actors, and the code below then starts a fall.
                    if (runningPos < offset + dz + typeData[baseIdx + 0]) {
                        stopLimit = -999;
                        i = -1;
                    }
                    break;
                }
                runningPos += segLen;
                t++;
            }
            // Another actor supports this one when they overlap horizontally (the same one-cell
            // rule as findCollider) and this offset is above the other's bottom; the other's top
            // is then a candidate. The scan stops at the first actor whose bottom is above this
            // actor's top.
            if ((flags & 8) == 0) {
                int si = 0;
                otherCount = block.queue.size;
                while (si < otherCount) {
                    int otherId = block.queue.items[si];
                    if (otherId != id) {
                        Actor other = LevelEngine.actors[otherId];
                        if ((other.flags & 8) == 0) {
                            if (other.offset > offset + typeData[baseIdx + 0]) break;
                            if ((other.col >= col || other.subCol > subCol) && (other.col <= col || other.subCol < subCol) &&
                                (other.row >= row || other.subRow > subRow) && (other.row <= row || other.subRow < subRow)) {
                                otherEnd = other.offset + typeData[other.typeIndex * 6 + 0];
                                if (offset > other.offset && otherEnd > stopLimit) stopLimit = otherEnd;
                            }
                        }
                    }
                    si++;
                }
            }
        }
        // Flag 0x20 actors keep their height. Otherwise, with no support dz drops by 4 and the
        // actor does not move. With support at or below offset, dz drops by 4 and is applied, and
        // the actor snaps onto the support once it is at or below it: offset 20, support 12, dz 0
        // goes to 16 with dz -4, then to 8, which snaps to 12 with dz 0. Support above offset
        // lifts the actor onto it at once.
        if ((flags & 0x20) == 0) {
            if (stopLimit == -999) {
                dz -= 4;
                stopLimit = offset;
            } else {
                if (stopLimit <= offset) {
                    dz -= 4;
                    offset += dz;
                }
                if (stopLimit >= offset) {
                    offset = stopLimit;
                    dz = 0;
                }
            }
        }
    }

    /**
     * A standing actor animates its standing slots only while flag 2 is set, and always refreshes
     * its frames. A moving actor advances and then settles with fall. Pending tasks then run
     * through LevelEngine.runScript, from the last queued to the first.
     */
    protected final void tick() {
        switch (moving) {
            case 0:
                if ((flags & 2) != 0) {
                    for (int i = layerPhases.length + moving; (i -= 2) >= 0;) {
                        layerPhases[i] += 4;
                        if (layerPhases[i] >= cycles[layerCycles[i]].length) layerPhases[i] = 0;
                    }
                }
                updateFrames();
                break;
            case 1:
                advance();
                fall();
                break;
        }
        for (int i = pending.size; --i >= 0;) {
            LevelEngine.runScript(id, LevelEngine.tasks[pending.items[i]]);
        }
    }
}
