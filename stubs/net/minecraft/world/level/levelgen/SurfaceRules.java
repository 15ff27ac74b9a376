// Stand-in for Minecraft's SurfaceRules: the rules naming the blocks a generator puts on its surface, and their codec.
package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/** Surface rules: a tree of sequences, biome conditions and block results. */
public final class SurfaceRules {
    private SurfaceRules() {
    }

    /** A rule; {@link #CODEC} writes it out, blocks as {@code {"Name": id}} objects. */
    public sealed interface RuleSource permits Sequence, Block, Conditional {
        Codec<RuleSource> CODEC = new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, RuleSource input) {
                List<String> problems = new ArrayList<>();
                T encoded = encode(ops, input, problems);
                return problems.isEmpty() ? DataResult.success(encoded)
                        : DataResult.error(String.join("; ", problems), encoded);
            }
        };
    }

    /** The first rule that gives a block wins. */
    public record Sequence(List<RuleSource> sequence) implements RuleSource {
    }

    /** Always this block. */
    public record Block(BlockState resultState) implements RuleSource {
    }

    /** The rule, only in the listed biomes. */
    public record Conditional(List<ResourceKey<Biome>> biomes, RuleSource thenRun) implements RuleSource {
    }

    public static RuleSource sequence(RuleSource... rules) {
        return new Sequence(List.of(rules));
    }

    public static RuleSource state(BlockState state) {
        return new Block(state);
    }

    @SafeVarargs
    public static RuleSource ifBiome(RuleSource thenRun, ResourceKey<Biome>... biomes) {
        return new Conditional(List.of(biomes), thenRun);
    }

    private static <T> T encode(DynamicOps<T> ops, RuleSource rule, List<String> problems) {
        Map<String, T> map = new LinkedHashMap<>();
        if (rule instanceof Sequence sequence) {
            map.put("type", ops.createString("minecraft:sequence"));
            List<T> parts = new ArrayList<>();
            sequence.sequence().forEach(part -> parts.add(encode(ops, part, problems)));
            map.put("sequence", ops.createList(parts));
        } else if (rule instanceof Block block) {
            map.put("type", ops.createString("minecraft:block"));
            Identifier id = BuiltInRegistries.BLOCK.getKey(block.resultState().getBlock());
            if (id == null) {
                // An unregistered block cannot be named; the rest of the rule is still written.
                problems.add("Unregistered block in surface rule: " + block.resultState());
            } else {
                map.put("result_state", ops.createMap(Map.of("Name", ops.createString(id.toString()))));
            }
        } else if (rule instanceof Conditional conditional) {
            map.put("type", ops.createString("minecraft:condition"));
            List<T> names = new ArrayList<>();
            conditional.biomes().forEach(key -> names.add(ops.createString(key.identifier().toString())));
            Map<String, T> condition = new LinkedHashMap<>();
            condition.put("type", ops.createString("minecraft:biome"));
            condition.put("biome_is", ops.createList(names));
            map.put("if_true", ops.createMap(condition));
            map.put("then_run", encode(ops, conditional.thenRun(), problems));
        }
        return ops.createMap(map);
    }
}
