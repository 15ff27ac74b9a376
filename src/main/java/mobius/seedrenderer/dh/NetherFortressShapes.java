package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A Nether fortress laid out as nether brick boxes: a crossing at its start, bridges running out from it in the four
 * directions, further crossings where they meet, and closed rooms at their ends.
 *
 * <p>Every piece shares one deck height. Rooms and crossings are carried on solid brick down to the floor; a bridge
 * only on piers at both ends of each of its segments, so the open spans between piers hang over the lava.
 */
public final class NetherFortressShapes {
    /** Bridges are five blocks wide, like the vanilla ones. */
    static final int BRIDGE_HALF_WIDTH = 2;

    /** A bridge is built of segments this long, each with a pier at both ends. */
    static final int SEGMENT = 19;

    /** How far along a segment each end pier reaches. */
    static final int PIER = 3;

    /** Crossings are 7 by 7. */
    static final int CROSSING_HALF = 3;

    /** Rooms are 13 by 13. */
    static final int ROOM_HALF = 6;

    /** Height of a room's walls above its deck; the top block is the roof. */
    static final int ROOM_HEIGHT = 7;

    /** Height of the railings along bridge edges and crossing rims. */
    static final int RAIL_HEIGHT = 2;

    /** Thickness of every deck below its walking level. */
    static final int DECK = 2;

    /** No piece lies farther than this from the fortress's start, on either axis. */
    public static final int MAX_REACH = 112;

    /** Crossings beyond this depth of the piece tree end their bridges in rooms. */
    private static final int MAX_DEPTH = 2;

    /** Chance of each further bridge leaving a crossing. */
    private static final float BRANCH_CHANCE = 0.6f;

    // Piece kinds, in the order they win where pieces meet.
    private static final int BRIDGE_X = 0;
    private static final int BRIDGE_Z = 1;
    private static final int CROSSING = 2;
    private static final int ROOM = 3;

    private static final int[] STEP_X = {1, 0, -1, 0};
    private static final int[] STEP_Z = {0, 1, 0, -1};

    private NetherFortressShapes() {}

    /** One laid-out fortress: its walking level, its bounding box and its pieces. */
    public static final class Fortress {
        /** Walking level of every deck; the deck's blocks lie just below it. */
        final int deckY;
        final int minX;
        final int minZ;
        final int maxX;
        final int maxZ;
        /** Five ints per piece: minX, minZ, maxX, maxZ (inclusive) and kind. */
        private final int[] pieces;

        private Fortress(int deckY, int[] pieces) {
            this.deckY = deckY;
            this.pieces = pieces;
            int lowX = Integer.MAX_VALUE, lowZ = Integer.MAX_VALUE;
            int highX = Integer.MIN_VALUE, highZ = Integer.MIN_VALUE;
            for (int i = 0; i < pieces.length; i += 5) {
                lowX = Math.min(lowX, pieces[i]);
                lowZ = Math.min(lowZ, pieces[i + 1]);
                highX = Math.max(highX, pieces[i + 2]);
                highZ = Math.max(highZ, pieces[i + 3]);
            }
            this.minX = lowX;
            this.minZ = lowZ;
            this.maxX = highX;
            this.maxZ = highZ;
        }

        /** Lowest block of the decks, the cover's base when unsupported. */
        int bottom() {
            return deckY - DECK;
        }
    }

    /**
     * Lays out a fortress from its start at {@code (centreX, centreZ)}, with every choice drawn from {@code random}.
     */
    static Fortress layout(Random random, int centreX, int centreZ, int deckY) {
        List<int[]> pieces = new ArrayList<>();
        addCrossing(pieces, random, centreX, centreZ, -1, 0, centreX, centreZ);
        int[] flat = new int[pieces.size() * 5];
        for (int i = 0; i < pieces.size(); i++) {
            System.arraycopy(pieces.get(i), 0, flat, i * 5, 5);
        }
        return new Fortress(deckY, flat);
    }

    /**
     * A crossing and the bridges leaving it, except back the way it was reached ({@code from}, or -1 at the start).
     */
    private static void addCrossing(
            List<int[]> pieces, Random random, int x, int z, int from, int depth, int startX, int startZ) {
        pieces.add(box(x, z, CROSSING_HALF, CROSSING_HALF, CROSSING));
        for (int dir = 0; dir < 4; dir++) {
            // The start always sends out its first bridge, so no fortress is a lone crossing.
            boolean first = depth == 0 && dir == 0;
            if (dir == (from + 2 & 3) && from >= 0 || !first && random.nextFloat() >= BRANCH_CHANCE) {
                continue;
            }
            int segments = 1 + random.nextInt(3);
            int length = segments * SEGMENT;
            // A bridge runs from just outside the crossing to the next piece's edge.
            int near = CROSSING_HALF + 1;
            boolean room = depth >= MAX_DEPTH || random.nextInt(3) == 0;
            int half = room ? ROOM_HALF : CROSSING_HALF;
            int endX = x + STEP_X[dir] * (near + length + half);
            int endZ = z + STEP_Z[dir] * (near + length + half);
            // A branch that would leave the fortress's reach is not built.
            if (Math.abs(endX - startX) + half > MAX_REACH || Math.abs(endZ - startZ) + half > MAX_REACH) {
                continue;
            }
            int fromX = x + STEP_X[dir] * near, toX = x + STEP_X[dir] * (near + length - 1);
            int fromZ = z + STEP_Z[dir] * near, toZ = z + STEP_Z[dir] * (near + length - 1);
            boolean alongX = STEP_X[dir] != 0;
            pieces.add(new int[] {
                alongX ? Math.min(fromX, toX) : x - BRIDGE_HALF_WIDTH,
                alongX ? z - BRIDGE_HALF_WIDTH : Math.min(fromZ, toZ),
                alongX ? Math.max(fromX, toX) : x + BRIDGE_HALF_WIDTH,
                alongX ? z + BRIDGE_HALF_WIDTH : Math.max(fromZ, toZ),
                alongX ? BRIDGE_X : BRIDGE_Z
            });
            if (room) {
                pieces.add(box(endX, endZ, ROOM_HALF, ROOM_HALF, ROOM));
            } else {
                addCrossing(pieces, random, endX, endZ, dir, depth + 1, startX, startZ);
            }
        }
    }

    private static int[] box(int x, int z, int halfX, int halfZ, int kind) {
        return new int[] {x - halfX, z - halfZ, x + halfX, z + halfZ, kind};
    }

    /** Offset of the piece that wins at a column, or -1 where the fortress does not reach. */
    private static int pieceAt(Fortress fortress, int x, int z) {
        if (x < fortress.minX || x > fortress.maxX || z < fortress.minZ || z > fortress.maxZ) {
            return -1;
        }
        int[] p = fortress.pieces;
        int best = -1;
        for (int i = 0; i < p.length; i += 5) {
            if (x >= p[i] && x <= p[i + 2] && z >= p[i + 1] && z <= p[i + 3] && (best < 0 || p[i + 4] > p[best + 4])) {
                best = i;
            }
        }
        return best;
    }

    /** Whether any piece of the fortress stands over the column. */
    static boolean covers(Fortress fortress, int x, int z) {
        return pieceAt(fortress, x, z) >= 0;
    }

    /** One above the fortress's highest block in the column, or {@link Integer#MIN_VALUE} where it does not reach. */
    static int topAt(Fortress fortress, int x, int z) {
        int at = pieceAt(fortress, x, z);
        return at < 0 ? Integer.MIN_VALUE : fortress.deckY + wallHeight(fortress.pieces, at, x, z);
    }

    /**
     * Whether the column carries solid brick from the deck down to the floor: all of a room or crossing, and a
     * bridge's piers at both ends of each segment.
     */
    public static boolean supportsAt(Fortress fortress, int x, int z) {
        int at = pieceAt(fortress, x, z);
        if (at < 0) {
            return false;
        }
        int[] p = fortress.pieces;
        int kind = p[at + 4];
        if (kind == CROSSING || kind == ROOM) {
            return true;
        }
        // Measured from the bridge's own start, so every segment has its piers in the same places.
        int along = kind == BRIDGE_X ? x - p[at] : z - p[at + 1];
        int inSegment = along % SEGMENT;
        return inSegment < PIER || inSegment >= SEGMENT - PIER;
    }

    /**
     * Blocks above the deck in a column of a piece: the railing along a bridge's edges and a crossing's rim (open
     * where bridges meet it), a room's full walls, and the roof over a room's inside (returned as the room's height).
     */
    private static int wallHeight(int[] p, int at, int x, int z) {
        int kind = p[at + 4];
        boolean edgeX = x == p[at] || x == p[at + 2];
        boolean edgeZ = z == p[at + 1] || z == p[at + 3];
        switch (kind) {
            case BRIDGE_X:
                return edgeZ ? RAIL_HEIGHT : 0;
            case BRIDGE_Z:
                return edgeX ? RAIL_HEIGHT : 0;
            case CROSSING: {
                // The rim is open over the bridge's width in the middle of each side.
                int centreX = (p[at] + p[at + 2]) / 2;
                int centreZ = (p[at + 1] + p[at + 3]) / 2;
                boolean gap = Math.abs(x - centreX) <= BRIDGE_HALF_WIDTH || Math.abs(z - centreZ) <= BRIDGE_HALF_WIDTH;
                return (edgeX || edgeZ) && !gap ? RAIL_HEIGHT : 0;
            }
            default:
                return ROOM_HEIGHT;
        }
    }

    /**
     * Writes the fortress's blocks in a column over {@code [fromY, toY)}, with air between them, and returns where the
     * blocks stopped. A supported column is solid brick from {@code fromY} (the floor under it) up to the deck.
     */
    public static int emit(
            ColumnWriter column,
            Fortress fortress,
            boolean supported,
            int x,
            int z,
            int fromY,
            int toY,
            int minY,
            IDhApiBlockStateWrapper brick,
            IDhApiBlockStateWrapper air,
            IDhApiBiomeWrapper biome,
            int blockLight,
            int skyLight) {
        int at = pieceAt(fortress, x, z);
        if (at < 0 || toY <= fromY) {
            return fromY;
        }
        int deckY = fortress.deckY;
        int[] p = fortress.pieces;
        boolean rim = p[at + 4] != ROOM || x == p[at] || x == p[at + 2] || z == p[at + 1] || z == p[at + 3];
        // Two brick runs: the deck (down to the floor when supported), then what stands on it. Rims and
        // railings stand on the deck; inside a room only the roof is brick, with air under it.
        int[] runs = {supported ? fromY : fortress.bottom(), deckY,
            rim ? deckY : deckY + ROOM_HEIGHT - 1, deckY + wallHeight(p, at, x, z)};
        int cursor = fromY;
        for (int i = 0; i < runs.length; i += 2) {
            int start = Math.max(cursor, runs[i]);
            int end = Math.min(toY, runs[i + 1]);
            if (end <= start) {
                continue;
            }
            // Air fills any gap under the brick.
            if (start > cursor) {
                column.add(cursor - minY, start - minY, air, biome, blockLight, skyLight);
            }
            column.add(start - minY, end - minY, brick, biome, blockLight, skyLight);
            cursor = end;
        }
        return cursor;
    }
}
