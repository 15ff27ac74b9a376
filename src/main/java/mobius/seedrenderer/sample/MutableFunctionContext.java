package mobius.seedrenderer.sample;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * A {@link DensityFunction.FunctionContext} whose position is set in place, so a probe loop builds
 * no garbage. An instance belongs to one thread.
 */
public final class MutableFunctionContext implements DensityFunction.FunctionContext {
    private int x;
    private int y;
    private int z;

    /** Moves the context to a block position and returns it, ready to hand to {@code compute}. */
    public MutableFunctionContext set(int blockX, int blockY, int blockZ) {
        this.x = blockX;
        this.y = blockY;
        this.z = blockZ;
        return this;
    }

    @Override
    public int blockX() {
        return x;
    }

    @Override
    public int blockY() {
        return y;
    }

    @Override
    public int blockZ() {
        return z;
    }
}
