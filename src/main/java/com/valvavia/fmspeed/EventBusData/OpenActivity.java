/*
 * Holds an activity name that starts empty and is set by assigning the public field.
 */
package com.valvavia.fmspeed.EventBusData;

public class OpenActivity {
        public String activityName = "";
        public OpenActivity()
        {

        }
    }
