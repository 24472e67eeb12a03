/*
 * Maps each villager type to the name of that villager's bench.
 */
package app.village

object BenchResolver {
    fun getBenchName(human: VillagerType): String =
        when (human) {
            VillagerType.GRANDPA -> "grandpa_bench"
            VillagerType.GRANDMA -> "grandma_bench"
        }
}
