// Stand-in for Minecraft's MultiNoiseBiomeSource: the biome whose climate point fits the sampled climate best.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;

/** Picks, per quart, the listed biome whose parameter point is nearest the sampled climate. */
public final class MultiNoiseBiomeSource extends BiomeSource {
    private final List<Map.Entry<Climate.ParameterPoint, Holder<Biome>>> entries;

    public MultiNoiseBiomeSource(List<Map.Entry<Climate.ParameterPoint, Holder<Biome>>> entries) {
        this.entries = List.copyOf(entries);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        Climate.TargetPoint target = sampler.sample(quartX, quartY, quartZ);
        Holder<Biome> best = entries.get(0).getValue();
        double bestFitness = Double.MAX_VALUE;
        // Ties keep the earlier entry.
        for (Map.Entry<Climate.ParameterPoint, Holder<Biome>> entry : entries) {
            double fitness = entry.getKey().fitness(target);
            if (fitness < bestFitness) {
                bestFitness = fitness;
                best = entry.getValue();
            }
        }
        return best;
    }

    @Override
    public Set<Holder<Biome>> possibleBiomes() {
        Set<Holder<Biome>> all = new LinkedHashSet<>();
        entries.forEach(entry -> all.add(entry.getValue()));
        return all;
    }
}
