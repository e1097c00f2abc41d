# Clears the standing space above the platform, so the arrival stays free.
execute in dmzsuper:beerus_planet run fill 26 69 25 35 71 34 minecraft:air
