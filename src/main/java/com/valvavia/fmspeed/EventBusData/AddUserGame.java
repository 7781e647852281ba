/*
 * Holds one game id in a public, mutable field.
 */
package com.valvavia.fmspeed.EventBusData;

public class AddUserGame {
    public int gameID;

    public AddUserGame(int id) {
        this.gameID = id;
    }
}
