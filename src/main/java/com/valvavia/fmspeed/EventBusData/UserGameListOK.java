/*
 * No fields; listeners react to the type alone.
 */
package com.valvavia.fmspeed.EventBusData;

public class UserGameListOK {
        public UserGameListOK() {
        }
    }
