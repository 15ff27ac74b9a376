// Stand-in for Minecraft's DensityFunction: a field over block positions, with a visitor to rebuild trees of them.
package net.minecraft.world.level.levelgen;

/** A density field: positive is solid. Trees of these are rebuilt bottom-up through {@link #mapAll}. */
public interface DensityFunction {

    double compute(FunctionContext context);

    /** A lower bound on every value {@link #compute} can return. */
    double minValue();

    /** An upper bound on every value {@link #compute} can return. */
    double maxValue();

    /** Rebuilds this tree with every child mapped first, then this node passed to the visitor. */
    DensityFunction mapAll(Visitor visitor);

    /** The position a function is evaluated at. */
    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    /** A fixed position. */
    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }

    /** Maps each node of a tree as {@link #mapAll} reaches it. */
    interface Visitor {
        DensityFunction apply(DensityFunction function);
    }

    /** A leaf: mapping it only hands it to the visitor. */
    interface SimpleFunction extends DensityFunction {
        @Override
        default DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }
    }
}
