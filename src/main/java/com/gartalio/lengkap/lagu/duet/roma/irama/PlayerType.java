package com.gartalio.lengkap.lagu.duet.roma.irama;

/** How a track is played; the ordinal is the PLAYER_TYPE int that the screens send to AudioService. */
public enum PlayerType {
    STREAM
}
