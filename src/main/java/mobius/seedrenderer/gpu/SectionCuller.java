package mobius.seedrenderer.gpu;

import java.nio.IntBuffer;
import java.nio.LongBuffer;

import mobius.seedrenderer.SeedRenderer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryUtil;

/**
 * GPU-driven section culling.
 *
 * <p>This is a reimplementation of DH's {@code AdjShadedCuller}, not a new culling
 * idea, so for a given input its output is judged against the reference rather than
 * by looking at matching images.
 *
 * <p>It emits data quads directly. There is no tuning margin: a face is either correct
 * or missing, and a wrongly rejected face shows up as a hole.
 *
 * <p><b>The integration contract:</b>
 * <ul>
 *   <li>Input is a {@code long[]} of datapoints per column, stride <em>slices</em>.
 *       Unwritten slots are zero.</li>
 *   <li>{@code uCaveCullingMaxY} is a floor for the adjacent column's top, used only
 *       on section borders. It is set to {@code Integer.MIN_VALUE}.</li>
 *   <li>In: one long per datapoint, decoded by {@link DhDataFormat}.
 *       Out: 8-word records.</li>
 * </ul>
 *
 * <p><b>Edge neighbours.</b> When a column sits on a section border its north, south,
 * west or east neighbour lives in an adjacent section. Only the row of that section's
 * columns facing this one is uploaded, as the {@code Neighbours} buffer, located per
 * direction by {@code uNeighbourBase}. Absent neighbours pass {@code -1} and the face is
 * emitted at full light, which is deliberately conservative: an overdrawn face is
 * invisible, a missing one is a hole.
 */
public final class SectionCuller implements AutoCloseable {

    /** Matches the shader's {@code local_size_x}. */
    private static final int GROUP_SIZE = 256;

    // Binding points, fixed because the shader hardcodes them.
    static final int BINDING_DATA = 0;
    /**
     * These numbers must match the binding qualifiers in source(); change both together.
     */
    static final int BINDING_NEIGHBOURS = 1;
    static final int BINDING_QUADS = 2;
    static final int BINDING_COUNTS = 3;
    /** Reserved; the shader declares no buffer here, but it is cleared on unbind. */
    private static final int BINDING_VOID = 4;

    private final ComputeProgram program;

    private int dataBuffer;
    private int neighbourBuffer;
    private int quadBuffer;
    private int countBuffer;
    private int voidBuffer;

    /**
     * Bytes are records * 8 * 4. With 4 slices that is 524288 records, or 16 MiB.
     */
    private int quadCapacity;   // records the quad buffer can hold
    /**
     * Capacities are in longs and only grow, so same-size or smaller uploads skip glBufferData.
     * close() resets them to 0.
     */
    private int dataCapacityLongs;
    private int neighbourCapacityLongs;

    /** Nanoseconds the last kernel took on the GPU, read back from a timer query. */
    private long lastKernelNanos;
    private int timerQuery;

    private SectionCuller(ComputeProgram program) {
        this.program = program;
    }

    /** @return the culler, or {@code null} if the shader failed to build. */
    public static SectionCuller create() {
        ComputeProgram program = ComputeProgram.compile("seedgen/cull", source());
        return program == null ? null : new SectionCuller(program);
    }

    /**
     * %d becomes GROUP_SIZE and %s the preamble, which supplies dpLow, dpHigh, dpDepth, dpHeight,
     * dpBlock and dpSky. The %% pairs come out as % after formatting. idx(x, z, slice) =
     * (x*64+z)*slices+slice. For example x=1, z=2, slices=4, slice=3 gives 267, which sits at
     * uints 534 and 535. Word 7 of a record packs sky into bits 0..3 and block into bits 4..7: sky
     * 15 with block 3 gives 63.
     */
    private static String source() {
        return """
               #version 430
               layout(local_size_x = %d) in;

               layout(std430, binding = 0) readonly buffer Data       { uint data[]; };
               layout(std430, binding = 1) readonly buffer Neighbours { uint neighbour[]; };
               layout(std430, binding = 2) writeonly buffer Quads     { uint quads[]; };
               layout(std430, binding = 3) buffer Counts              { uint quadCount; uint overflow; };

               uniform int uSlices;
               uniform int uQuadLimit;
               uniform int uDetailLevel;
               uniform int uCaveCullingMaxY;
               uniform int uNeighbourSlices[4];
               uniform int uNeighbourBase[4];   // datapoint offset; -1 when that neighbour is absent

               %s

               uint nbLow(uint i)  { return neighbour[i * 2u]; }
               uint nbHigh(uint i) { return neighbour[i * 2u + 1u]; }

               uint idx(int x, int z, int slice, int slices) {
                   return uint((x * 64 + z) * slices + slice);
               }

               // hasZeroHeight tests bits 8..31 together -- minY AND maxY -- not minY alone.
               bool zeroHeight(uint lo) { return (lo >> 8) == 0u; }
               bool exists(uint lo, uint hi) { return (lo | hi) != 0u; }
               int  dpMaterial(uint hi) { return int((hi >> 28) & 0xFu); }
               bool dpOpaque(uint hi) { return ((hi >> 24) & 0xFu) == 15u; }

               const int MAX_SEG = 24;
               const int SKYLIGHT_COVERED = -1;
               const int MAX_MC_LIGHT = 15;
               const int AIR_MATERIAL = 14;

               void emit(int x, int y, int z, int wEW, int wNS, uint colour,
                         int dir, int sky, int block) {
                   uint slot = atomicAdd(quadCount, 1u);
                   if (slot >= uint(uQuadLimit)) { atomicAdd(overflow, 1u); return; }
                   uint o = slot * 8u;
                   quads[o + 0u] = uint(x);
                   quads[o + 1u] = uint(y);
                   quads[o + 2u] = uint(z);
                   quads[o + 3u] = uint(wEW);
                   quads[o + 4u] = uint(wNS);
                   quads[o + 5u] = colour;
                   quads[o + 6u] = uint(dir);
                   quads[o + 7u] = (uint(sky) & 15u) | ((uint(block) & 15u) << 4);
               }

               // applyLightToRangeAndPopulateNewSgements: split at the range boundaries, take
               // min(applied, existing) across the overlap, leave the rest alone.
               void applyLightToRange(inout int segStart[MAX_SEG], inout int segEnd[MAX_SEG],
                                      inout int segLight[MAX_SEG], inout int count,
                                      int rangeStart, int rangeEnd, int lightToApply) {
                   int nStart[MAX_SEG]; int nEnd[MAX_SEG]; int nLight[MAX_SEG];
                   int kept = 0;
                   for (int i = 0; i < count; i++) {
                       int st = segStart[i], en = segEnd[i], li = segLight[i];
                       if (en <= rangeStart || st >= rangeEnd) {
                           if (kept < MAX_SEG) { nStart[kept] = st; nEnd[kept] = en; nLight[kept] = li; kept++; }
                           continue;
                       }
                       if (st < rangeStart && kept < MAX_SEG) {
                           nStart[kept] = st; nEnd[kept] = rangeStart; nLight[kept] = li; kept++;
                       }
                       if (kept < MAX_SEG) {
                           nStart[kept] = max(st, rangeStart);
                           nEnd[kept]   = min(en, rangeEnd);
                           nLight[kept] = min(lightToApply, li);
                           kept++;
                       }
                       if (en > rangeEnd && kept < MAX_SEG) {
                           nStart[kept] = rangeEnd; nEnd[kept] = en; nLight[kept] = li; kept++;
                       }
                   }
                   for (int i = 0; i < kept; i++) {
                       segStart[i] = nStart[i]; segEnd[i] = nEnd[i]; segLight[i] = nLight[i];
                   }
                   count = kept;
               }

               void main() {
                   uint tid = gl_GlobalInvocationID.x;
                   if (tid >= uint(64 * 64 * uSlices)) return;

                   int slice = int(tid) %% uSlices;
                   int col   = int(tid) / uSlices;
                   int relX  = col / 64;
                   int relZ  = col %% 64;

                   // A column is skipped outright when its first datapoint is missing or zero-height.
                   uint c0lo = dpLow(idx(relX, relZ, 0, uSlices));
                   uint c0hi = dpHigh(idx(relX, relZ, 0, uSlices));
                   if (!exists(c0lo, c0hi) || zeroHeight(c0lo)) return;

                   // The vertical loop *breaks* at the first invalid datapoint, so anything below one
                   // is never reached. A thread has to prove every datapoint above it was valid.
                   for (int i = 0; i < slice; i++) {
                       uint plo = dpLow(idx(relX, relZ, i, uSlices));
                       uint phi = dpHigh(idx(relX, relZ, i, uSlices));
                       if (!exists(plo, phi) || zeroHeight(plo)) return;
                   }

                   uint lo = dpLow(tid);
                   uint hi = dpHigh(tid);
                   if (!exists(lo, hi) || zeroHeight(lo)) return;

                   int yMin = dpDepth(lo);
                   int ySize = dpHeight(lo) - yMin;
                   if (ySize <= 0) return;

                   // "never let air render, air is only used for holding sky/block light data"
                   if (dpMaterial(hi) == AIR_MATERIAL) return;

                   // Quads carry block coordinates, not column indices: minCornerBlockX works out
                   // to relX << detailLevel once the detail-1 special case and the half-width
                   // subtraction cancel.
                   int blockWidth = 1 << uDetailLevel;
                   int blockMinX = relX << uDetailLevel;
                   int blockMinZ = relZ << uDetailLevel;
                   int yMax = yMin + ySize;
                   int block = dpBlock(lo);

                   // bottomData is the next datapoint down, or nothing past the end of the column.
                   uint botLo = 0u, botHi = 0u;
                   if (slice + 1 < uSlices) {
                       botLo = dpLow(idx(relX, relZ, slice + 1, uSlices));
                       botHi = dpHigh(idx(relX, relZ, slice + 1, uSlices));
                   }
                   // Over the void the colour is forced opaque, so such a face is never treated as
                   // transparent even when its own alpha says otherwise.
                   bool overVoid = !exists(botLo, botHi);
                   bool inputTransparent = !overVoid && !dpOpaque(hi);

                   // compass order NORTH, SOUTH, WEST, EAST -> DH face indices 2, 3, 4, 5.
                   ivec2 step[4] = ivec2[4](ivec2(0, -1), ivec2(0, 1), ivec2(-1, 0), ivec2(1, 0));
                   int faceId[4] = int[4](2, 3, 4, 5);

                   for (int d = 0; d < 4; d++) {
                       // SOUTH is emitted at maxZ and EAST at maxX; the others at the min corner.
                       int quadX = (d == 3) ? (blockMinX + blockWidth) : blockMinX;
                       int quadZ = (d == 1) ? (blockMinZ + blockWidth) : blockMinZ;

                       int nx = relX + step[d].x;
                       int nz = relZ + step[d].y;
                       bool inside = nx >= 0 && nx < 64 && nz >= 0 && nz < 64;

                       int adjCount = inside ? uSlices : uNeighbourSlices[d];
                       int adjBase = -1;
                       if (inside) {
                           adjBase = int(idx(nx, nz, 0, uSlices));
                       } else if (uNeighbourBase[d] >= 0) {
                           // A neighbouring section is only ever reached from a column on the
                           // border, and only the single row of its columns that faces us -- 64 of
                           // its 4096. Uploading the whole thing meant shipping eight megabytes a
                           // dispatch to read a hundred and twenty kilobytes of it, which cost more
                           // than the meshing it was supposed to replace. Only that row is sent
                           // now, indexed by position along the shared edge: x for the two
                           // z-facing sides, z for the two x-facing ones.
                           int edge = (d < 2) ? relX : relZ;
                           adjBase = uNeighbourBase[d] + edge * adjCount;
                       }

                       // No adjacent render source: DH still draws the face, at full light.
                       if (adjBase < 0 || adjCount == 0) {
                           emit(quadX, yMin, quadZ, blockWidth, ySize, hi, faceId[d],
                                MAX_MC_LIGHT, block);
                           continue;
                       }

                       uint a0lo = inside ? dpLow(uint(adjBase))  : nbLow(uint(adjBase));
                       if (zeroHeight(a0lo)) {
                           emit(quadX, yMin, quadZ, blockWidth, ySize, hi, faceId[d],
                                MAX_MC_LIGHT, block);
                           continue;
                       }

                       int segStart[MAX_SEG]; int segEnd[MAX_SEG]; int segLight[MAX_SEG];
                       segStart[0] = yMin; segEnd[0] = yMax; segLight[0] = MAX_MC_LIGHT;
                       int count = 1;

                       // Deliberate overdraw on section borders so a finer LOD replacing a coarser
                       // one cannot open holes; DH's own comment says as much.
                       bool onBorder = (d == 2 && quadX == 0)
                                    || (d == 0 && quadZ == 0)
                                    || (d == 3 && quadX == blockWidth * 64)
                                    || (d == 1 && quadZ == blockWidth * 64);

                       for (int a = 0; a < adjCount; a++) {
                           uint alo = inside ? dpLow(uint(adjBase + a))  : nbLow(uint(adjBase + a));
                           uint ahi = inside ? dpHigh(uint(adjBase + a)) : nbHigh(uint(adjBase + a));
                           int adjMinY = dpDepth(alo);
                           int adjMaxY = dpHeight(alo);
                           if (!exists(alo, ahi) || zeroHeight(alo) || yMax <= adjMinY) {
                               continue;
                           }

                           int adjSky = dpSky(alo);

                           uint abLo = 0u, abHi = 0u;
                           if (a + 1 < adjCount) {
                               abLo = inside ? dpLow(uint(adjBase + a + 1))  : nbLow(uint(adjBase + a + 1));
                               abHi = inside ? dpHigh(uint(adjBase + a + 1)) : nbHigh(uint(adjBase + a + 1));
                           }
                           bool adjOverVoid = !exists(abLo, abHi);
                           bool adjTransparent = !adjOverVoid && !dpOpaque(ahi);

                           int lightToApply;
                           if (!adjTransparent) {
                               bool isLit = adjSky != 0 || dpBlock(alo) != 0;
                               bool useAdjLighting = onBorder && isLit && adjMaxY >= uCaveCullingMaxY;
                               lightToApply = useAdjLighting ? adjSky : SKYLIGHT_COVERED;
                           } else {
                               // A transparent neighbour does not cover this face; it lends the sky
                               // light of whatever sits below it.
                               lightToApply = dpSky(abLo);
                           }

                           applyLightToRange(segStart, segEnd, segLight, count,
                                             adjMinY, adjMaxY, lightToApply);

                           // Overhang between this datapoint and the one above it. getYMin of an
                           // empty datapoint is 0, so the comparison simply fails at index 0.
                           int aboveMinY = 0;
                           if (a != 0) {
                               uint ulo = inside ? dpLow(uint(adjBase + a - 1)) : nbLow(uint(adjBase + a - 1));
                               aboveMinY = dpDepth(ulo);
                           }
                           if (adjMaxY < aboveMinY) {
                               applyLightToRange(segStart, segEnd, segLight, count,
                                                 adjMaxY, aboveMinY, adjSky);
                           }
                       }

                       // Negative light means covered, and those faces are never drawn.
                       for (int i = 0; i < count; i++) {
                           int h = segEnd[i] - segStart[i];
                           if (inputTransparent && segLight[i] != MAX_MC_LIGHT) {
                               continue;
                           }
                           if (segLight[i] >= 0 && h > 0) {
                               emit(quadX, segStart[i], quadZ, blockWidth, h, hi,
                                    faceId[d], segLight[i], block);
                           }
                       }
                   }
               }
               """.formatted(GROUP_SIZE, DhDataFormat.glslPreamble());
    }


    /**
     * Culls one section into {@code slot}. Returns without waiting for the GPU; the
     * counters are not read back here.
     *
     * @param neighbourData the facing row of each neighbouring section, located per
     *        direction (N, S, W, E) by {@code neighbourBase}.
     */
    public void dispatchInto(AsyncCullBatch slot, long sectionPos, long[] sectionData, int slices,
                             int detailLevel, long[] neighbourData, int[] neighbourBase, int[] neighbourSlices) {
        // Only the input buffers are made here. Output is bounded by slot.capacity(), which goes
        // to the shader as uQuadLimit, and not by quadCapacity.
        ensureInputBuffers();
        dataCapacityLongs = upload(dataBuffer, BINDING_DATA, sectionData, dataCapacityLongs);
        neighbourCapacityLongs = upload(neighbourBuffer, BINDING_NEIGHBOURS, neighbourData, neighbourCapacityLongs);

        // Quad budget for this dispatch: 32 per datapoint. Anything past the slot's
        // capacity is counted by the shader as overflow, not written.
        int wantedQuads = 64 * 64 * slices * 32;
        // glUniform* applies to the program in use, so use() must come before the uniform calls
        // below.
        program.use();
        slot.begin(sectionPos, wantedQuads);

        GL20.glUniform1i(GL20.glGetUniformLocation(program.id(), "uSlices"), slices);
        GL20.glUniform1i(GL20.glGetUniformLocation(program.id(), "uQuadLimit"), slot.capacity());
        GL20.glUniform1i(GL20.glGetUniformLocation(program.id(), "uDetailLevel"), detailLevel);
        // With MIN_VALUE, adjMaxY >= uCaveCullingMaxY always holds. A lit opaque neighbour on a
        // border therefore always lends its own sky light.
        GL20.glUniform1i(GL20.glGetUniformLocation(program.id(), "uCaveCullingMaxY"), Integer.MIN_VALUE);
        // Arrays in N, S, W, E order, four entries each. A base counts datapoints into
        // neighbourData, and -1 means absent. A northern row at base 0 with 3 slices puts column
        // relX=10 at datapoint 30.
        GL20.glUniform1iv(GL20.glGetUniformLocation(program.id(), "uNeighbourBase"), neighbourBase);
        GL20.glUniform1iv(GL20.glGetUniformLocation(program.id(), "uNeighbourSlices"), neighbourSlices);

        // One thread per datapoint. 4096 is a multiple of 256, so this gives exactly 16 groups per
        // slice. The rounding up only matters if GROUP_SIZE stops dividing 4096.
        int threads = 64 * 64 * slices;
        program.dispatch((threads + GROUP_SIZE - 1) / GROUP_SIZE, 1, 1);
        slot.markDispatched();

        // No counter readback and no glFinish: nothing here waits on the GPU. The
        // shader's quad limit keeps it from writing past the slot.
        GL20.glUseProgram(0);
    }

    /** Creates the input, quad and counter buffers on first use. */
    private void ensureInputBuffers() {
        // dataBuffer == 0 doubles as "not created yet"; close() sets it back to 0.
        if (dataBuffer == 0) {
            this.dataBuffer = GL15.glGenBuffers();
            this.neighbourBuffer = GL15.glGenBuffers();
            this.quadBuffer = GL15.glGenBuffers();
            this.countBuffer = GL15.glGenBuffers();
        }
    }

    /**
     * @param neighbourData the facing row of each neighbouring section, located per
     *                      direction (N, S, W, E) by {@code neighbourBase}.
     * @return the emitted quads, 8 ints each, or {@code null} if the quad buffer
     *         overflowed.
     */
    public IntBuffer cull(long[] sectionData, int slices, int detailLevel, long[] neighbourData,
                          int[] neighbourBase, int[] neighbourSlices) {
        // Must run before the uploads, because it also grows the quad buffer to fit this slice
        // count.
        ensureBuffers(sectionData.length, neighbourData.length, slices);

        dataCapacityLongs = upload(dataBuffer, BINDING_DATA, sectionData, dataCapacityLongs);
        neighbourCapacityLongs = upload(neighbourBuffer, BINDING_NEIGHBOURS, neighbourData, neighbourCapacityLongs);

        // The counters are cleared on the host every call. They live in their own buffer,
        // so uQuadLimit is the full capacity of the quad buffer.
        IntBuffer counters = MemoryUtil.memAllocInt(2);
        try {
            counters.put(0, 0).put(1, 0);
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, countBuffer);
            // Re-specifying the buffer from the zeroed host ints is what resets both counters for
            // this call.
            GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, counters, GL15.GL_DYNAMIC_READ);
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, BINDING_COUNTS, countBuffer);
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, BINDING_QUADS, quadBuffer);

            program.use();
            GL20.glUniform1i(GL20.glGetUniformLocation(program.id(), "uSlices"), slices);
            // The limit is in records, so emit() never writes past quadCapacity * 8 uints.
            GL20.glUniform1i(GL20.glGetUniformLocation(program.id(), "uQuadLimit"), quadCapacity);
            GL20.glUniform1iv(GL20.glGetUniformLocation(program.id(), "uNeighbourBase"), neighbourBase);
            GL20.glUniform1iv(GL20.glGetUniformLocation(program.id(), "uNeighbourSlices"), neighbourSlices);

            GL20.glUniform1i(GL20.glGetUniformLocation(program.id(), "uDetailLevel"), detailLevel);
            GL20.glUniform1i(GL20.glGetUniformLocation(program.id(), "uCaveCullingMaxY"), Integer.MIN_VALUE);

            int threads = 64 * 64 * slices;
            int groups = (threads + GROUP_SIZE - 1) / GROUP_SIZE;

            // Created once on first use and deleted in close().
            if (this.timerQuery == 0) {
                this.timerQuery = GL15.glGenQueries();
            }
            // The timer brackets only the dispatch, not the uploads or the readback.
            GL15.glBeginQuery(GL33.GL_TIME_ELAPSED, this.timerQuery);
            program.dispatch(groups, 1, 1);
            GL15.glEndQuery(GL33.GL_TIME_ELAPSED);

            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, countBuffer);
            // Reads back into the same two ints that cleared the counters.
            GL15.glGetBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, counters);

            // quadCount also counts attempts past the limit, so it is only a true record count
            // once overflow is known to be 0.
            int emitted = counters.get(0);
            int overflowed = counters.get(1);
            if (overflowed > 0) {
                // The output is incomplete, so none of it is returned.
                SeedRenderer.LOGGER.warn("SeedGen GPU: quad buffer overflowed by {} — raising the cap", overflowed);
                // The timer result is not read on this path, so lastKernelNanos keeps its previous
                // value. The finally block still frees the counters and unbinds.
                return null;
            }
            // GL_QUERY_RESULT blocks until the GPU has a result for the query.
            this.lastKernelNanos = GL33.glGetQueryObjecti64(this.timerQuery, GL15.GL_QUERY_RESULT);

            // The caller owns this buffer and must release it with MemoryUtil.memFree.
            IntBuffer quads = MemoryUtil.memAllocInt(emitted * 8);
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, quadBuffer);
            GL15.glGetBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, quads);
            return quads;
        } finally {
            MemoryUtil.memFree(counters);
            // Runs on every exit, including the null return and exceptions.
            unbind();
        }
    }

    private void ensureBuffers(int dataLongs, int neighbourLongs, int slices) {
        if (this.dataBuffer == 0) {
            this.dataBuffer = GL15.glGenBuffers();
            this.neighbourBuffer = GL15.glGenBuffers();
            this.voidBuffer = GL15.glGenBuffers();
            this.quadBuffer = GL15.glGenBuffers();
            this.countBuffer = GL15.glGenBuffers();
        }
        // Room for 32 quads per datapoint, each record 8 words of 4 bytes. The buffer
        // only ever grows.
        int wanted = 64 * 64 * slices * 32;
        if (wanted > this.quadCapacity) {
            this.quadCapacity = wanted;
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, this.quadBuffer);
            // The long cast matters for large slice counts. At 512 slices, 67108864 records * 32
            // bytes is 2^31, past int range.
            GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, (long) this.quadCapacity * 8 * Integer.BYTES, GL15.GL_DYNAMIC_READ);
        }
    }

    /** Uploads a {@code long[]} as a {@code uint[]} (lo at [2i], hi at [2i+1], little-endian). */
    private int upload(int buffer, int binding, long[] values, int capacityLongs) {
        // A zero-length buffer is an error in GL and a real possibility here, since
        // neighbours can be absent. A single spare long keeps the binding valid.
        int count = Math.max(1, values.length);
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, buffer);
        // glBufferData discards the old contents, but the upload below rewrites from offset 0
        // anyway.
        if (count > capacityLongs) {
            capacityLongs = count;
            GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, (long) capacityLongs * Long.BYTES, GL15.GL_DYNAMIC_DRAW);
        }
        LongBuffer staging = MemoryUtil.memAllocLong(count);
        try {
            // flip() sets the limit to values.length, so only real values are sent. For an empty
            // array nothing is written, and the spare long keeps whatever it held before.
            staging.put(values, 0, values.length).flip();
            GL15.glBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, staging);
        } finally {
            MemoryUtil.memFree(staging);
        }
        // Bound after the data is in place, at the binding the shader reads from.
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, binding, buffer);
        return capacityLongs;
    }

    /** Leaves no SSBO binding behind for whatever draws next. */
    private static void unbind() {
        // Runs through 0..4, so the reserved binding is cleared too.
        for (int binding = BINDING_DATA; binding <= BINDING_VOID; binding++) {
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, binding, 0);
        }
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
        GL20.glUseProgram(0);
    }

    /** GPU nanoseconds the last {@link #cull} spent in its kernel. */
    public long lastKernelNanos() {
        return this.lastKernelNanos;
    }

    /** Returns {@code glGetError}; 0 is the only good answer from a compute dispatch. */
    public static int lastError() {
        // Returns one pending error flag and clears it; call it repeatedly until it returns 0 to
        // drain them all.
        return GL11.glGetError();
    }

    @Override
    public void close() {
        if (this.timerQuery != 0) {
            GL15.glDeleteQueries(this.timerQuery);
            this.timerQuery = 0;
        }
        // All deletes hang on dataBuffer. GL silently ignores a buffer name of 0.
        if (this.dataBuffer != 0) {
            GL15.glDeleteBuffers(this.dataBuffer);
            GL15.glDeleteBuffers(this.neighbourBuffer);
            GL15.glDeleteBuffers(this.quadBuffer);
            GL15.glDeleteBuffers(this.countBuffer);
            GL15.glDeleteBuffers(this.voidBuffer);
            this.dataBuffer = 0;
            this.dataCapacityLongs = 0;
            this.neighbourCapacityLongs = 0;
            this.quadCapacity = 0;
        }
        // The program is closed whether or not any buffers were ever made.
        this.program.close();
    }
}
