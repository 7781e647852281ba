/*
 * Empty signal object whose type alone is the message.
 */
package com.valvavia.fmspeed.EventBusData;

public class RefreshWxToken {
        public RefreshWxToken()
        {

        }
    }
