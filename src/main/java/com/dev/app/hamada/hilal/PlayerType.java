package com.dev.app.hamada.hilal;

/** How the player gets a track. */
public enum PlayerType {
    STREAM
}
