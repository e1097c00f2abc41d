# The Beerus planet's core: a plain stone platform under the pod arrival point (30.875 69 29.7).
execute in dmzsuper:beerus_planet run fill 26 68 25 35 68 34 minecraft:stone
