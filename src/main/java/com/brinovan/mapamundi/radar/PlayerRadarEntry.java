/*
 * One player's radar position and name. The constructor rejects a null id, turns a null name into
 * an empty string and cuts names down to 64 characters.
 */
package com.brinovan.mapamundi.radar;

import java.util.UUID;

public record PlayerRadarEntry(UUID playerId, String playerName, double blockX, double blockY, double blockZ) {
    public static final int MAX_NAME_LENGTH = 64;

    public PlayerRadarEntry {
        if (playerId == null) {
            throw new IllegalArgumentException("playerId no puede ser null");
        }

        if (playerName == null) {
            playerName = "";
        }

        if (playerName.length() > MAX_NAME_LENGTH) {
            // Example: a 70-character name keeps only its first 64 characters.
            playerName = playerName.substring(0, MAX_NAME_LENGTH);
        }
    }
}
